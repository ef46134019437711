/*
 * Drives the whole app through one Robolectric test and prints a transcript instead of asserting.
 * The run logs in, switches presence offline and then online, accepts and hangs up one incoming
 * call, declines a second, and logs out from Settings. Each step acts on a screen and then calls
 * driver.waitUntil with the condition the next step depends on, so show prints settled state. show
 * keeps two cursors, mSipSeen and mRequestsSeen, into the engine's SIP log and the backend's
 * request list, so each step prints only the entries added since the previous step.
 */
package com.evletra.expert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.vbyantisip.ActivityPopup;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.FragmentInVideoCall;
import com.evletra.expert.ui.fragment.ExpertProfileFragment;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.ui.phone.LoginActivity;
import com.evletra.expert.ui.phone.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's run command: the app used as an expert would, on the two stand-ins, with the host's
 * part (Robolectric) played by AppDriver. Each step prints the screen's visible texts and what the
 * stand-ins received. -Dpassword=... types another password (a wrong one shows the failed login).
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Fetched once from the static AmsipTask.getAmsipTask(), so incomingCall, getSipLog and
     * getPublishedBodies below all go through this one field.
     */
    private final AmsipTask engine = AmsipTask.getAmsipTask();
    /**
     * Starts at the log's current size, so entries already present when the test object is built
     * are not printed by the first show.
     */
    private int mSipSeen = engine.getSipLog().size();
    /**
     * Index into driver.backend().requests() of the first request not yet printed; it starts at 0,
     * so the first show prints every request made so far.
     */
    private int mRequestsSeen = 0;

    @Test
    public void run() {
        // the device can play the ringtone and ringback
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Falls back to AppDriver.EXPERT_PASSWORD; any other string, even one differing only in
        // case, takes the failed-login branch below.
        String password = System.getProperty("password", AppDriver.EXPERT_PASSWORD);

        LoginActivity login = driver.open(LoginActivity.class);
        // The form is filled only once the login button is visible.
        driver.waitUntil("login form", () -> login.findViewById(R.id.button_login).getVisibility() == View.VISIBLE);
        show("The app opens: login screen", login);

        ((EditText) login.findViewById(R.id.edit_text_username)).setText(AppDriver.EXPERT_EMAIL);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        if (!password.equals(AppDriver.EXPERT_PASSWORD)) {
            // After a failed login the run waits for a dialog rather than a new screen. It prints
            // the dialog's title and message with a null screen, so no screen texts are printed,
            // and then returns.
            driver.waitUntil("login failed alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            show("Typed " + AppDriver.EXPERT_EMAIL + " / " + password + ", tapped Login: alert \""
                    + shadowOf(alert).getTitle() + "\": " + shadowOf(alert).getMessage(), null);
            return;
        }
        HomeActivity home = driver.openStarted(HomeActivity.class);
        // Home counts as ready only when the profile's online button exists and the engine has
        // published at least one presence body.
        driver.waitUntil("profile shown, presence published", () -> home.findViewById(R.id.online_button) != null
                && !engine.getPublishedBodies().isEmpty());
        show("Typed " + AppDriver.EXPERT_EMAIL + " and the password, tapped Login: home screen", home);

        tap(home, R.id.offline_button);
        // Any PUT to the expert endpoint marks the Offline step as sent. The Online step below is
        // told apart by waiting for the latest body to contain "-1".
        driver.waitUntil("offline sent", () -> driver.backend().lastPutBody("/api/community/expert") != null);
        show("Tapped Offline", home);
        tap(home, R.id.online_button);
        driver.waitUntil("online sent", () -> driver.backend().lastPutBody("/api/community/expert").contains("\"-1\""));
        show("Tapped Online", home);

        // The call is injected straight into the engine. The ActivityPopup it starts is then
        // picked up with openStarted and not opened by the test.
        engine.incomingCall("<sip:caller@sip.service.example>", true);
        ActivityPopup popup = driver.openStarted(ActivityPopup.class);
        driver.waitUntil("incoming call screen", () -> popup.findViewById(R.id.button_accept_call) != null);
        show("A caller places a video call: incoming call screen", popup);
        tap(popup, R.id.button_accept_call);
        // Accepting is observed on the home screen, whose container fragment changes to
        // FragmentInVideoCall.
        driver.waitUntil("video call screen", () -> home.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentInVideoCall);
        show("Tapped Accept: video call screen", home);
        tap(home, R.id.Button_hang);
        // Hang-up counts as settled only when all three hold: the profile fragment is back, its
        // online button exists, and the service's call list is empty.
        driver.waitUntil("profile screen", () -> home.getFragmentManager().findFragmentById(R.id.container) instanceof ExpertProfileFragment
                && home.findViewById(R.id.online_button) != null && AmsipService.getService().getAmsipCalls().isEmpty());
        show("Tapped Hang up: profile screen", home);

        engine.incomingCall("<sip:second.caller@sip.service.example>", false);
        ActivityPopup second = driver.openStarted(ActivityPopup.class);
        driver.waitUntil("incoming call screen", () -> second.findViewById(R.id.button_decline_call) != null);
        show("A second caller calls: incoming call screen", second);
        tap(second, R.id.button_decline_call);
        // Declining opens no new screen to wait for, so an empty call list is the signal. Whether
        // the popup finished is only printed, not asserted.
        driver.waitUntil("call declined", () -> AmsipService.getService().getAmsipCalls().isEmpty());
        show("Tapped Decline: the popup closes (" + (second.isFinishing() ? "finished" : "still open") + ")", home);

        // Fires the Settings menu item on the home activity without opening the menu.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = driver.openStarted(SettingsActivity.class);
        show("Menu Settings: my account", settings);
        tap(settings, R.id.logout_button);
        // Logout is recognised by AmsipService.getService() returning null, and only then is the
        // new login screen fetched.
        driver.waitUntil("SIP service stopped", () -> AmsipService.getService() == null);
        LoginActivity again = driver.openStarted(LoginActivity.class);
        driver.waitUntil("login form", () -> again.findViewById(R.id.button_login).getVisibility() == View.VISIBLE);
        show("Tapped Logout: login screen", again);
    }

    /**
     * Clicks the view and then calls AppDriver.idle(), so queued work from the click can run
     * before the caller's waitUntil checks. An unknown id makes findViewById return null, and the
     * click then throws NullPointerException.
     */
    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** Prints the step, the screen's visible texts, and what the engine and the backend received since the last step. */
    private void show(String step, Activity screen) {
        System.out.println("\n== " + step);
        if (screen != null) {
            List<String> texts = new ArrayList<String>();
            collectTexts(screen.getWindow().getDecorView(), texts);
            System.out.println("   screen: " + String.join(" | ", texts));
        }
        // Only the tail past mSipSeen is printed. A line break and the whitespace around it
        // collapse into one space, so a multi-line SIP message prints on one line.
        List<String> sip = engine.getSipLog();
        for (String line : sip.subList(mSipSeen, sip.size())) {
            System.out.println("   engine: " + line.replaceAll("\\s*\n\\s*", " "));
        }
        // Both cursors advance after printing. This assumes the log and the request list only
        // grow, because subList throws if a list became shorter than its cursor.
        mSipSeen = sip.size();
        List<String> requests = driver.backend().requests();
        for (String request : requests.subList(mRequestsSeen, requests.size())) {
            // For "PUT /api/community/expert" the text after the four-character "PUT " prefix is
            // used as the path. The body shown is the latest one sent to that path.
            String body = request.startsWith("PUT ") ? driver.backend().lastPutBody(request.substring(4)) : null;
            System.out.println("   backend: " + request + (body == null ? "" : " " + body));
        }
        mRequestsSeen = requests.size();
    }

    /**
     * Walks the view tree depth first in child order. A view for which isShown is false is skipped
     * together with all of its children.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // an empty field shows its hint; a checked radio button is marked
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                // Example: a checked radio button labelled Busy is added as "(*) Busy". A field
                // with empty text and no hint adds nothing.
                texts.add((view instanceof Checkable && ((Checkable) view).isChecked() ? "(*) " : "") + shown);
            }
        }
        // Recursion continues only into containers, so a plain TextView ends the descent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
