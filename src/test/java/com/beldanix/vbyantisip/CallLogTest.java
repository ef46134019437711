/*
 * Checks the call-log rows left by two calls: an outgoing call that is established and then hung
 * up by the peer, and an incoming call that the peer cancels while it rings. Each step waits until
 * the service's call list empties or fills, so the calls never overlap and their rows come in a
 * fixed order. The log is read newest first, so the cancelled incoming call is at index 0 and the
 * outgoing call at index 1.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.evletra.expert.AppDriver;
import com.evletra.expert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    @Rule
    public final CallDriver calls = new CallDriver();

    @Test
    public void eachCallLeavesARowWithItsDatesPeerDirectionAndDescription() {
        calls.signIn();
        int talked = calls.establishedOutgoingCall();
        calls.engine.remoteHangup(talked);
        // The next call waits until the list is empty, because a call arriving during another one
        // is answered 486 instead of ringing.
        calls.app.waitUntil("call over", () -> calls.service.getAmsipCalls().isEmpty());
        int missed = calls.engine.incomingCall(CallDriver.CALLER, false);
        // The hangup has to come after the service has the ringing call, so that the row records a
        // missed call.
        calls.app.waitUntil("call ringing", () -> !calls.service.getAmsipCalls().isEmpty());
        calls.engine.remoteHangup(missed);
        calls.app.waitUntil("call cancelled", () -> calls.service.getAmsipCalls().isEmpty());

        List<ContentValues> log = CallDriver.callLog();
        assertEquals(2, log.size());
        ContentValues incoming = log.get(0);
        assertEquals(CallDriver.CALLER, incoming.getAsString("aor"));
        assertEquals(Integer.valueOf(1), incoming.getAsInteger("isincoming"));
        assertEquals(AppDriver.app().getString(R.string.notification_missedCallTitle), incoming.getAsString("description"));
        // A call that was never established keeps an end date of 0.
        assertEquals(Long.valueOf(0), incoming.getAsLong("end_date"));
        ContentValues outgoing = log.get(1);
        assertEquals("sip:bob@sip.service.example", outgoing.getAsString("aor"));
        assertEquals(Integer.valueOf(0), outgoing.getAsInteger("isincoming"));
        assertTrue(outgoing.getAsLong("start_date") > 0);
        assertTrue(outgoing.getAsLong("end_date") >= outgoing.getAsLong("start_date"));
        // An answered call gets no description.
        assertNull(outgoing.getAsString("description"));
    }
}
