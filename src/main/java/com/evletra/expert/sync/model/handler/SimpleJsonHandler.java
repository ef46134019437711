/*
 * Base for handlers that turn a raw response body into a typed result through parse. It offers a
 * helper that lets a subclass's field loop step over nested values it does not read.
 */
package com.evletra.expert.sync.model.handler;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evletra.expert.utils.Logger;

import java.io.IOException;

public abstract class SimpleJsonHandler<T> {
    protected Logger LOGGER = Logger.getInstance(SimpleJsonHandler.class);

    public abstract T parse(byte[] data) throws IOException;

    // Advances the parser past a nested object or array whose start token was just read
    protected void skipUnusedStructs(JsonParser jp, JsonToken innerToken) throws IOException {
        if (innerToken != null && innerToken.isStructStart()) {
            // Counts open structures. For {"a":[1]} the depth is 1 at the start, 2 on the array,
            // back to 1 at its end and 0 at the closing brace. This leaves the parser on that end
            // token, ready for the caller's next nextToken.
            int deepLevel = 0;
            deepLevel++;
            while (deepLevel != 0) {
                JsonToken token = jp.nextToken();
                if (token.isStructStart()) {
                    deepLevel++;
                } else if (token.isStructEnd()) {
                    deepLevel--;
                }
            }
        }
    }
}
