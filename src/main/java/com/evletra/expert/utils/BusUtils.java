/*
 * Holds one process-wide Otto bus, plus a lazily created singleton that posts events through a
 * Handler, so subscribers receive them on that handler's thread rather than on the caller's.
 */
package com.evletra.expert.utils;

import android.os.Handler;

import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.squareup.otto.Bus;

public class BusUtils {

    private static final Bus BUS = new Bus();
    private static BusUtils mBusUtils;
    private Handler mHandler;

    private BusUtils(Handler handler) {
        mHandler = handler;
    }

    public static Bus getBus(){
        return  BUS;
    }

    /**
     * Only the first call's handler is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static BusUtils getInstance(Handler handler){
        if(mBusUtils == null){
            mBusUtils = new BusUtils(handler);
        }
        return mBusUtils;
    }

    /**
     * Posts the event on the bus from the handler's thread
     *
     * @param  event The event sent
     */
    public void deliverEvent(final BaseRequestEvent event){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BUS.post(event);
            }
        });
    }
}
