/*
 * Checks registration over its lifetime. Signing in sends REGISTER with expires=3600, publishes
 * "available" once, and sets the refresh alarm 2160 s ahead. A refused refresh retries after 40 s,
 * and the next successful one returns to 2160 s without publishing again. Losing the network
 * unregisters with expires=0, stops the stack, and shows an alert only while the main screen is
 * open; getting the network back registers again. Alarms are fired by hand through Robolectric's
 * shadow alarm manager.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;

import com.evletra.expert.AppDriver;
import com.evletra.expert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String REGISTER = "REGISTER sip:anna.berg@sip.service.example at sip:sip.service.example expires=3600";

    @Rule
    public final CallDriver calls = new CallDriver();

    /** The registration alarm's window opens the given number of seconds after it was set (a few seconds ago at most). */
    private static void assertAlarmIn(long seconds, ShadowAlarmManager alarms) {
        // The alarm was set a little before this check, so the remaining time in milliseconds is
        // slightly under the target. For 2160 s it must be at most 2160000 and more than 2155000.
        long in = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The message carries the actual remaining milliseconds.
        assertTrue(in + "ms", in <= seconds * 1000 && in > (seconds - 5) * 1000);
    }

    private void fireAlarmAndWait(ShadowAlarmManager alarms) {
        // The count is taken before firing, so the wait looks only for a refresh newer than those
        // already in the log.
        int refreshes = calls.count("REGISTER refresh");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        calls.app.waitUntil("REGISTER refreshed", () -> calls.count("REGISTER refresh") > refreshes);
        // Runs the main looper once more so whatever the app does after the refresh has run before
        // the alarm is checked.
        calls.app.idle();
    }

    @Test
    public void registersWhenTheAccountIsStoredPublishesOnlineOnceRetriesAndRefreshes() {
        int published = calls.engine.getPublishedBodies().size();
        calls.signInWithHome();

        assertTrue(calls.engine.getSipLog().contains(REGISTER));
        assertEquals(published + 1, calls.engine.getPublishedBodies().size());
        assertTrue(calls.lastPublished().contains("available"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE));
        // 3600 * 4 / 5 - 3600 / 5 = 2880 - 720 = 2160 s.
        assertAlarmIn(3600 * 4 / 5 - 3600 / 5, alarms);

        // From here the engine refuses registrations, and the next alarm is expected 40 s out.
        calls.engine.setRegistrationRefused(true);
        fireAlarmAndWait(alarms);
        assertAlarmIn(40, alarms);

        calls.engine.setRegistrationRefused(false);
        fireAlarmAndWait(alarms);
        assertAlarmIn(3600 * 4 / 5 - 3600 / 5, alarms);
        // Returning to a registered state does not publish presence a second time.
        assertEquals(published + 1, calls.engine.getPublishedBodies().size());
    }

    @Test
    public void networkLossStopsTheStackWithAnAlertAndItsReturnRestartsIt() {
        calls.signInWithHome();
        // Both counts are taken after sign-in, so the waits below only see lines written after the
        // network change.
        int unregisters = calls.count("REGISTER sip:anna.berg@sip.service.example expires=0");
        int registers = calls.count(REGISTER);

        calls.app.setNetwork(false);
        calls.app.waitUntil("unregistered", () -> calls.count("REGISTER sip:anna.berg@sip.service.example expires=0") > unregisters);
        calls.app.waitUntil("stack stopped", () -> !calls.engine.running);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(AppDriver.app().getString(R.string.noInternetConnectionError),
                shadowOf(alert).getMessage().toString());
        // No new REGISTER is sent while the device is offline.
        assertFalse(calls.count(REGISTER) > registers);

        calls.app.setNetwork(true);
        calls.app.waitUntil("registered again", () -> calls.count(REGISTER) > registers && calls.engine.running);

        // with the main screen closed, the next loss stops the stack without an alert
        calls.home.finish();
        calls.app.setNetwork(false);
        calls.app.waitUntil("stack stopped again", () -> !calls.engine.running);
        // The latest dialog is still the earlier object, so the second loss showed no alert.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }
}
