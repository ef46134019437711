package com.evletra.expert.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for connectivity changes while started. On each change it keeps the network state and
 * sends every registered handler the "what" it was registered with.
 */
public class NetworkConnectivityListener {
    private static final Logger LOGGER = Logger.getInstance(NetworkConnectivityListener.class);

    private Context mContext;
    private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private NetworkInfo mNetworkInfo;

    private final ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The active network rather than the one the broadcast is about: losing Wi-Fi while
            // mobile data takes over is no loss of connectivity. Null when there is none.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            mNetworkInfo = cm.getActiveNetworkInfo();
            LOGGER.d("onReceive -- network: " + mNetworkInfo);

            for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
                Message message = Message.obtain(entry.getKey(), entry.getValue());
                entry.getKey().sendMessage(message);
            }
        }
    }

    /**
     * Must be paired with stopListening before it is called again.
     */
    public void startListening(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mReceiver, filter);
    }

    public void stopListening() {
        mContext.unregisterReceiver(mReceiver);
        mContext = null;
        mNetworkInfo = null;
    }

    public void registerHandler(Handler target, int what) {
        mHandlers.put(target, what);
    }

    public void unregisterHandler(Handler target) {
        mHandlers.remove(target);
    }

    /**
     * The active network as of the last connectivity broadcast; null before the first one and
     * when there was no connectivity.
     */
    public NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }
}
