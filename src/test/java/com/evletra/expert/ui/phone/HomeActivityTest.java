/*
 * Logs in through the driver and checks the home screen. It covers the stored profile's name, role
 * and loaded picture, the empty-profile text for an account with no expert profile, and the STUN
 * and TURN values handed to the SIP engine after login. Views and engine options fill in
 * asynchronously, so each check first waits on a condition.
 */
package com.evletra.expert.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.beldanix.amsip.AmsipTask;
import com.evletra.expert.AppDriver;
import com.evletra.expert.R;
import com.evletra.expert.io.QueryExpertProfile;
import com.evletra.expert.provider.EvletraContract;
import com.evletra.expert.ui.view.CircleImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    private static String text(HomeActivity home, int id) {
        TextView view = home.findViewById(id);
        // Returning null for a missing view lets waitUntil poll before the layout holding it
        // exists.
        return view == null ? null : view.getText().toString();
    }

    // job 4
    @Test
    public void showsTheStoredProfileWithNameHeadlineAndPicture() {
        HomeActivity home = driver.logInToHome(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        driver.waitUntil("profile shown", () -> "Anna Berg".equals(text(home, R.id.profile_username)));
        assertEquals("Cardiologist", text(home, R.id.profile_role));

        // the stand-in's 64 px picture (the image loader's cache is process-wide), not the 96 px placeholder
        CircleImageView picture = home.findViewById(R.id.profile_picture);
        // The width check tells the fetched picture apart from a placeholder that may also be a
        // BitmapDrawable.
        driver.waitUntil("picture loaded", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);

        Cursor row = AppDriver.app().getContentResolver().query(EvletraContract.ExpertProfiles.CONTENT_URI,
                QueryExpertProfile.PROJECTION, null, null, null);
        // Exactly one profile row after login, carrying the backend's id and token.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("7", row.getString(QueryExpertProfile.ID_PROFILE));
        assertEquals("wt-7-3f9a2c", row.getString(QueryExpertProfile.LINPHONE_TOKEN));
        row.close();
    }

    // job 4, account without a profile
    @Test
    public void showsTheEmptyProfileTextForAnAccountWithoutProfile() {
        HomeActivity home = driver.logInToHome(AppDriver.PLAIN_EMAIL, AppDriver.PLAIN_PASSWORD);
        driver.waitUntil("empty profile text", () -> home.findViewById(R.id.textview_empty_profile).getVisibility() == View.VISIBLE);
        // The expert profile is still requested, and its absence is what brings up the text.
        assertTrue(driver.backend().requests().contains("GET /api/community/expert"));
        // No profile fragment is attached when there is no profile.
        assertNull(home.getFragmentManager().findFragmentById(R.id.container));
    }

    // job 5
    @Test
    public void passesTheBackendsStunAndTurnServersToTheEngine() {
        AmsipTask engine = AmsipTask.getAmsipTask();
        // The engine is a process-wide singleton, so options left by an earlier test are cleared
        // first; otherwise the wait below could pass on stale values.
        for (int key : new int[]{1019, 1020, 1026, 1027}) {
            engine.amoptionsetoptionstring(key, null);
        }
        driver.logInToHome(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        // Waits on the first and last of the four keys.
        driver.waitUntil("STUN and TURN options set", () -> engine.getOptionString(1019) != null && engine.getOptionString(1027) != null);

        // Servers reach the engine as host:port, without their scheme.
        assertEquals("stun.service.example:3478", engine.getOptionString(1019));
        assertEquals("turn.service.example:443", engine.getOptionString(1020));
        // Only a dash-and-user-name suffix and a length of 24 characters are pinned, not the exact
        // values.
        assertTrue(engine.getOptionString(1026).endsWith("-anna.berg"));
        assertEquals(24, engine.getOptionString(1027).length());
    }
}
