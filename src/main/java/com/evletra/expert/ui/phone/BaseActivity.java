/*
 * Sets up a custom action bar and shows a "no internet" message bar while the device is offline,
 * for the activities that extend it. onCreate inflates the action bar layout and looks up four of
 * its views. showActionBarLogo switches those views between logo mode and call mode, and the
 * timer, revenue and profile setters update them. Each onResume creates a new
 * NetworkConnectivityListener and registers a NetworkHandler with it, and onPause unregisters and
 * stops that listener. Because of this, the message bar only tracks connectivity between resume
 * and pause.
 */
package com.evletra.expert.ui.phone;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.TextView;

import com.evletra.expert.R;
import com.evletra.expert.utils.Logger;
import com.evletra.expert.utils.NetworkConnectivityListener;
import com.evletra.expert.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Base activity that sets up the custom action bar and shows a message bar
 * while there is no network connectivity.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The logger is built from the runtime class, so each subclass logs under its own class rather
     * than BaseActivity.
     */
    protected Logger LOGGER = Logger.getInstance(getClass());

    private NetworkConnectivityListener mNetworkListener;
    private NetworkHandler mNetworkHandler;

    private View actionBarLogo = null;
    private TextView actionBarProfileText = null;
    private Chronometer actionBarCallTimer = null;
    private TextView actionBarRevenue = null;
    /**
     * This is true while the chronometer runs. It makes repeated start calls keep the base set by
     * the first one, until stopActionBarTimerText clears it.
     */
    private Boolean actionBarTimeStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.d("onCreate");

        // requestWindowFeature must run before any content is set, so it comes before
        // super.onCreate. A restored activity has a new window, so it is requested each time.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        //  Enables showing the customized action bar
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);

        // These lookups happen after the custom view is attached. If any of the four views is not
        // found, showActionBarLogo leaves every visibility unchanged.
        actionBarLogo = findViewById(R.id.actionbar_paycall_logo);
        actionBarProfileText = (TextView)findViewById(R.id.actionbar_expert_profile_title);
        actionBarCallTimer = (Chronometer)findViewById(R.id.actionbar_call_timer);
        actionBarRevenue = (TextView)findViewById(R.id.actionbar_call_revenue);
        // Every activity starts in logo mode, with the profile title, timer and revenue hidden.
        showActionBarLogo(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOGGER.d("onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGGER.d("onResume");

        //  If there is no action bar there is no need of padding
        if (getActionBar() != null) {
            findViewById(android.R.id.home).setPadding(20, 0, 0, 0);
            LOGGER.d("adding padding as there exists the action bar");
        }

        //  Shows a message bar if there is no internet connectivity
        if (!Utils.isOnline()) {
            // This checks the state at resume time; later changes arrive through NetworkHandler
            // once the listener below is registered.
            showMessageBar();
        }

        // A new listener and handler are created on every resume. onPause must stop them, and it
        // relies on onResume having set mNetworkListener.
        mNetworkListener = new NetworkConnectivityListener();
        mNetworkListener.startListening(this);

        mNetworkHandler = new NetworkHandler();
        mNetworkListener.registerHandler(mNetworkHandler, NetworkHandler.NETWORK_CHANGED);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LOGGER.d("onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOGGER.d("onStop");
    }

    @Override
    protected void onDestroy() {
        // End any Crouton displays that may be running
        Crouton.cancelAllCroutons();
        super.onDestroy();
        LOGGER.d("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGGER.d("onPause");

        hideMessageBar();
        // The handler is unregistered before listening stops, so no NETWORK_CHANGED message refers
        // to a stopped listener.
        mNetworkListener.unregisterHandler(mNetworkHandler);
        mNetworkListener.stopListening();
    }

    /**
     * Displays a message bar when there is no connectivity
     */
    private void showMessageBar() {

        // Any existing bar is removed first, so repeated offline notifications replace the bar
        // instead of stacking copies in the content view.
        hideMessageBar();
        //Inflate message bar layout and add to content view
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.mb__messagebar, ((ViewGroup) findViewById(android.R.id.content)));
        ((TextView) contentView.findViewById(R.id.mbMessage)).setText(R.string.error_no_internet);
        ((TextView) contentView.findViewById(R.id.mbButton)).setText(R.string.close);

        // The close button only removes the bar. It reappears on the next offline notification or
        // the next resume while offline.
        contentView.findViewById(R.id.mbButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMessageBar();
            }
        });
    }

    /**
     * Hides the message bar if it is shown
     */
    private void hideMessageBar() {
        // The bar is found by its container id. Null means no bar is shown, so the call does
        // nothing.
        View container = findViewById(R.id.mbContainer);
        if (container != null) {
            ((ViewGroup)findViewById(android.R.id.content)).removeView(container);
        }
    }

    /**
     * true shows only the logo; false hides the logo and shows the profile title, call timer and
     * revenue. The call does nothing unless all four views were found in onCreate.
     */
    protected void showActionBarLogo(boolean showLogo) {
        if (actionBarLogo != null && actionBarProfileText != null &&
                actionBarCallTimer != null && actionBarRevenue != null) {
            if (showLogo) {
                actionBarLogo.setVisibility(View.VISIBLE);
                actionBarProfileText.setVisibility(View.GONE);
                actionBarCallTimer.setVisibility(View.GONE);
                actionBarRevenue.setVisibility(View.GONE);
            } else {
                actionBarLogo.setVisibility(View.GONE);
                actionBarProfileText.setVisibility(View.VISIBLE);
                actionBarCallTimer.setVisibility(View.VISIBLE);
                actionBarRevenue.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * time is used as the Chronometer base, in the SystemClock.elapsedRealtime time base. If the
     * timer is already running, the call is ignored; for example, a second call during the same
     * call keeps the first base.
     */
    public void startActionBarTimerText(Long time) {
        if (actionBarTimeStarted == false) {
            actionBarCallTimer.setBase(time);
            actionBarCallTimer.start();
            actionBarTimeStarted = true;
        }
    }

    /**
     * Stopping keeps the old base; the next start call replaces it.
     */
    public void stopActionBarTimerText() {
        actionBarCallTimer.stop();
        actionBarTimeStarted = false;
    }

    public void setActionBarRevenueText(final String text) {
        actionBarRevenue.setText(text);
    }

    public void setActionBarProfileText(final String text) {
        actionBarProfileText.setText(text);
    }

    /**
     * Receives NETWORK_CHANGED messages from the listener on the thread that created it in
     * onResume. It reads the listener's current NetworkInfo instead of message data.
     */
    class NetworkHandler extends Handler {
        public static final int NETWORK_CHANGED = 1337;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NETWORK_CHANGED:
                    NetworkInfo info = mNetworkListener.getNetworkInfo();
                    // A null NetworkInfo counts as offline, so the bar is shown.
                    if (info != null && info.isConnected()) {
                        hideMessageBar();
                    }
                    else {
                        showMessageBar();
                    }

                    break;
            }
        }
    }
}
