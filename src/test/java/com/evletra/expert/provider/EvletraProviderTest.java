/*
 * Round-trips rows through the app's ContentResolver for three tables: call histories, expert
 * ratings and availability rules. Values are read back through the column indexes of the matching
 * projection classes. Every read filters on id_profile 7, so every inserted row carries id_profile
 * "7". values builds ContentValues from alternating keys and values, all given as strings. The
 * availability test shows that a row whose self value matches a stored one replaces it instead of
 * adding a second row.
 */
package com.evletra.expert.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evletra.expert.io.QueryAvailabilityRules;
import com.evletra.expert.io.QueryCallHistory;
import com.evletra.expert.io.QueryExpertRatings;
import com.evletra.expert.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvletraProviderTest {

    /**
     * Takes keysAndValues as pairs of key and value. Example: values("id", "c1", "id_profile",
     * "7") puts id=c1 and id_profile=7. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static ContentValues values(String... keysAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            v.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return v;
    }

    private static Cursor query(Uri uri, String[] projection) {
        // The selection is fixed to id_profile=? with "7", and the null sort order leaves row
        // order to the provider.
        return Utils.getContext().getContentResolver().query(uri, projection, "id_profile=?", new String[]{"7"}, null);
    }

    /**
     * Closes the cursor after counting; a null cursor from the provider would throw
     * NullPointerException here.
     */
    private static int count(Uri uri, String[] projection) {
        Cursor c = query(uri, projection);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void storesReturnsAndDeletesCallHistoryAndRatings() {
        ContentResolver resolver = Utils.getContext().getContentResolver();
        // For this table, insert is expected to return the table's own content URI, not a row URI
        // with an id appended.
        assertEquals(EvletraContract.CallHistories.CONTENT_URI, resolver.insert(EvletraContract.CallHistories.CONTENT_URI,
                values("id", "c1", "id_profile", "7", "caller_name", "Carl", "date", "1700000000",
                        "duration", "65", "ended_reason", "HANGUP")));
        resolver.insert(EvletraContract.ExpertRatings.CONTENT_URI,
                values("id", "r1", "id_profile", "7", "caller_name", "Carl", "call_time", "1700000000",
                        "rating_value", "5", "field_competence_rating", "4", "communication_skills_rating", "3",
                        "comment", "Helpful"));

        // Numbers such as duration are written as strings and come back as the same strings, e.g.
        // "65".
        Cursor calls = query(EvletraContract.CallHistories.CONTENT_URI, QueryCallHistory.PROJECTION);
        assertEquals(1, calls.getCount());
        calls.moveToFirst();
        assertEquals("c1", calls.getString(QueryCallHistory.ID_CALL));
        assertEquals("Carl", calls.getString(QueryCallHistory.CALLER_NAME));
        assertEquals("65", calls.getString(QueryCallHistory.DURATION));
        assertEquals("HANGUP", calls.getString(QueryCallHistory.ENDED_REASON));
        assertEquals("7", calls.getString(QueryCallHistory.ID_PROFILE));
        calls.close();

        Cursor ratings = query(EvletraContract.ExpertRatings.CONTENT_URI, QueryExpertRatings.PROJECTION);
        ratings.moveToFirst();
        assertEquals("r1", ratings.getString(QueryExpertRatings.ID_RATING));
        assertEquals("5", ratings.getString(QueryExpertRatings.RATING_VALUE));
        assertEquals("4", ratings.getString(QueryExpertRatings.RATING_FIELD_COMPETENCE));
        assertEquals("3", ratings.getString(QueryExpertRatings.RATING_COMMUNICATION_SKILLS));
        assertEquals("Helpful", ratings.getString(QueryExpertRatings.RATING_COMMENT));
        assertEquals("7", ratings.getString(QueryExpertRatings.ID_PROFILE));
        ratings.close();

        // The call history is removed by its id. Ratings are removed with a null selection, which
        // deletes every rating row, so both counts below read 0.
        resolver.delete(EvletraContract.CallHistories.CONTENT_URI, "id=?", new String[]{"c1"});
        resolver.delete(EvletraContract.ExpertRatings.CONTENT_URI, null, null);
        assertEquals(0, count(EvletraContract.CallHistories.CONTENT_URI, QueryCallHistory.PROJECTION));
        assertEquals(0, count(EvletraContract.ExpertRatings.CONTENT_URI, QueryExpertRatings.PROJECTION));
    }

    @Test
    public void availabilityRowsReplaceEachOtherOnTheSelfToken() {
        ContentResolver resolver = Utils.getContext().getContentResolver();
        Uri uri = EvletraContract.Availabilities.CONTENT_URI;
        // Rule a1 is inserted twice with the same self token. The second insert (WED, 540 to 1020)
        // must replace the first (MON,TUE, 480 to 960), while a2 stays as it is.
        resolver.insert(uri, values("id", "a1", "id_profile", "7", "weekDays", "MON,TUE", "startTime", "480",
                "endTime", "960", "self", "/availability-rule/a1"));
        resolver.insert(uri, values("id", "a2", "id_profile", "7", "weekDays", "SAT", "startTime", "600",
                "endTime", "720", "self", "/availability-rule/a2"));
        resolver.insert(uri, values("id", "a1", "id_profile", "7", "weekDays", "WED", "startTime", "540",
                "endTime", "1020", "self", "/availability-rule/a1"));

        // With the replacement there are 2 rows, not 3. DEFAULT_SORT is expected to put a1 before
        // a2.
        Cursor rules = resolver.query(uri, QueryAvailabilityRules.PROJECTION, "id_profile=?", new String[]{"7"},
                EvletraContract.Availabilities.DEFAULT_SORT);
        assertEquals(2, rules.getCount());
        rules.moveToFirst();
        assertEquals("a1", rules.getString(QueryAvailabilityRules.ID_AVAILABILITY));
        assertEquals("WED", rules.getString(QueryAvailabilityRules.WEEK_DAYS));
        // The times were written as strings and are read here with getInt, e.g. "540" comes back
        // as 540.
        assertEquals(540, rules.getInt(QueryAvailabilityRules.START_TIME));
        assertEquals(1020, rules.getInt(QueryAvailabilityRules.END_TIME));
        assertEquals("/availability-rule/a1", rules.getString(QueryAvailabilityRules.SELF_TOKEN));
        rules.moveToNext();
        assertEquals("a2", rules.getString(QueryAvailabilityRules.ID_AVAILABILITY));
        rules.close();

        // Deleting by self token removes only a2, which leaves the replaced a1 as the single row.
        resolver.delete(uri, "self=?", new String[]{"/availability-rule/a2"});
        assertEquals(1, count(uri, QueryAvailabilityRules.PROJECTION));
    }
}
