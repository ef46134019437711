/*
 * Carries the expert profiles parsed from a profile fetch and writes them to the ExpertProfiles
 * content provider table. isSingleProfile and isEmptyProfile compare the list size with the two
 * constants. persistData replaces the table's contents with this list in a single applyBatch call.
 */
package com.evletra.expert.sync.model.response;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.provider.EvletraContract;
import com.evletra.expert.sync.model.Persistable;
import com.evletra.expert.utils.Lists;
import com.evletra.expert.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GetExpertProfileResponse extends Persistable {

    public static final int SINGLE_EXPERT_PROFILE = 1;
    public static final int EMPTY_EXPERT_PROFILE = 0;

    /**
     * The initial empty list is replaced by the constructor argument; the size checks need that
     * argument to be non-null, while persistData skips a null list.
     */
    private List<ExpertProfile> mExpertProfiles = Lists.newArrayList();

    public GetExpertProfileResponse(List<ExpertProfile> expertProfiles) {
        mExpertProfiles = expertProfiles;
    }

    public boolean isSingleProfile() {
        return (mExpertProfiles.size() == SINGLE_EXPERT_PROFILE);
    }

    public boolean isEmptyProfile() {
        return (mExpertProfiles.size() == EMPTY_EXPERT_PROFILE);

    }

    public List<ExpertProfile> getExpertProfiles() {
        return mExpertProfiles;
    }

    @Override
    public void persistData() throws RemoteException, OperationApplicationException {
        if (mExpertProfiles != null) {
            List<String> linphoneTokens = new ArrayList<String>();
            LOGGER.d("Persisting : " + mExpertProfiles.size());
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            // Every row is deleted first, in the same batch as the inserts, so the table ends up
            // holding exactly this list, or keeps its rows if the batch fails; an empty list leaves
            // it empty.
            batch.add(ContentProviderOperation.newDelete(EvletraContract.ExpertProfiles.CONTENT_URI).build());
            for (final ExpertProfile expertProfile : mExpertProfiles) {
                batch.add(ContentProviderOperation.newInsert(EvletraContract.ExpertProfiles.CONTENT_URI)
                        .withValues(expertProfile.toContentValues()).build());

                linphoneTokens.add(expertProfile.getLinphoneToken());

            }
            // applyBatch throws RemoteException or OperationApplicationException on failure, and
            // persistData passes both on to its caller.
            Utils.getContext().getContentResolver().applyBatch("com.evletra", batch);
        }
    }

    @Override
    public void persistData(String profileId) {

    }

}
