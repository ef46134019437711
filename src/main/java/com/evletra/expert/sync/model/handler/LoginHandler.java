/*
 * Extracts the access token and the token type from a JSON login response object into a
 * LoginResponse; all other fields are ignored.
 */
package com.evletra.expert.sync.model.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evletra.expert.sync.model.response.LoginResponse;

import java.io.IOException;

public class LoginHandler extends SimpleJsonHandler<LoginResponse> {
    private static final String INVALID_DATA_ERROR_MESSAGE = "Data should not be empty in response to Login!";

    @Override
    public LoginResponse parse(byte[] data) throws IOException {
        // An empty body has no end token for the loop below, so it is rejected before parsing.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(INVALID_DATA_ERROR_MESSAGE);
        }
        LoginResponse response = new LoginResponse();

        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jp = jsonFactory.createParser(data);

        JsonToken token;
        jp.nextToken(); // will return JsonToken.START_OBJECT
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            token = jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if ("access_token".equals(fieldName)) {
                response.setToken(jp.getText());
            } else if ("token_type".equals(fieldName)) {
                // The token_type value is stored as the realm.
                response.setRealm(jp.getText());
            }
            // Called for every field, including the two read above. It moves the parser only when
            // the value opened an object or array, so scalar values are left in place.
            skipUnusedStructs(jp, token);

        }
        return response;
    }
}
