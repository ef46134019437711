package com.beldanix.vbyantisip;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.IAmsipSIPMessageListener;
import com.beldanix.amsip.IAmsipService;
import com.beldanix.amsip.IAmsipServiceListener;
import com.evletra.expert.AppDriver;
import com.evletra.expert.R;
import com.evletra.expert.sync.SyncServiceHelper;
import com.evletra.expert.ui.fragment.ExpertProfileFragment;
import com.evletra.expert.ui.phone.HomeActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The call tests' setting: the SIP service started on a device with a network, the expert signed
 * in against the backend stand-in (optionally with HomeActivity open), the engine stand-in as the
 * far side, and the media players the service creates. A test's rule: the backend stand-in runs
 * for the test, and what the test opened is closed after it.
 */
final class CallDriver extends ExternalResource {

    static final String CALLER = "<sip:caller@sip.service.example>";

    AppDriver app;
    final AmsipTask engine = AmsipTask.getAmsipTask();
    AmsipService service;
    HomeActivity home;
    private final List<MediaPlayer> mPlayers = Collections.synchronizedList(new ArrayList<MediaPlayer>());

    @Override
    protected void before() throws Exception {
        app = new AppDriver();
        // the device can play every sound the app gives it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /** Starts the SIP service as the system does, with the sticky CONNECTIVITY_ACTION of a connected device. */
    void startService() {
        AppDriver.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.app().startService(new Intent(AppDriver.app(), AmsipService.class));
        app.runStartedServices();
        service = app.service(AmsipService.class);
        app.waitUntil("SIP service receivers registered", () -> {
            for (ShadowApplication.Wrapper w : shadowOf(AppDriver.app()).getRegisteredReceivers()) {
                if (w.broadcastReceiver.getClass().getSimpleName().equals("AmsipPhoneStateBroadcastReceiver")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Service started, then the expert signs in: the SIP account is stored and the stack registers. */
    void signIn() {
        startService();
        int registers = count("REGISTER sip:");
        logIn();
        SyncServiceHelper.getInstance().tryGetUser();
        app.waitUntil("REGISTER sent and events running", () -> count("REGISTER sip:") > registers && engine.thread_started);
        app.idle();
    }

    /** Service started, token stored, HomeActivity showing the profile, then the SIP account stored: ONLINE is published. */
    void signInWithHome() {
        startService();
        logIn();
        home = app.open(HomeActivity.class);
        app.waitUntil("profile shown", () -> home.getFragmentManager().findFragmentById(R.id.container) instanceof ExpertProfileFragment);
        int published = engine.getPublishedBodies().size();
        SyncServiceHelper.getInstance().tryGetUser();
        app.waitUntil("registered and presence published", () -> engine.getPublishedBodies().size() > published);
    }

    /** The expert's login: the backend's token is stored. */
    private void logIn() {
        SyncServiceHelper.getInstance().tryLogin(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        app.waitUntil("token stored", () -> AppDriver.prefs().getString("user_token", null) != null);
    }

    /** A caller's INVITE, run until the service has opened ActivityPopup; returns the popup. */
    ActivityPopup incomingCall(boolean video) {
        engine.incomingCall(CALLER, video);
        ActivityPopup popup = app.openStarted(ActivityPopup.class);
        app.waitUntil("incoming call screen", () -> popup.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        return popup;
    }

    /** An incoming call accepted on its popup; returns the popup, finished. */
    ActivityPopup acceptIncomingCall(boolean video) {
        ActivityPopup popup = incomingCall(video);
        popup.findViewById(R.id.button_accept_call).performClick();
        app.waitUntil("video call screen", () -> home.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentInVideoCall);
        return popup;
    }

    /** An outgoing call through IAmsipService that the callee answers; returns its cid. */
    int establishedOutgoingCall() {
        ((IAmsipService) service).initiateOutgoingVideoCall("bob", true);
        app.waitUntil("outgoing call tracked", () -> !service.getAmsipCalls().isEmpty());
        AmsipCall call = service.getAmsipCalls().get(0);
        engine.remoteAnswer(call.cid);
        app.waitUntil("call established", () -> call.mState == 2);
        return call.cid;
    }

    FragmentInVideoCall videoScreen() {
        return (FragmentInVideoCall) home.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The cid of the service's only tracked call. */
    int callId() {
        return service.getAmsipCalls().get(0).cid;
    }

    int count(String sipLogPrefix) {
        int n = 0;
        for (String line : engine.getSipLog()) {
            if (line.startsWith(sipLogPrefix)) {
                n++;
            }
        }
        return n;
    }

    String lastPublished() {
        List<String> bodies = engine.getPublishedBodies();
        return bodies.get(bodies.size() - 1);
    }

    /** True while a player the service created plays the given resource (by its number, as the service names it). */
    boolean playing(int resource) {
        DataSource source = DataSource.toDataSource(AppDriver.app(),
                Uri.parse("android.resource://" + AppDriver.app().getPackageName() + "/" + resource));
        synchronized (mPlayers) {
            for (MediaPlayer player : mPlayers) {
                ShadowMediaPlayer shadow = shadowOf(player);
                if (source.equals(shadow.getDataSource()) && shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The call log through the app's CallLogDB, newest call first. */
    static List<ContentValues> callLog() {
        CallLogDB db = new CallLogDB(AppDriver.app()).open();
        List<ContentValues> rows = new ArrayList<ContentValues>();
        try (Cursor cursor = db.fetchAllCallLog()) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        db.close();
        return rows;
    }

    /** A screen's view of the service: what each listener call carried, in order. */
    static final class Events implements IAmsipServiceListener, IAmsipSIPMessageListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        public void onNewAmsipCallEvent(AmsipCall call) {
            if (call != null) {
                seen.add("new " + call.cid + " " + call.mState);
            }
        }

        public void onStatusAmsipCallEvent(AmsipCall call) {
            seen.add("status " + call.cid + " " + call.mState);
        }

        public void onRemoveAmsipCallEvent(AmsipCall call) {
            seen.add("remove " + call.cid + " " + call.mState);
        }

        public void onRegistrationEvent(int rid, String remoteUri, int code, String reason) {
            seen.add("registration " + code + " " + remoteUri);
        }

        public void onNewAmsipMessageEvent(String from, String body) {
            seen.add("message " + from + " " + body);
        }
    }

    @Override
    protected void after() {
        engine.setRegistrationRefused(false);
        app.close();
    }
}
