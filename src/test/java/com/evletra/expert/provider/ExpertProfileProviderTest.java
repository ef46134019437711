/*
 * Tests the expert profile table through the ContentResolver and through the two response handlers
 * whose persist writes into it. json swaps single quotes for double quotes, so the JSON can be
 * written inline without escaping. The first test shows that a repeated id replaces its row, a
 * parsed profile list replaces the whole table, and an update for an id with no row changes
 * nothing. The second test covers the edge cases of query.
 */
package com.evletra.expert.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evletra.expert.io.QueryExpertProfile;
import com.evletra.expert.sync.model.handler.GetExpertProfilesHandler;
import com.evletra.expert.sync.model.handler.UpdateExpertHandler;
import com.evletra.expert.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExpertProfileProviderTest {

    private static final Uri URI = EvletraContract.ExpertProfiles.CONTENT_URI;

    /**
     * Example: "{'id':7}" becomes the UTF-8 bytes of {"id":7}. A single quote inside a value would
     * be turned into a double quote too.
     */
    private static byte[] json(String text) {
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    private static ContentResolver resolver() {
        return Utils.getContext().getContentResolver();
    }

    /**
     * Asserts that the table holds exactly one row and returns the cursor positioned on it, still
     * open.
     */
    private static Cursor onlyRow() {
        Cursor row = resolver().query(URI, QueryExpertProfile.PROJECTION, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        return row;
    }

    @Test
    public void aProfileListReplacesTheTableAndAnUpdateChangesOnlyItsOwnRow() throws Exception {
        ContentValues stale = new ContentValues();
        stale.put("id", "99");
        stale.put("display_name", "Old");
        // Two inserts with id "99" leave one row, holding the later name.
        resolver().insert(URI, stale);
        stale.put("display_name", "Older");
        resolver().insert(URI, stale);
        assertEquals("Older", onlyRow().getString(QueryExpertProfile.DISPLAY_NAME));

        new GetExpertProfilesHandler().parse(json("[{'id':7,'displayName':'Anna','headline':'Cardiologist',"
                + "'image':{'url':'https://h/p.jpg'},'quietModeFor':-1}]")).persist();
        assertEquals("7", onlyRow().getString(QueryExpertProfile.ID_PROFILE));

        // The update sets headline to JSON null and carries an unknown nested field, a score with
        // three decimals and a quiet-mode value. The asserts below show null stored as "", 4.376
        // read back as 4.38, and 600 kept.
        new UpdateExpertHandler().parse(json("{'id':7,'headline':null,'extra':[{'a':1}],'ratingScore':4.376,"
                + "'quietModeFor':600}")).persist();
        // The update for id 8, which has no row, must neither insert a row nor touch row 7.
        new UpdateExpertHandler().parse(json("{'id':8,'displayName':'Nobody','quietModeFor':1}")).persist();
        Cursor row = onlyRow();
        assertEquals("7", row.getString(QueryExpertProfile.ID_PROFILE));
        // The update has no displayName, so the value from the profile list stays.
        assertEquals("Anna", row.getString(QueryExpertProfile.DISPLAY_NAME));
        assertEquals("", row.getString(QueryExpertProfile.HEADLINE));
        assertEquals(4.38f, row.getFloat(QueryExpertProfile.RATING), 0f);
        assertEquals(600L, row.getLong(QueryExpertProfile.QUIET_MODE_FOR));

        // the provider counts the rows an update changed
        ContentValues rename = new ContentValues();
        rename.put("display_name", "Anna");
        // Example: the update returns 1 for the stored id 7 and 0 for id 8.
        assertEquals(1, resolver().update(URI, rename, "id = ?", new String[]{"7"}));
        assertEquals(0, resolver().update(URI, rename, "id = ?", new String[]{"8"}));
    }

    @Test
    public void queriesNeedABareTableUriAndANonNullFirstArgument() {
        // A null first selection argument makes query return null instead of a cursor. An empty
        // argument array with no selection returns an empty cursor on the empty table.
        assertNull(resolver().query(URI, QueryExpertProfile.PROJECTION, "id = ?", new String[]{null}, null));
        assertEquals(0, resolver().query(URI, QueryExpertProfile.PROJECTION, null, new String[0], null).getCount());
        try {
            // A URI with a row id appended, such as .../7, is rejected with
            // UnsupportedOperationException.
            resolver().query(URI.buildUpon().appendPath("7").build(), QueryExpertProfile.PROJECTION, null, null, null);
            fail("a row URI was answered");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
