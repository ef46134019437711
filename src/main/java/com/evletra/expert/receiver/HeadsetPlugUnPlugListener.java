/*
 * Forwards each received broadcast's integer "state" extra to the handler given at construction,
 * as the what of an empty message, so the handler can compare it with HEADPHONE_STATE_PLUGGED (1).
 * An intent without that extra sends 0.
 */
package com.evletra.expert.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class HeadsetPlugUnPlugListener extends BroadcastReceiver {
    private static final String EXTRA_STATE = "state";
    public static final int HEADPHONE_STATE_PLUGGED = 1;
    private final Handler mHeadphoneStateChangeHandler;

    public HeadsetPlugUnPlugListener(final Handler headphoneStateChangeHandler) {
        this.mHeadphoneStateChangeHandler = headphoneStateChangeHandler;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int state = intent.getIntExtra(EXTRA_STATE, 0);
        mHeadphoneStateChangeHandler.sendEmptyMessage(state);
    }
}
