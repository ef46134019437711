/*
 * Covers two audio paths of an established call, using broadcasts like those the system would
 * send. When the phone line goes off-hook, the SIP call is held with rings/holdmusic.wav from the
 * app's files directory as hold music, and going idle takes the call off hold. With a wired
 * headset plugged in, an accepted call stays off the speakerphone at unity gain. After the headset
 * is unplugged, the speaker button turns the speakerphone on and passes the speaker-on gain
 * preferences to the engine.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.evletra.expert.AppDriver;
import com.evletra.expert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InCallAudioTest {

    @Rule
    public final CallDriver calls = new CallDriver();

    /**
     * Runs the main looper after the broadcast so the receiver has acted before the caller asserts
     * anything.
     */
    private void phoneState(String state) {
        AppDriver.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        calls.app.idle();
    }

    @Test
    public void aGsmCallHoldsTheSipCallWithHoldMusicUntilIdle() {
        calls.signIn();
        int cid = calls.establishedOutgoingCall();

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(calls.engine.isOnHold(cid));
        assertEquals(new File(AppDriver.app().getFilesDir(), "rings/holdmusic.wav").getAbsolutePath(),
                calls.engine.getHoldFile(cid));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(calls.engine.isOnHold(cid));
    }

    @Test
    public void aHeadsetKeepsTheCallOnTheEarpieceAndTheSpeakerButtonUsesItsGains() {
        calls.signInWithHome();
        // The gains are stored as strings before the call and must reach the engine as the floats
        // 0.5f and 1.5f once the speaker button is tapped.
        AppDriver.prefs().edit().putString("key_inputgain_speakeron", "0.5").putString("key_outputgain_speakeron", "1.5").commit();
        // The extra "state" is 1 for plugged and 0 for unplugged.
        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        calls.app.idle();
        assertTrue(calls.service.IsHeadsetConnected());

        calls.acceptIncomingCall(true);
        AudioManager audio = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        // With a headset the gains stay at 1.0 and 1.0, not the speaker-on preferences.
        assertEquals(Arrays.asList(1.0f, 1.0f), calls.engine.getOption("amoptionsetvolumegain"));

        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        calls.app.idle();
        assertFalse(calls.service.IsHeadsetConnected());
        calls.home.findViewById(R.id.Button_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(Arrays.asList(0.5f, 1.5f), calls.engine.getOption("amoptionsetvolumegain"));
    }
}
