/*
 * Wraps the profile returned by an expert update and writes it back over the matching stored row.
 */
package com.evletra.expert.sync.model.response;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.provider.EvletraContract;
import com.evletra.expert.sync.model.Persistable;
import com.evletra.expert.utils.Utils;

public class UpdateExpertResponse extends Persistable {
    private ExpertProfile mExpertProfile;

    public UpdateExpertResponse(ExpertProfile expertProfile) {
        mExpertProfile = expertProfile;
    }

    @Override
    public void persist() {
        LOGGER.d("persist");

        String selection = "id = ?";
        // The id is bound as a query argument, so the update touches rows whose id column equals
        // the profile's id; with no matching row nothing is written, as update does not insert.
        String[] selectionArgs = {mExpertProfile.getId()};
        Utils.getContext().getContentResolver().update(EvletraContract.ExpertProfiles.CONTENT_URI,
                mExpertProfile.toContentValues(), selection, selectionArgs);
    };

    @Override
    public void persist(String profileId) {

    }

    @Override
    protected void persistData() {

    }

    @Override
    protected void persistData(String profileId) throws RemoteException, OperationApplicationException {

    }

}
