/*
 * Drives the logged-in profile screen through the app driver rule: the online and offline buttons,
 * incoming presence notifications and a background and foreground cycle. Each click must publish
 * exactly one presence body on the shared SIP engine. The quiet-mode value then reaches the local
 * profile row and the expert PUT asynchronously, and the tests poll for it. Notifications for the
 * own URI redraw the buttons, the busy indicator and the picture tint.
 */
package com.evletra.expert.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.RadioButton;

import com.beldanix.amsip.AmsipTask;
import com.evletra.expert.AppDriver;
import com.evletra.expert.R;
import com.evletra.expert.io.QueryExpertProfile;
import com.evletra.expert.provider.EvletraContract;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.ui.view.CircleImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpertProfileFragmentTest {

    private static final String PUT_EXPERT = "/api/community/expert";
    private static final String OWN_URI = "sip:anna.berg@sip.service.example";

    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * The engine is a process-wide singleton, so published bodies pile up across tests and counts
     * are taken against a baseline.
     */
    private final AmsipTask engine = AmsipTask.getAmsipTask();
    private HomeActivity home;
    private RadioButton online, offline;
    private CircleImageView picture;

    @Before
    public void setUp() {
        // Runs before each test, once the rule has set up the app and its backend.
        home = driver.logInToProfile(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        online = home.findViewById(R.id.online_button);
        offline = home.findViewById(R.id.offline_button);
        picture = home.findViewById(R.id.profile_picture);
    }

    private long storedQuietModeFor() {
        // Reads quietModeFor from the locally stored profile row with id "7"; that row must
        // already exist when this is called.
        Cursor row = AppDriver.app().getContentResolver().query(EvletraContract.ExpertProfiles.CONTENT_URI,
                QueryExpertProfile.PROJECTION, "id = ?", new String[]{"7"}, null);
        row.moveToFirst();
        long value = row.getLong(QueryExpertProfile.QUIET_MODE_FOR);
        row.close();
        return value;
    }

    private String lastPublished() {
        List<String> bodies = engine.getPublishedBodies();
        // Fails with an index error if nothing has been published yet.
        return bodies.get(bodies.size() - 1);
    }

    // job 6
    @Test
    public void offlineAndOnlineButtonsPublishPresenceAndSetQuietMode() {
        // Baseline, since logging in may already have published bodies.
        int published = engine.getPublishedBodies().size();
        offline.performClick();
        assertEquals(published + 1, engine.getPublishedBodies().size());
        // An offline publish carries no activities element.
        assertFalse(lastPublished().contains("<rpid:activities>"));
        assertTrue(offline.isChecked());
        // The stored value changes after the click returns, so it is polled rather than asserted
        // at once.
        driver.waitUntil("offline stored", () -> storedQuietModeFor() == 31536000L);
        // quietModeFor is sent to the backend as a JSON string, not a number.
        assertTrue(driver.backend().lastPutBody(PUT_EXPERT).contains("\"quietModeFor\":\"31536000\""));

        online.performClick();
        assertEquals(published + 2, engine.getPublishedBodies().size());
        assertTrue(lastPublished().contains("<rpid:other>available</rpid:other>"));
        assertTrue(online.isChecked());
        // Going online stores and sends -1 in place of the offline value.
        driver.waitUntil("online stored", () -> storedQuietModeFor() == -1L);
        assertTrue(driver.backend().lastPutBody(PUT_EXPERT).contains("\"quietModeFor\":\"-1\""));
    }

    // job 7
    @Test
    public void presenceNotifyRedrawsTheButtonsAndThePictureTint() {
        // A closed basic status means offline; the view redraws asynchronously, hence the wait.
        engine.incomingNotify(OWN_URI, "<presence><tuple id='t'><status><basic>closed</basic></status></tuple></presence>");
        driver.waitUntil("offline shown", () -> offline.isChecked());
        assertFalse(online.isChecked());
        // Offline tints the picture with a color filter, and the busy state below clears it.
        assertNotNull(picture.getColorFilter());

        engine.incomingNotify(OWN_URI, "<presence><dm:person><rpid:activities><rpid:on-the-phone/></rpid:activities></dm:person></presence>");
        // An on-the-phone activity replaces the online/offline group with the busy indicator.
        driver.waitUntil("busy shown", () -> home.findViewById(R.id.busy_indicator).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.online_offline_group).getVisibility());
        assertNull(picture.getColorFilter());
    }

    // job 8
    @Test
    public void reloadsTheUserWhenTheAppComesBackToTheForeground() {
        // Counted before the cycle, so the test expects exactly one more user GET, the one the
        // return to the foreground causes.
        int users = Collections.frequency(driver.backend().requests(), "GET /api/community/user");
        driver.toBackground();
        driver.toForeground();
        driver.waitUntil("user reloaded", () -> Collections.frequency(driver.backend().requests(), "GET /api/community/user") == users + 1);
    }
}
