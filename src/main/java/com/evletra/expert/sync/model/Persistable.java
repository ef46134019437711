package com.evletra.expert.sync.model;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.evletra.expert.utils.Logger;

/**
 * Base for models that write themselves to storage. Both persist overloads log and swallow
 * RemoteException and OperationApplicationException, so callers get no failure signal.
 */
public abstract class Persistable {
    protected Logger LOGGER = Logger.getInstance(Persistable.class);

    public void persist() {
        try {
            persistData();
        } catch (RemoteException ex) {
            LOGGER.e("Exception", ex);
        } catch (OperationApplicationException ex) {
            LOGGER.e("Exception", ex);
        }
    }

    public void persist(String profileId) {
        try {
            persistData(profileId);
        } catch (RemoteException ex) {
            LOGGER.e("Exception", ex);
        } catch (OperationApplicationException ex) {
            LOGGER.e("Exception", ex);
        }
    }

    protected abstract void persistData() throws RemoteException, OperationApplicationException;

    protected abstract void persistData(String profileId) throws RemoteException, OperationApplicationException;
}
