/*
 * Starts the login activity directly with Robolectric and checks that its form is shown and that
 * it starts the SIP service. It then builds that service from the started intent, to check that it
 * binds and sets itself as the static instance. The end of the test tears down the activity and
 * then the service.
 */
package com.evletra.expert.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldanix.vbyantisip.AmsipService;
import com.evletra.expert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void opensTheLoginFormAndStartsTheSipService() throws InterruptedException {
        // setup() takes the activity through create, start and resume.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        // Runs the main-looper work due within two simulated seconds, so delayed startup steps
        // have happened before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Button login = (Button) activity.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertNotNull((EditText) activity.findViewById(R.id.edit_text_username));
        assertNotNull((EditText) activity.findViewById(R.id.edit_text_password));

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AmsipService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start without running the service, so it is created here from
        // that same intent.
        ServiceController<AmsipService> serviceController = Robolectric.buildService(AmsipService.class, started).create();
        AmsipService service = serviceController.get();
        assertNotNull(service.onBind(started));
        // Identity check: the static getter must return this very instance.
        assertTrue(AmsipService.getService() == service);
        // closed so neither the login screen (on the event bus) nor the service outlives the test; the
        // service is destroyed once the receivers it registers last, on its own thread, are in place
        controller.close();
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Polls at most 500 times at 10 ms, about 5 s, then destroys the service either way.
        for (int i = 0; i < 500 && !shadowOf(activity.getApplication()).hasReceiverForIntent(phoneState); i++) {
            Thread.sleep(10);
        }
        serviceController.destroy();
    }
}
