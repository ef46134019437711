/*
 * Holds a status code and message for a response, set through its setters; each instance gets its
 * own logger.
 */
package com.evletra.expert.sync.model.response;

import com.evletra.expert.utils.Logger;

public class BaseResponse {

    protected Logger LOGGER = Logger.getInstance(BaseResponse.class);

    private int statusCode;
    private String mMessage;

    public BaseResponse() {

    }

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

}
