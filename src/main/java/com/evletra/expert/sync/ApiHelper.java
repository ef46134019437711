/*
 * Lazily creates one shared instance that owns a Volley request queue, built on the app context
 * from Utils with an OkHttpStack as its HTTP stack. execute only adds a request to that queue,
 * which sends it and calls the request's own listeners.
 */
package com.evletra.expert.sync;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evletra.expert.utils.Logger;
import com.evletra.expert.utils.Utils;
import com.evletra.expert.utils.cache.OkHttpStack;

public class ApiHelper {
    private static final Logger LOGGER = Logger.getInstance(ApiHelper.class);
    private static ApiHelper mApiHelper = null;
    private RequestQueue mRequestQueue = null;

    private ApiHelper() {
        mRequestQueue = Volley.newRequestQueue(Utils.getContext(), new OkHttpStack());
    }

    public static ApiHelper getInstance()
    {
        // The instance is built on the first call and reused after that.
        if(mApiHelper == null)
        {
            mApiHelper = new ApiHelper();
        }
        return mApiHelper;
    }

    /**
     * The app's single queue, shared with the image loader.
     */
    public RequestQueue getRequestQueue()
    {
        return mRequestQueue;
    }

    public void execute(Request<?> req)
    {
        mRequestQueue.add(req);
    }
}
