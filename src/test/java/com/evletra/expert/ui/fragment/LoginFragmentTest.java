/*
 * Exercises the login screen against the backend held by the driver rule. A good password stores
 * the token and the SIP user, password and domain in preferences, then opens home. A wrong
 * password or blank fields raise the failure alert and store nothing. The last test invalidates
 * the backend's tokens so that a user fetch gets a 401, then checks that the app logs in again
 * with the stored credentials.
 */
package com.evletra.expert.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import com.evletra.expert.AppDriver;
import com.evletra.expert.R;
import com.evletra.expert.sync.SyncServiceHelper;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.ui.phone.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    // job 2
    @Test
    public void logsInWithTheGoodPasswordAndOpensHome() {
        driver.tapLogin(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        driver.nextStartedActivity(HomeActivity.class);

        // Exactly these two calls, in this order: the token first, then the user it unlocks.
        assertEquals(Arrays.asList("POST /oauth/token", "GET /api/community/user"), driver.backend().requests());
        assertNotNull(AppDriver.prefs().getString("user_token", null));
        assertEquals("anna.berg", AppDriver.prefs().getString("key_username", null));
        assertEquals("sip-secret-1", AppDriver.prefs().getString("key_password", null));
        assertEquals("sip.service.example", AppDriver.prefs().getString("key_domain", null));
    }

    // job 2, failure branches
    @Test
    public void wrongPasswordOrEmptyFieldsShowTheLoginFailedAlert() {
        LoginActivity activity = driver.tapLogin(AppDriver.EXPERT_EMAIL, "wrong");
        // null because no alert has been shown yet in this test.
        AlertDialog first = waitForAlert(null);
        assertEquals(activity.getString(R.string.login_failed_alert_title), shadowOf(first).getTitle().toString());
        first.dismiss();

        ((EditText) activity.findViewById(R.id.edit_text_username)).setText("");
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText("");
        // Blank fields still go through the login button and, as the request list below shows,
        // still post a token request.
        activity.findViewById(R.id.button_login).performClick();
        // Passes the first alert, so only a new one ends the wait.
        AlertDialog second = waitForAlert(first);
        assertEquals(activity.getString(R.string.login_failed_alert_title), shadowOf(second).getTitle().toString());

        assertEquals(Arrays.asList("POST /oauth/token", "POST /oauth/token"), driver.backend().requests());
        assertNull(AppDriver.prefs().getString("user_token", null));
        // No activity was started, so home never opened.
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
    }

    private AlertDialog waitForAlert(AlertDialog previous) {
        // The shadow keeps reporting the last dialog even after it is dismissed, so the wait needs
        // one that differs from previous and is showing.
        driver.waitUntil("login failed alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // job 3
    @Test
    public void logsInAgainWithTheStoredCredentialsAfterA401() {
        driver.tapLogin(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        driver.nextStartedActivity(HomeActivity.class);
        String firstToken = AppDriver.prefs().getString("user_token", null);
        // Makes the backend reject the current token, so the next authenticated call gets 401.
        driver.backend().forgetTokens();

        // This fetch draws the 401, and the app answers by opening the login screen, which signs
        // in without any input.
        SyncServiceHelper.getInstance().tryGetUser();
        driver.openStarted(LoginActivity.class);
        driver.nextStartedActivity(HomeActivity.class);

        // the 401 call (Volley retries it under the app's retry policy), then the login with the stored credentials
        List<String> requests = driver.backend().requests();
        // The list is compared by its first three and last two entries rather than as a whole,
        // since the rejected call may be repeated.
        assertEquals(Arrays.asList("POST /oauth/token", "GET /api/community/user", "GET /api/community/user"),
                requests.subList(0, 3));
        assertEquals(Arrays.asList("POST /oauth/token", "GET /api/community/user"),
                requests.subList(requests.size() - 2, requests.size()));
        // The second login yields a fresh token.
        assertNotEquals(firstToken, AppDriver.prefs().getString("user_token", null));
        assertEquals("anna.berg", AppDriver.prefs().getString("key_username", null));
        // the stored credentials stay out of the device's backups
        assertEquals(0, AppDriver.app().getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }
}
