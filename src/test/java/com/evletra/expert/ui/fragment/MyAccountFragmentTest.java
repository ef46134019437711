/*
 * Logs in, opens settings from the home menu and checks the account name and email shown there,
 * then logs out. Logout must unpublish presence and unregister with expires=0, stop the SIP
 * service and engine, finish home, and clear the token and SIP user name. The next login screen
 * then shows its form instead of signing in again, so the backend sees a single token request in
 * all.
 */
package com.evletra.expert.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.vbyantisip.AmsipService;
import com.evletra.expert.AppDriver;
import com.evletra.expert.R;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.ui.phone.LoginActivity;
import com.evletra.expert.ui.phone.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAccountFragmentTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    // job 10
    @Test
    public void showsTheAccountAndLogsOutToAPlainLoginScreen() {
        HomeActivity home = driver.logInToProfile(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = driver.openStarted(SettingsActivity.class);
        assertEquals("Anna Berg", ((TextView) settings.findViewById(R.id.account_name)).getText().toString());
        assertEquals(AppDriver.EXPERT_EMAIL, ((TextView) settings.findViewById(R.id.account_address)).getText().toString());

        settings.findViewById(R.id.logout_button).performClick();
        // The service goes away asynchronously after the click, so it is polled.
        driver.waitUntil("SIP service stopped", () -> AmsipService.getService() == null);
        List<String> sip = driver.sipLogSinceStart();
        // Only the start of the PUBLISH line is fixed, while the REGISTER line must match whole.
        assertTrue(sip.stream().anyMatch(l -> l.startsWith("PUBLISH presence sip:anna.berg@sip.service.example expires=0")));
        assertTrue(sip.stream().anyMatch(l -> l.equals("REGISTER sip:anna.berg@sip.service.example expires=0")));
        assertFalse(AmsipTask.getAmsipTask().running);
        assertTrue(home.isFinishing());
        assertNull(AppDriver.prefs().getString("user_token", null));
        assertNull(AppDriver.prefs().getString("key_username", null));

        LoginActivity login = driver.openStarted(LoginActivity.class);
        driver.waitUntil("login form shown", () -> login.findViewById(R.id.button_login).getVisibility() == View.VISIBLE);
        // No user name is kept to prefill the form.
        assertNull(AppDriver.prefs().getString("user_name_stored", null));
        // One token request in total, the first login, with none after logout.
        assertEquals(1, Collections.frequency(driver.backend().requests(), "POST /oauth/token"));
    }
}
