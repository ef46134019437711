/*
 * Collects API call intents from startService and runs them in batches on a background
 * HandlerThread. Each start stores the intent, replacing queued ones with the same call id, and
 * restarts a 300 ms wait, so a burst of starts is handled in one pass. The pass copies and clears
 * the queue, turns the params bundle into a string map and calls the matching SyncHelper method.
 * When a pass leaves nothing queued, the service stops itself after two idle minutes unless
 * another start cancels that.
 */
package com.evletra.expert.sync;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.evletra.expert.utils.Logger;
import com.evletra.expert.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queues API call intents and dispatches them to {@link SyncHelper} on a background thread.
 */
public class SyncService extends Service {
    private static final Logger LOGGER = Logger.getInstance(SyncService.class);

    private static final int DELAY_MILLIS = 300;
    /**
     * 120000 ms of idle time before stopSelf.
     */
    private static final int DELAY_STOP = 2 * 60 * 1000; //Stop after 2 mins

    private static final int STOP_SERVICE = 1337; //Delayed handler code

    //PARAMS
    public static final String EXTRA_CALL_METHOD = "com.evletra.expert.android.extra.CALL_METHOD";
    public static final String EXTRA_CALL_PARAMS = "com.evletra.expert.android.extra.CALL_PARAMS";
    public static final String EXTRA_CALL_ID = "com.evletra.expert.android.extra.CALL_ID";

    /**
     * Shared between onStartCommand on the main thread and the pass on the background thread, so
     * every access locks on it.
     */
    private final LinkedList<Intent> mUserCalls = new LinkedList<>();

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Created with the thread that constructs the service, and passed to SyncHelper, which hands
     * it to BusUtils.
     */
    private Handler mMainHandler = new Handler();

    @SuppressLint("HandlerLeak")
    private Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != STOP_SERVICE) {
                return;
            }
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(SyncService.class.getSimpleName());
        thread.start();

        mServiceLooper = thread.getLooper();
        // Every batch runs on this looper, off the main thread.
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start cancels a pending stop, resets the timer and restarts the 300 ms wait.
        mDelayedStopHandler.removeMessages(STOP_SERVICE);
        mServiceHandler.removeMessages(0);
        mServiceHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);

        if (intent != null) {
            // Every queued intent must carry EXTRA_CALL_ID, because equals is called on this
            // value.
            final String callFingerprint =
                intent.getStringExtra(SyncService.EXTRA_CALL_ID);

            synchronized (mUserCalls) {
                //Drop pending calls with the same id, the new one replaces them
                Iterator<Intent> updatesIterator = mUserCalls.iterator();
                while (updatesIterator.hasNext()) {
                    final Intent anUpdate = updatesIterator.next();
                    final String anUpdateFingerprint =
                        anUpdate.getStringExtra(SyncService.EXTRA_CALL_ID);

                    // For example, two GET_USER starts with the same id inside the wait leave only
                    // the later intent queued.
                    if (callFingerprint.equals(anUpdateFingerprint)) {
                        updatesIterator.remove();
                    }
                }

                // Appended last, so calls run in the order their latest starts arrived.
                mUserCalls.add(intent);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which only rearms
        // the timers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOGGER.d("onDestroyed");
        // Ends the background HandlerThread created in onCreate.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void processPendingUserCalls() {
        final List<Intent> userCalls = new ArrayList<>();

        synchronized (mUserCalls) {
           // Copied and cleared under the lock, so starts arriving during the calls queue up for
           // the next pass.
           userCalls.addAll(mUserCalls);
           mUserCalls.clear();
        }

        for (Intent i : userCalls) {
            Bundle extras = i.getExtras();
            if (extras == null) {
                continue;
            }

            // While offline each call is dropped, not requeued.
            if (!Utils.isOnline()) {
                continue;
            }

            ApiMethod m = (ApiMethod) extras.get(EXTRA_CALL_METHOD);
            Bundle params = extras.getBundle(EXTRA_CALL_PARAMS);
            final Map<String, String> postParams;

            if (params == null) {
                postParams = null;

            } else {
                postParams = new HashMap<String, String>();
                Set<String> keys = params.keySet();
                if (keys != null) {
                    for (String k : keys) {
                        // Each non-null value is stored as its toString text, so a Long 42 becomes
                        // "42" and a boolean true becomes "true". Null values are logged and left
                        // out.
                        if (params.get(k) != null) {
                            postParams.put(k, params.get(k).toString());
                        } else {
                        	LOGGER.w("Value of key ["+ k+"] is null!");
                        }
                    }
                }
            }

            final SyncHelper syncHelper = SyncHelper.getInstance(mMainHandler);
            switch (m) {
                case LOGIN:
                    syncHelper.doLogin(postParams);
                    break;

                case GET_EXPERT_LIST:
                    syncHelper.getExpertProfileList(true);
                    break;

                case GET_USER:
                    syncHelper.getUser();
                    break;

                case UPDATE_USER:
                    syncHelper.updateUser(postParams);
                    break;

                case UPLOAD_PROFILE_PIC:
                    syncHelper.uploadProfilePicture(postParams);
                    break;

                case UPDATE_EXPERT:
                    syncHelper.updateProfileInfo(postParams);
                    break;

                case GET_ALL_EXPERTS:
                    syncHelper.getExpertProfileList(false);
                    break;

                case GET_PROPERTIES:
                    syncHelper.getProperties();
                    break;

                case GET_TURN_CREDENTIALS:
                    syncHelper.getTurnCredentials();
                    break;

                // Methods with no case here, such as the rating and availability calls, are
                // dropped without a request.
                default:
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A batch is starting, so any countdown to stop is cancelled.
            mDelayedStopHandler.removeCallbacksAndMessages(null);

            processPendingUserCalls();

            int numRemainingUpdates;
            synchronized(mUserCalls) {
                numRemainingUpdates = mUserCalls.size();
            }

            // The pass cleared the queue, so a non-zero count means starts arrived while it ran.
            if (numRemainingUpdates == 0) {
                //No more pending updates, start the countdown to stop
                Message stopMsg = mDelayedStopHandler.obtainMessage(STOP_SERVICE);
                mDelayedStopHandler.sendMessageDelayed(stopMsg, DELAY_STOP);
            } else {
                //There are more updates to send, check again in DELAY_MILLIS milliseconds
                removeMessages(0);
                sendEmptyMessageDelayed(0, DELAY_MILLIS);
            }
        }
    }
}
