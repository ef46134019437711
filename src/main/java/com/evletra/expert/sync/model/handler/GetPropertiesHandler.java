/*
 * Reads the WEBRTC_CONFIG string from a JSON object body into a GetPropertiesResponse and ignores
 * the other fields.
 */
package com.evletra.expert.sync.model.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evletra.expert.sync.model.response.GetPropertiesResponse;

import java.io.IOException;

public class GetPropertiesHandler extends SimpleJsonHandler<GetPropertiesResponse> {
    private static final String INVALID_DATA_ERROR_MESSAGE = "Data should not be empty in response to GetProperties!";

    @Override
    public GetPropertiesResponse parse(byte[] data) throws IOException, IllegalArgumentException {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(INVALID_DATA_ERROR_MESSAGE);
        }

        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(data);

        GetPropertiesResponse response = new GetPropertiesResponse();
        jp.nextToken(); // will return JsonToken.START_OBJECT
        // The loop visits every token, not field and value pairs. getCurrentName returns the field
        // name both on the FIELD_NAME token and on its value token. So setWebRTCConfig is called
        // first with the name, then with the value, and the value is what stays. This relies on
        // the value being a scalar.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if ("WEBRTC_CONFIG".equals(fieldName)) {
                response.setWebRTCConfig(jp.getText());
            }
        }

        return response;
    }
}
