package com.evletra.expert.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beldanix.vbyantisip.AmsipService;
import com.evletra.expert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void opensTheLoginFormAndStartsTheSipService() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Button login = (Button) activity.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertNotNull((EditText) activity.findViewById(R.id.edit_text_username));
        assertNotNull((EditText) activity.findViewById(R.id.edit_text_password));

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AmsipService.class.getName(), started.getComponent().getClassName());
        AmsipService service = Robolectric.buildService(AmsipService.class, started).create().get();
        assertNotNull(service.onBind(started));
        assertTrue(AmsipService.getService() == service);
    }
}
