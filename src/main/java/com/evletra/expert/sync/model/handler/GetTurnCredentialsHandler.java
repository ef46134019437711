/*
 * Parses a body holding a username and a password joined by a colon into a
 * GetTurnCredentialsResponse.
 */
package com.evletra.expert.sync.model.handler;

import com.evletra.expert.sync.model.response.GetTurnCredentialsResponse;

import java.io.IOException;

public class GetTurnCredentialsHandler extends SimpleJsonHandler<GetTurnCredentialsResponse> {

    private static final String INVALID_DATA_ERROR_MESSAGE = "Data should not be empty in response to GetProperties!";

    @Override
    public GetTurnCredentialsResponse parse(byte[] data) throws IOException, IllegalArgumentException {
        String body;
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(INVALID_DATA_ERROR_MESSAGE);
        }
        // Decoded with the platform default charset.
        body = new String(data);
        GetTurnCredentialsResponse response = new GetTurnCredentialsResponse();
        if (body != null) {
            // Quotes are stripped first, so a body of "a:b" gives username a and password b. A
            // body with no colon, or with more than one, splits into a count other than two and
            // leaves both fields unset.
            String[] credentials = body.replaceAll("\"", "").split(":");
            if (credentials.length == 2) {
                response.setUsername(credentials[0]);
                response.setPassword(credentials[1]);
            }
        }

        return response;
    }
}
