/*
 * Checks two of the service's outputs: SIP messages and notifications. An incoming SIP MESSAGE is
 * handed to listeners added with addSIPMessageListener and answered 200 OK. Notification 1 carries
 * the registration status text "OK (200)". Notification 2 shows an incoming call with the caller's
 * address, and it is cancelled when the call is accepted while notification 1 stays.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evletra.expert.AppDriver;
import com.evletra.expert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceMessagesTest {

    @Rule
    public final CallDriver calls = new CallDriver();

    @Test
    public void anIncomingMessageReachesTheListenersAndGets200() {
        calls.signIn();
        CallDriver.Events events = new CallDriver.Events();
        calls.service.addSIPMessageListener(events);
        // The count is taken first, so the wait only sees the answer to this message.
        int answers = calls.count("200 OK answer to request");

        // The non-ASCII "é" checks that the body reaches the listener unchanged.
        calls.engine.incomingMessage("<sip:bob@sip.service.example>", "hello é");
        calls.app.waitUntil("MESSAGE answered", () -> calls.count("200 OK answer to request") > answers);

        // The listener is called exactly once, with the sender and body.
        assertEquals(Arrays.asList("message <sip:bob@sip.service.example> hello é"), events.seen);
    }

    private static String text(Notification n) {
        // The body text of a notification is read from its extras.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void statusAndIncomingCallNotificationsAreShownAndTheCallOneCancelledOnAnswer() {
        calls.signInWithHome();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("OK (200)", text(notifications.getNotification(1)));

        ActivityPopup popup = calls.incomingCall(false);
        // The text is the incoming-call string followed directly by the caller in parentheses,
        // with no space between them.
        assertEquals(AppDriver.app().getString(R.string.incoming_call) + "(" + CallDriver.CALLER + ")",
                text(notifications.getNotification(2)));

        popup.findViewById(R.id.button_accept_call).performClick();
        calls.app.waitUntil("incoming call notification cancelled", () -> notifications.getNotification(2) == null);
        // Accepting the call cancels only the call notification; the status one stays.
        assertNotNull(notifications.getNotification(1));
    }
}
