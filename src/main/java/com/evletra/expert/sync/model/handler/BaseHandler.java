/*
 * Handles responses expected to have no body: a null or empty body becomes a BaseResponse with
 * status code 200.
 */
package com.evletra.expert.sync.model.handler;

import com.evletra.expert.sync.model.response.BaseResponse;
import com.evletra.expert.utils.Logger;

import java.io.IOException;

public class BaseHandler extends SimpleJsonHandler<BaseResponse> {
    public static final Logger LOGGER = Logger.getInstance(BaseHandler.class);

    @Override
    public BaseResponse parse(byte[] data) throws IOException {
        BaseResponse response = null;

        if (data == null || data.length == 0) {
            response = new BaseResponse();
            response.setStatusCode(200);
            if (data != null) {
                LOGGER.d(new String(data));
            }
        }

        // A non-empty body never enters the branch above, so for it parse returns null.
        return response;
    }
}
