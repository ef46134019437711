/*
 * Checks that AvailabilityUpdateService, started with a list of profiles, rewrites the
 * availability of stored rows whose token matches and leaves the other rows alone. Two rows are
 * stored first, then the service receives updates for one stored token and one unknown token. The
 * result is written off the main thread, so the test polls the table for up to five seconds,
 * idling the main looper between polls, before it asserts.
 */
package com.evletra.expert.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.evletra.expert.io.QueryExpertProfile;
import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.provider.EvletraContract;
import com.evletra.expert.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityUpdateServiceTest {

    /**
     * Sets only id, token and availability; toContentValues turns the profile into a row for
     * insert.
     */
    private static ExpertProfile profile(String id, String token, String availability) {
        ExpertProfile p = new ExpertProfile();
        p.setId(id);
        p.setLinphoneToken(token);
        p.setAvailability(availability);
        return p;
    }

    private static String availabilityOf(ContentResolver resolver, String token) {
        // Looks the row up by its token column, not by id. Returns null when no row has that token
        // and closes the cursor in finally either way.
        Cursor c = resolver.query(EvletraContract.ExpertProfiles.CONTENT_URI, QueryExpertProfile.PROJECTION,
                "linphone_token=?", new String[]{token}, null);
        try {
            return c.moveToFirst() ? c.getString(QueryExpertProfile.AVAILABILITY) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void updatesTheRowsWithAMatchingLinphoneToken() throws Exception {
        ContentResolver resolver = Utils.getContext().getContentResolver();
        // Both rows start AVAILABLE, so a change to 7 and the lack of one on 8 can be told apart.
        resolver.insert(EvletraContract.ExpertProfiles.CONTENT_URI, profile("7", "tok-7", "AVAILABLE").toContentValues());
        resolver.insert(EvletraContract.ExpertProfiles.CONTENT_URI, profile("8", "tok-8", "AVAILABLE").toContentValues());

        ArrayList<ExpertProfile> update = new ArrayList<>();
        update.add(profile("7", "tok-7", "BUSY"));
        update.add(profile("9", "tok-9", "BUSY"));
        Intent intent = new Intent(Utils.getContext(), AvailabilityUpdateService.class)
                .putExtra(AvailabilityUpdateService.PROFILES_TO_UPDATE, update);
        // create() and then startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(AvailabilityUpdateService.class, intent).create().startCommand(0, 1);

        // IntentService works on its own thread
        long deadline = System.currentTimeMillis() + 5000;
        // Stops once tok-7 reads BUSY or the deadline passes. If the deadline passed first, the
        // assert right after reports the failure.
        while (!"BUSY".equals(availabilityOf(resolver, "tok-7")) && System.currentTimeMillis() < deadline) {
            // Lets callbacks posted to the main looper run while the worker writes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("BUSY", availabilityOf(resolver, "tok-7"));
        // Profile 8 was not in the update list, so it keeps AVAILABLE.
        assertEquals("AVAILABLE", availabilityOf(resolver, "tok-8"));
        // tok-9 has no row, so nothing is added for it
        Cursor all = resolver.query(EvletraContract.ExpertProfiles.CONTENT_URI, QueryExpertProfile.PROJECTION,
                null, null, null);
        assertEquals(2, all.getCount());
        all.close();
    }
}
