package com.evletra.expert.sync.model;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.evletra.expert.utils.Logger;

/**
 * Base for models that write themselves to storage. Both persist overloads log a
 * RemoteException or OperationApplicationException and throw it on as an IllegalStateException,
 * so the caller learns that nothing was stored.
 */
public abstract class Persistable {
    protected Logger LOGGER = Logger.getInstance(Persistable.class);

    public void persist() {
        try {
            persistData();
        } catch (RemoteException ex) {
            LOGGER.e("Exception", ex);
            throw new IllegalStateException(ex);
        } catch (OperationApplicationException ex) {
            LOGGER.e("Exception", ex);
            throw new IllegalStateException(ex);
        }
    }

    public void persist(String profileId) {
        try {
            persistData(profileId);
        } catch (RemoteException ex) {
            LOGGER.e("Exception", ex);
            throw new IllegalStateException(ex);
        } catch (OperationApplicationException ex) {
            LOGGER.e("Exception", ex);
            throw new IllegalStateException(ex);
        }
    }

    protected abstract void persistData() throws RemoteException, OperationApplicationException;

    protected abstract void persistData(String profileId) throws RemoteException, OperationApplicationException;
}
