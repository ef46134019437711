/*
 * Builds a GetUserResponse from a single JSON user object. Each field name is read and the parser
 * advances to its value. Known fields are converted into typed values and the nested structures of
 * unknown fields are skipped.
 */
package com.evletra.expert.sync.model.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evletra.expert.sync.model.response.GetUserResponse;

import java.io.IOException;

public class GetUserHandler extends SimpleJsonHandler<GetUserResponse> {
    private static final String INVALID_DATA_ERROR_MESSAGE = "Data should not be empty in response to GetUser!";

    @Override
    public GetUserResponse parse(byte[] data) throws IOException, IllegalArgumentException {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(INVALID_DATA_ERROR_MESSAGE);
        }


        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(data);

        GetUserResponse response = new GetUserResponse();
        JsonToken token;

        jp.nextToken(); // will return JsonToken.START_OBJECT
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            token = jp.nextToken();
            if ("sipAddress".equals(fieldName)) {
                // The value must contain an @. For user@host the address is user and the domain is
                // host; text after a second @ is dropped.
                String[] contactData = jp.getText().split("@");
                response.setSipAddress(contactData[0]);
                response.setSipDomain(contactData[1]);
            } else if ("id".equals(fieldName)) {
                // id and timeZoneOffset must hold numeric text, or the parse calls throw
                // NumberFormatException.
                response.setId(Long.parseLong(jp.getText()));
            } else if ("sipPW".equals(fieldName)) {
                response.setSipPassword(jp.getText());
            } else if ("displayName".equals(fieldName)) {
                response.setDisplayName(jp.getText());
            } else if ("email".equals(fieldName)) {
                response.setEmailAddress(jp.getText());
            } else if ("timeZoneOffset".equals(fieldName)) {
                response.setTimeZoneOffset(Integer.parseInt((jp.getText())));
            } else if ("detectTimeZoneChange".equals(fieldName)) {
                // parseBoolean gives true only for the text true, in any letter case, so null or
                // any other value gives false.
                response.setDetectTimeZoneChange(Boolean.parseBoolean(jp.getText()));
            } else {
                skipUnusedStructs(jp, token);
            }
        }

        return response;
    }
}
