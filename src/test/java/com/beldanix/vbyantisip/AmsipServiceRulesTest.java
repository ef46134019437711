/*
 * Robolectric tests of the SIP service's call rules, run through the CallDriver rule. Each test
 * signs in, drives calls.engine as the far side, and checks three things: what the Events listener
 * recorded, counts of SIP log lines, and call log rows. The service reacts asynchronously, so
 * tests wait with waitUntil. They take a count before an action, so that earlier traffic does not
 * satisfy the wait.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.IAmsipService;
import com.evletra.expert.AppDriver;
import com.evletra.expert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmsipServiceRulesTest {

    /**
     * Milliseconds in a day, used to backdate call log rows.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public final CallDriver calls = new CallDriver();
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty seen list.
     */
    private final CallDriver.Events events = new CallDriver.Events();

    private void signInAndListen() {
        calls.signIn();
        calls.service.addListener(events);
        calls.service.addSIPMessageListener(events);
    }

    private void waitUntilNoCall() {
        calls.app.waitUntil("no call left", () -> calls.service.getAmsipCalls().isEmpty());
    }

    @Test
    public void eventsGoToWhatTheirIdsNameAndEventsOfUnknownCallsAreIgnored() {
        signInAndListen();
        int cid = calls.establishedOutgoingCall();
        // Drops the events of setting up the first call, so the positions checked below count only
        // this test's events.
        events.seen.clear();

        // 486 is SIP Busy Here. Comparing its log count before and after shows that the second
        // INVITE was refused.
        int busy = calls.count("486");
        calls.engine.incomingCall("<sip:second@sip.service.example>", false);
        calls.app.waitUntil("second call refused", () -> calls.count("486") > busy);
        calls.engine.incomingMessage("<sip:bob@sip.service.example>", "hi");
        AppDriver.app().sendBroadcast(new Intent("com.vbyantisip.AMSIP_ALARM_WAKEUP"));
        // The alarm broadcast makes the service register again. Exactly two events are expected,
        // the message and that registration, so the refused call added none.
        calls.app.waitUntil("registration refreshed", () -> events.seen.size() == 2);
        assertEquals(Arrays.asList("message <sip:bob@sip.service.example> hi",
                "registration 200 <sip:anna.berg@sip.service.example>"), events.seen);
        // The first call is still in state 2, the state establishedOutgoingCall waited for.
        assertEquals(2, calls.service.getAmsipCalls().get(0).mState);

        calls.engine.remoteHangup(cid);
        waitUntilNoCall();
        // Positions 2 and 3 follow the two earlier events: the hangup yields a status event and
        // then a removal, both in state 3.
        assertEquals(Arrays.asList("status " + cid + " 3", "remove " + cid + " 3"), events.seen.subList(2, 4));
    }

    @Test
    public void onlyALiveCallMakesANewOneBusy() {
        signInAndListen();
        int cid = calls.establishedOutgoingCall();
        // A call refused as busy adds no row to the call log.
        int rows = CallDriver.callLog().size();
        int busy = calls.count("486");
        calls.engine.incomingCall("<sip:second@sip.service.example>", false);
        calls.app.waitUntil("second call refused", () -> calls.count("486") > busy);
        assertEquals(rows, CallDriver.callLog().size());

        calls.engine.remoteHangup(cid);
        waitUntilNoCall();
        // With the first call gone, the next INVITE is answered 180 Ringing instead of 486, and it
        // becomes the only tracked call.
        int ringing = calls.count("180 Ringing answer");
        calls.engine.incomingCall("<sip:third@sip.service.example>", false);
        calls.app.waitUntil("third call rings", () -> calls.count("180 Ringing answer") > ringing);
        assertEquals(1, calls.service.getAmsipCalls().size());
    }

    /** An outgoing call the callee refuses with code; returns what the listeners saw of it, its cid written C. */
    private List<String> refusedCall(String callee, int code) {
        events.seen.clear();
        ((IAmsipService) calls.service).initiateOutgoingCall(callee, false);
        // The first two events (new, then status) mean that the call is tracked, so callId can
        // read its cid.
        calls.app.waitUntil("ringing", () -> events.seen.size() == 2);
        int cid = calls.callId();
        calls.engine.remoteReject(cid, code);
        waitUntilNoCall();
        List<String> seen = new ArrayList<String>();
        for (String event : events.seen) {
            // The spaces around the cid keep the trailing state untouched. With cid 3, "status 3
            // 3" becomes "status C 3".
            seen.add(event.replace(" " + cid + " ", " C "));
        }
        return seen;
    }

    @Test
    public void callStatesFollowTheAnswersAndAuthChallengesAreNotFinal() {
        signInAndListen();
        // A 486 shows two status events in state 3 before removal, and its log row keeps the
        // reason phrase as description.
        assertEquals(Arrays.asList("new C 0", "status C 1", "status C 3", "status C 3", "remove C 3"),
                refusedCall("bob", 486));
        assertEquals("486 Busy Here", CallDriver.callLog().get(0).getAsString("description"));

        // A 407 challenge shows only one status event in state 3 before removal.
        assertEquals(Arrays.asList("new C 0", "status C 1", "status C 3", "remove C 3"),
                refusedCall("carol", 407));
    }

    @Test
    public void theLogKeepsSevenDaysAndRecordsAStackStopDuringACall() {
        CallLogDB db = new CallLogDB(AppDriver.app()).open();
        // Two rows are backdated 8 and 6 days; the aor holds the age in days. After sign-in only
        // the 6-day row is left.
        for (long age : new long[] {8 * DAY, 6 * DAY}) {
            AmsipCall old = new AmsipCall();
            old.start_date = System.currentTimeMillis() - age;
            old.mRemoteUri = "sip:" + age / DAY + "days@sip.service.example";
            db.addCallLog(old);
        }
        db.close();

        calls.signInWithHome();
        assertEquals(Arrays.asList("sip:6days@sip.service.example"), aors());

        calls.establishedOutgoingCall();
        // Taking the network away during the call ends it, and its row records the
        // sip_service_stopped text as description.
        calls.app.setNetwork(false);
        waitUntilNoCall();
        assertEquals(AppDriver.app().getString(R.string.sip_service_stopped),
                CallDriver.callLog().get(0).getAsString("description"));
    }

    private static List<String> aors() {
        List<String> aors = new ArrayList<String>();
        for (android.content.ContentValues row : CallDriver.callLog()) {
            aors.add(row.getAsString("aor"));
        }
        return aors;
    }
}
