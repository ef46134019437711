package com.evletra.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.beldanix.amsip.AmsipTask;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.ui.phone.LoginActivity;
import com.evletra.expert.utils.ApplicationLifecycleHandler;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backendstub.BackendStub;

/**
 * Plays the system's part around the app for tests and the run example: runs the backend
 * stand-in, creates the services the app starts from their recorded intents (one instance per
 * class, as the system does), opens activities, switches connectivity and moves the main looper
 * and its clock on while background threads (SyncService, Volley, the SIP executor) work.
 * close() ends what it opened.
 */
public class AppDriver implements TestRule, AutoCloseable {

    public static final String EXPERT_EMAIL = "anna.berg@example.com";
    public static final String EXPERT_PASSWORD = "Expert-1234";
    public static final String PLAIN_EMAIL = "no.profile@example.com";
    public static final String PLAIN_PASSWORD = "Plain-5678";

    private static final long TIMEOUT_MS = 20000;

    private final BackendStub mBackend;
    private final int mSipLogStart = AmsipTask.getAmsipTask().getSipLog().size();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private int mStartId = 0;

    /**
     * Starts the backend stand-in on 127.0.0.1:443; the device is online (sticky
     * CONNECTIVITY_ACTION). As a JUnit rule (@Rule field) it closes itself after each test.
     */
    public AppDriver() {
        try {
            mBackend = new BackendStub(443);
            mBackend.start();
        } catch (Exception e) {
            throw new IllegalStateException("the backend stand-in did not start", e);
        }
        setNetwork(true);
        // Robolectric keeps the app's static state from test to test; a test starts as a fresh
        // process would, with no activity of an earlier test counted as started
        ReflectionHelpers.setField(ApplicationLifecycleHandler.getInstance(), "mStartedActivities", 0);
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.evaluate();
                } finally {
                    close();
                }
            }
        };
    }

    public BackendStub backend() {
        return mBackend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Creates (once per class) and starts each service the app asked to start since the last call,
     * then destroys each one the app asked to stop.
     */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = mServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                mServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = mServices.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** The running instance of a service the driver created, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Opens an activity as the launcher or another screen would (create, start, resume, visible). */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mActivities.add(controller);
        return controller.get();
    }

    public <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app(), cls));
    }

    /** Waits until the app asks for an activity to start and returns that intent, which must be for cls. */
    public Intent nextStartedActivity(Class<? extends Activity> cls) {
        waitUntil(cls.getSimpleName() + " started", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Opens the next activity the app asks to start, which must be of the given class. With
     * FLAG_ACTIVITY_CLEAR_TASK the activities open before it are then closed, as the system does.
     */
    public <T extends Activity> T openStarted(Class<T> cls) {
        Intent intent = nextStartedActivity(cls);
        List<ActivityController<? extends Activity>> before = new ArrayList<>(mActivities);
        T activity = open(cls, intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : before) {
                closeActivity(controller);
            }
        }
        return activity;
    }

    /** Opens the login screen, types the e-mail and password and taps Login. */
    public LoginActivity tapLogin(String email, String password) {
        LoginActivity activity = open(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.edit_text_username)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_text_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    /** Logs in on the login screen and opens the HomeActivity the app then starts. */
    public HomeActivity logInToHome(String email, String password) {
        tapLogin(email, password);
        return openStarted(HomeActivity.class);
    }

    /**
     * Logs in to the expert's profile screen and waits until it shows, its own refresh reached the
     * backend and the SIP layer runs.
     */
    public HomeActivity logInToProfile(String email, String password) {
        HomeActivity home = logInToHome(email, password);
        waitUntil("profile shown and refreshed", () -> home.findViewById(R.id.online_button) != null
                && Collections.frequency(mBackend.requests(), "GET /api/community/expert") == 2);
        waitForSipStarted();
        return home;
    }

    /** The user leaves the app: every open activity is paused and stopped. */
    public void toBackground() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop();
            }
        }
        idle();
    }

    /** The user comes back to the app: the last opened activity that is not finishing is restarted and resumed. */
    public void toForeground() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            if (!mActivities.get(i).get().isFinishing()) {
                mActivities.get(i).restart().resume();
                break;
            }
        }
        idle();
    }

    /** The device gains or loses its network: the active network changes and the sticky CONNECTIVITY_ACTION goes out. */
    public static void setNetwork(boolean connected) {
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(info);
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Waits until the SIP layer the app started since this driver was made runs (REGISTER and
     * SUBSCRIBE sent, the engine's events flowing), then lets the app handle those first events.
     */
    public void waitForSipStarted() {
        AmsipTask engine = AmsipTask.getAmsipTask();
        waitUntil("SIP started", () -> engine.running && sipLogSinceStart().stream().anyMatch(l -> l.startsWith("SUBSCRIBE presence")));
        idle();
    }

    /** The engine's SIP log lines written since this driver was made. */
    public List<String> sipLogSinceStart() {
        List<String> log = AmsipTask.getAmsipTask().getSipLog();
        return log.subList(mSipLogStart, log.size());
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started services and moves the main looper's clock on in 50 ms steps while background
     * threads work, until the condition holds; fails after 20 s of real time.
     */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Closes the opened activities, destroys the created services and stops the backend. */
    @Override
    public void close() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            closeActivity(controller);
        }
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.destroy();
        }
        idle();
        mBackend.stop();
    }

    private static void closeActivity(ActivityController<? extends Activity> controller) {
        if (!controller.get().isDestroyed()) {
            controller.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
