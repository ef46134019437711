/*
 * Carries one stage of a network request to listeners: an action code, plus either a typed
 * response or a Volley error. Subclasses fix the response type and pass their arguments straight
 * to these constructors. Their toString prefixes a label to the text built here.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.request.BaseRequest;
import com.evletra.expert.utils.Logger;

public class BaseRequestEvent<T> {
    public static final int ACTION_COMPLETE = 2;
    public static final int ACTION_START = 1;
    public static final int ACTION_ENDED_WITH_ERROR = 3;
    protected static final Logger LOGGER = Logger.getInstance(BaseRequest.class);

    private int mAction;
    private T mResponse;
    private VolleyError mError;

    /**
     * Leaves the action at 0, which matches none of the three action constants.
     */
    public BaseRequestEvent() {
        super();
    }

    public BaseRequestEvent(int action) {
        super();
        mAction = action;
    }

    public BaseRequestEvent(int action, T response) {
        this(action);
        mResponse = response;
    }

    public BaseRequestEvent(int action, VolleyError error) {
        this(action);
        mError = error;
    }

    public int getAction() {
        return mAction;
    }

    public T getResponse() {
        return mResponse;
    }

    public VolleyError getError() {
        return mError;
    }

    @Override
    public String toString() {
        // Printing an event with an error also logs that error's cause.
        StringBuilder builder = new StringBuilder(30);
        builder.append("[Action]: ").append(mAction).append("; ");
        if (mResponse != null) {
            builder.append("[Response]: ").append(mResponse.toString());
        }

        if (mError != null) {
            LOGGER.e("Exception", mError.getCause());
        }
        // Status and body are added only when the error carries a network response with data. The
        // body bytes are decoded with the platform default charset.
        if (mError != null && mError.networkResponse != null && mError.networkResponse.data != null) {
            builder.append("[Error]: ")
                    .append("Status-").append(mError.networkResponse.statusCode).append(" | ")
                    .append("Body-").append(new String(mError.networkResponse.data));
        }

        return builder.toString();
    }
}
