/*
 * Turns the JSON body returned for an expert update into an UpdateExpertResponse wrapping one
 * ExpertProfile. parse walks the root object with a streaming Jackson parser, copying each known
 * field into the profile through its setter and handing any other value to skipUnusedStructs from
 * SimpleJsonHandler. Some fields are adjusted on the way: JSON nulls for the headline,
 * conversation count and rating become empty or zero values, the rating is rounded to two decimals
 * and the SIP address gains a scheme prefix. BaseRequest passes the raw response bytes in and
 * persists the returned object.
 */
package com.evletra.expert.sync.model.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.sync.model.response.UpdateExpertResponse;

import java.io.IOException;

public class UpdateExpertHandler extends SimpleJsonHandler<UpdateExpertResponse> {
    private static final String INVALID_DATA_ERROR_MESSAGE = "Data should not be empty in response to UpdateExpert!";

    @Override
    public UpdateExpertResponse parse(byte[] data) throws IOException {
        // An empty body has no end token for the loop below, so it is rejected before parsing.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(INVALID_DATA_ERROR_MESSAGE);
        }
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(data);
        // Skip the opening token of the root object
        jp.nextToken();
        ExpertProfile ep = new ExpertProfile();
        JsonToken jsonToken;
        // Each pass starts on a field name, and the second nextToken below moves onto its value,
        // so every branch must leave the parser on the last token of that value for the next pass
        // to reach the next name.
        while ((jsonToken = jp.nextToken()) != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jsonToken = jp.nextToken();
            if ("id".equals(fieldname)) {
                ep.setId(jp.getText());
            } else if ("headline".equals(fieldname)) {
               // For a JSON null, getText returns the text null, so a null headline is stored as
               // an empty string; a string value spelled null is treated the same way.
               if (jp.getText().equals("null")) {
                   ep.setHeadline("");
               } else {
                   ep.setHeadline(jp.getText());
               }
            } else if ("image".equals(fieldname)) {
                // A null image leaves the image URL unset; otherwise the inner loop reads the
                // image object up to its closing brace, keeping only its url, which leaves the
                // outer loop ready for the next field.
                if (jsonToken != JsonToken.VALUE_NULL) {
                    while ((jsonToken = jp.nextToken()) != JsonToken.END_OBJECT) {
                        fieldname = jp.getCurrentName();
                        jp.nextToken();
                        if ("url".equals(fieldname)) {
                            ep.setImageUrl(jp.getText());
                        }
                    }
                }
            } else if ("displayName".equals(fieldname)) {
                ep.setDisplayName(jp.getText());
            } else if ("webToken".equals(fieldname)) {
                ep.setLinphoneToken(jp.getText());
            } else if ("availabilityStatus".equals(fieldname)) {
                ep.setAvailability(jp.getText());
            } else if ("numConversations".equals(fieldname)) {
                String nrOfCalles = jp.getText();
                // A null count is stored as 0.
                if (nrOfCalles.equals("null")) {
                    ep.setNrOfCalls(Integer.parseInt("0"));
                } else {
                    ep.setNrOfCalls(Integer.parseInt(nrOfCalles));
                }
            } else if ("ratingScore".equals(fieldname)) {
                String ratings = jp.getText();
                if (ratings.equals("null")) {
                    ep.setAvgRating(Float.parseFloat("0.0"));
                } else {
                    float rating = Float.parseFloat(ratings);
                    // Rounds to two decimals: 4.256 becomes 425.6, rounds to 426, and divides back
                    // to 4.26.
                    rating = Math.round(rating * 100) / 100f;
                    ep.setAvgRating(rating);
                }
            } else if ("quietModeFor".equals(fieldname)) {
                // These four mode fields are parsed as numbers; a JSON null or other non-numeric
                // text makes parseLong throw, and the exception leaves parse.
                ep.setQuietModeFor(Long.parseLong(jp.getText()));
            } else if ("quietModeExpires".equals(fieldname)) {
                ep.setQuietModeExpires(Long.parseLong(jp.getText()));
            } else if ("availableModeFor".equals(fieldname)) {
                ep.setAvailableModeFor(Long.parseLong(jp.getText()));
            } else if ("availableModeExpires".equals(fieldname)) {
                ep.setAvailableModeExpires(Long.parseLong(jp.getText()));
            } else if ("videoResolution".equals(fieldname)) {
                ep.setVideoResolution(jp.getText());
            } else if ("sipAddress".equals(fieldname)) {
                // The scheme is added here, so a value of 1001 is stored as sip:1001.
                ep.setSipAddress("sip:" + jp.getText());
            } else if ("presenceStatus".equals(fieldname)) {
                ep.setPresenceStatus(jp.getText());
            } else {
                // Skip the contents of this field
                skipUnusedStructs(jp, jsonToken);
            }
        }

        return new UpdateExpertResponse(ep);
    }
}
