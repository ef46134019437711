/*
 * Turns a JSON array of expert profile objects into a GetExpertProfileResponse, with one
 * ExpertProfile per element in array order. A streaming Jackson parser reads each field name and
 * then advances to its value. Known fields are copied with format changes, such as null defaults,
 * rounding and a SIP prefix. Unknown fields go to the inherited skipUnusedStructs, so nested
 * values do not derail the field loop.
 */
package com.evletra.expert.sync.model.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.sync.model.response.GetExpertProfileResponse;
import com.evletra.expert.utils.Lists;
import com.evletra.expert.utils.Logger;

import java.io.IOException;
import java.util.List;

public class GetExpertProfilesHandler extends SimpleJsonHandler<GetExpertProfileResponse> {
    private static final String INVALID_DATA_ERROR_MESSAGE = "Data should not be empty in response to GetExpertProfiles!";
    private Logger LOGGER = Logger.getInstance(GetExpertProfilesHandler.class);

    @Override
    public GetExpertProfileResponse parse(byte[] data) throws IOException {
        // An empty body has no end token for the loops below, so it is rejected before parsing.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(INVALID_DATA_ERROR_MESSAGE);
        }
        // In case of multiple Profiles associated with one user
        // we use JSON array which elements are for separate Experts

        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(data);
        jp.nextToken(); // will return JsonToken.START_ARRAY
        List<ExpertProfile> expertProfileList = Lists.newArrayList();

        // Each pass starts on an element's START_OBJECT; an empty array ends the loop at once and
        // yields an empty list.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            ExpertProfile profile = new ExpertProfile();
            // Each pass reads a FIELD_NAME and the next call moves onto its value, so the
            // following nextToken lands on the next field name or the object's end.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                JsonToken innerToken = jp.nextToken();

                if ("id".equals(field)) {
                    profile.setId(jp.getText());
                } else if ("headline".equals(field)) {
                    // For a JSON null the parser's text is the literal null, so a null headline is
                    // stored as an empty string; the string value "null" gets the same treatment.
                    if (jp.getText().equals("null")) {
                        profile.setHeadline("");
                    } else {
                        profile.setHeadline(jp.getText());
                    }
                } else if ("image".equals(field)) {
                    // Only url is kept from the image object and its other fields are read past; a
                    // null image leaves imageUrl unset.
                    if (innerToken != JsonToken.VALUE_NULL) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String imageField = jp.getCurrentName();
                            jp.nextToken();
                            if ("url".equals(imageField)) {
                                profile.setImageUrl(jp.getText());
                            }
                        }
                    }
                } else if ("displayName".equals(field)) {
                    profile.setDisplayName(jp.getText());
                } else if ("webToken".equals(field)) {
                    profile.setLinphoneToken(jp.getText());
                } else if ("availabilityStatus".equals(field)) {
                    profile.setAvailability(jp.getText());
                } else if ("numConversations".equals(field)) {
                    String nrOfCalles = jp.getText();
                    // A null count becomes 0; otherwise the text must be an integer, or parseInt
                    // throws NumberFormatException.
                    if (nrOfCalles.equals("null")) {
                        profile.setNrOfCalls(Integer.parseInt("0"));
                    } else {
                        profile.setNrOfCalls(Integer.parseInt(nrOfCalles));
                    }
                } else if ("ratingScore".equals(field)) {
                    String ratings = jp.getText();
                    if (ratings.equals("null")) {
                        profile.setAvgRating(Float.parseFloat("0.0"));
                    } else {
                        float rating = Float.parseFloat(ratings);
                        // Rounds to two decimals: 4.567 times 100 is 456.7, Math.round gives 457,
                        // and the float cast makes 457 / 100 a float division, giving 4.57 rather
                        // than 4.
                        rating = (float) Math.round(rating * 100) / 100;
                        profile.setAvgRating(rating);
                    }
                } else if ("quietModeFor".equals(field)) {
                    // The four mode time fields must hold numeric text; anything else, including a
                    // JSON null, makes parseLong throw NumberFormatException and ends the parse.
                    profile.setQuietModeFor(Long.parseLong(jp.getText()));
                } else if ("quietModeExpires".equals(field)) {
                    profile.setQuietModeExpires(Long.parseLong(jp.getText()));
                } else if ("availableModeFor".equals(field)) {
                    profile.setAvailableModeFor(Long.parseLong(jp.getText()));
                } else if ("availableModeExpires".equals(field)) {
                    profile.setAvailableModeExpires(Long.parseLong(jp.getText()));
                } else if ("videoResolution".equals(field)) {
                    profile.setVideoResolution(jp.getText());
                } else if ("sipAddress".equals(field)) {
                    // Stored with a scheme prefix, so user@host becomes sip:user@host.
                    profile.setSipAddress("sip:" + jp.getText());
                } else if ("presenceStatus".equals(field)) {
                    profile.setPresenceStatus(jp.getText());
                } else if ("subClass".equals(field)) {
                    profile.setType(jp.getText());
                } else if ("version".equals(field)) {
                    // Read as a number through getIntValue rather than as text like the other
                    // fields.
                    profile.setVersion(jp.getIntValue());
                } else {
                    // For a nested object or array this moves to its closing token, so the field
                    // loop resumes on the next name; scalars need no skipping.
                    skipUnusedStructs(jp, innerToken);
                }
            }
            // Added once its END_OBJECT is reached, so a profile that lacks some fields is still
            // listed with those fields unset.
            expertProfileList.add(profile);
        }

        return new GetExpertProfileResponse(expertProfileList);
    }
}
