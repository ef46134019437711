/*
 * Drives incoming calls from the engine's side and reads the app's reaction from the status code
 * of the engine's last answer. The code is 180 while ringing, 200 on accept, 486 for a second
 * call, and 603 on decline or when ringing times out. setUp signs in with the home screen open,
 * because the tests look at its fragments and views. Ring timeouts are run on Robolectric's
 * main-looper clock, so 100 s of ringing take no real time.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContentValues;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;

import com.evletra.expert.AppDriver;
import com.evletra.expert.R;
import com.evletra.expert.ui.fragment.IncomingCallFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Rule
    public final CallDriver calls = new CallDriver();

    @Before
    public void setUp() {
        calls.signInWithHome();
    }

    @Test
    public void ringsLogsAndShowsThePopupAndASecondCallGetsBusy() {
        ActivityPopup popup = calls.incomingCall(true);

        // Element 2 of the last answer is compared with SIP status codes; here 180 means the call
        // rings.
        assertEquals(180, calls.engine.getLastAnswer()[2]);
        calls.app.waitUntil("ringtone playing", () -> calls.playing(R.raw.ringtone));
        assertTrue(popup.getFragmentManager().findFragmentById(R.id.content_frame) instanceof IncomingCallFragment);
        List<ContentValues> log = CallDriver.callLog();
        assertEquals(1, log.size());
        assertEquals(CallDriver.CALLER, log.get(0).getAsString("aor"));
        assertEquals(Integer.valueOf(1), log.get(0).getAsInteger("isincoming"));

        // A second call arrives while the first one still rings.
        calls.engine.incomingCall("<sip:second@sip.service.example>", false);
        // The answer to the second call arrives asynchronously, so the test waits for the code to
        // leave 180 rather than reading it at once.
        calls.app.waitUntil("second call answered", () -> calls.engine.getLastAnswer()[2] != 180);
        assertEquals(486, calls.engine.getLastAnswer()[2]);
        // The busy call is never added, so the service still holds only the first call.
        assertEquals(1, calls.service.getAmsipCalls().size());
    }

    @Test
    public void acceptAnswersAndOpensTheVideoCallScreenAsBusy() {
        ActivityPopup popup = calls.acceptIncomingCall(true);

        assertEquals(200, calls.engine.getLastAnswer()[2]);
        // State 2 is the same value OutgoingCallTest waits for once the peer answers.
        assertEquals(2, calls.engine.getCallState(calls.callId()));
        assertTrue(popup.isFinishing());
        calls.app.waitUntil("ringtone stopped", () -> !calls.playing(R.raw.ringtone));
        AudioManager audio = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // Accepting publishes an "on-the-phone" presence.
        assertTrue(calls.lastPublished().contains("on-the-phone"));
        Chronometer timer = calls.home.findViewById(R.id.actionbar_call_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The timer counts from the call's established_date, not from when the screen opened.
        assertEquals(calls.service.getAmsipCalls().get(0).established_date, timer.getBase());
    }

    @Test
    public void thePopupDeclinesAfter100sOrTheSetRingerDurationOrWithAutoAnswerAnswersAfter2s() {
        ActivityPopup popup = calls.incomingCall(false);
        // After 98 s the call still rings; 2 more seconds reach the 100 s default, and the popup
        // then declines with 603.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(98));
        assertEquals(180, calls.engine.getLastAnswer()[2]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(603, calls.engine.getLastAnswer()[2]);
        assertTrue(popup.isFinishing());
        calls.app.waitUntil("call removed", () -> calls.service.getAmsipCalls().isEmpty());

        // a ringer duration set in the settings replaces the 100 s
        AppDriver.prefs().edit().putString("key_ringer_duration", "30").commit();
        calls.incomingCall(false);
        // With "30" stored, exactly 30 s of ringing are enough for the decline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(603, calls.engine.getLastAnswer()[2]);
        calls.app.waitUntil("call removed", () -> calls.service.getAmsipCalls().isEmpty());

        // Auto answer is set on top of the 30 s ringer duration, and the call is answered 200
        // after 2 s, well before 30 s.
        AppDriver.prefs().edit().putBoolean("key_auto_answer", true).commit();
        calls.incomingCall(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(200, calls.engine.getLastAnswer()[2]);
        // The answered call puts the video call fragment in the home screen's container.
        assertTrue(calls.home.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentInVideoCall);
    }

    @Test
    public void declineAnswers603AndLogsAMissedCall() {
        ActivityPopup popup = calls.incomingCall(false);

        popup.findViewById(R.id.button_decline_call).performClick();
        calls.app.waitUntil("call removed", () -> calls.service.getAmsipCalls().isEmpty());

        assertEquals(603, calls.engine.getLastAnswer()[2]);
        assertTrue(popup.isFinishing());
        // A declined call gets the same missed-call description as a call the peer cancels.
        assertEquals(AppDriver.app().getString(R.string.notification_missedCallTitle),
                CallDriver.callLog().get(0).getAsString("description"));
    }
}
