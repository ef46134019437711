package com.evletra.expert.sync;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.provider.EvletraContract;
import com.evletra.expert.utils.Lists;
import com.evletra.expert.utils.Logger;

import java.util.ArrayList;

/**
 * An {@link IntentService} subclass that writes the availability of the given
 * expert profiles to the local database on a separate handler thread.
 */
public class AvailabilityUpdateService extends IntentService {
    public static final String PROFILES_TO_UPDATE = "profiles_to_update";
    private static final Logger LOGGER = Logger.getInstance(AvailabilityUpdateService.class);

    public AvailabilityUpdateService() {
        super(AvailabilityUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra must hold an ArrayList of ExpertProfile. The cast is unchecked, so another
        // item type fails only when the items are read.
        ArrayList<ExpertProfile> profilesToUpdateAvailability = (ArrayList<ExpertProfile>) intent.getSerializableExtra(PROFILES_TO_UPDATE);

        updateAvailabilityInLocalDb(profilesToUpdateAvailability);
    }

    /**
     * Only rows whose linphone_token matches a profile are updated; a profile with no matching row
     * adds nothing. All updates go in one batch under the "com.evletra" authority.
     */
    private void updateAvailabilityInLocalDb(ArrayList<ExpertProfile> profiles) {
        ArrayList<ContentProviderOperation> updateOperations = Lists.newArrayList();

        for (ExpertProfile profile : profiles) {
            String[] selectionArgs = {profile.getLinphoneToken()};

            updateOperations.add(ContentProviderOperation
                    .newUpdate(EvletraContract.ExpertProfiles.CONTENT_URI)
                    .withSelection("linphone_token=?", selectionArgs)
                    .withValues(profile.toContentValues())
                    .build());
        }

        // On failure the error is only logged and nothing is retried.
        try {
            getContentResolver().applyBatch("com.evletra", updateOperations);
        } catch (RemoteException e) {
            LOGGER.e("presentity - error updating availability in DB", e);
        } catch (OperationApplicationException e) {
            LOGGER.e("presentity - error updating availability in DB", e);
        }
    }
}
