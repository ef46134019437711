package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.IAmsipService;
import com.evletra.expert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Rule
    public final CallDriver calls = new CallDriver();

    @Test
    public void invitesLogsTellsTheListenersRingsBackAndIsEstablished() {
        calls.signIn();
        CallDriver.Events events = new CallDriver.Events();
        calls.service.addListener(events);

        ((IAmsipService) calls.service).initiateOutgoingVideoCall("bob", true);
        calls.app.waitUntil("ringback", () -> calls.playing(R.raw.ringback));

        assertTrue(calls.engine.getSipLog().contains("INVITE sip:bob@sip.service.example (audio+video)"));
        AmsipCall call = calls.service.getAmsipCalls().get(0);
        // The first event names the new call's id with state 0.
        assertEquals("new " + call.cid + " 0", events.seen.get(0));
        ContentValues row = CallDriver.callLog().get(0);
        assertEquals("sip:bob@sip.service.example", row.getAsString("aor"));
        assertEquals(Integer.valueOf(0), row.getAsInteger("isincoming"));

        calls.engine.remoteAnswer(call.cid);
        // The call object is polled directly; its state changes once the engine reports the
        // answer.
        calls.app.waitUntil("established", () -> call.mState == 2);
        calls.app.waitUntil("ringback stopped", () -> !calls.playing(R.raw.ringback));
        assertTrue(calls.engine.isVideoCall(call.cid));
    }
}
