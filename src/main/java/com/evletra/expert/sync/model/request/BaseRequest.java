/*
 * Base for the app's Volley requests: it carries the listener, optional parameters and a
 * SimpleJsonHandler that turns response bytes into the typed result. Volley calls
 * parseNetworkResponse on its worker thread, where the body is parsed and, when the result is
 * Persistable, stored before anything is delivered; deliverResponse then hands that object to the
 * listener. An optional profile id chooses which persist overload runs. Subclasses supply the URL,
 * method, headers and body encoding, and may use bearerHeaders for token-authenticated calls.
 */
package com.evletra.expert.sync.model.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evletra.expert.sync.model.Persistable;
import com.evletra.expert.sync.model.handler.SimpleJsonHandler;
import com.evletra.expert.utils.Logger;
import com.evletra.expert.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseRequest<T> extends Request<T> {

    public static final Logger LOGGER = Logger.getInstance(BaseRequest.class);

    private Response.Listener mListener;
    private SimpleJsonHandler<T> mJsonHandler;
    /**
     * Stays null unless a profile-id constructor is used; parseNetworkResponse checks it to pick
     * persist(profileId) over persist().
     */
    private String mProfileId = null;

    /**
     * Parameters that subclasses encode into the request, as form fields or as a JSON body; null
     * for requests built without them.
     */
    protected Map<String, String> mPostParams;

    public BaseRequest(int method, String url, SimpleJsonHandler<T> jsonHandler, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        this(method, url, jsonHandler, listener, errorListener, null);
    }

    public BaseRequest(int method, String url, SimpleJsonHandler<T> jsonHandler, Response.Listener<T> listener,
            Response.ErrorListener errorListener, Map<String, String> postParams) {
        super(method, url, errorListener);

        mListener = listener;
        mPostParams = postParams;
        mJsonHandler = jsonHandler;
        // A first timeout of 2500 ms, up to two retries, and a backoff multiplier of 2 that adds
        // twice the current timeout per retry, giving 2500, 7500 and 22500 ms over three attempts.
        setRetryPolicy(new DefaultRetryPolicy(2500, 2, 2));
    }

    public BaseRequest(int method, String url, String profileId, SimpleJsonHandler<T> jsonHandler,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, profileId, jsonHandler, listener, errorListener, null);
    }

    public BaseRequest(int method, String url, String profileId, SimpleJsonHandler<T> jsonHandler,
            Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> postParams) {
        this(method, url, jsonHandler, listener, errorListener, postParams);
        // Set after delegating, so the shared constructor's setup is kept and only the profile id
        // is added.
        mProfileId = profileId;
    }

    /**
     * The headers of a call made with the user's token; the token is read each time the headers
     * are built.
     */
    protected static Map<String, String> bearerHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "bearer " + Utils.getUserToken());

        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // Unmarshall json
            T obj = mJsonHandler.parse(response.data);
            LOGGER.d("parseNetworkResponse -- mProfileId: " + mProfileId);

            // generic persist logic
            if (obj instanceof Persistable) {
                if (mProfileId != null) {
                    LOGGER.d("persist with profile id");
                    ((Persistable) obj).persist(mProfileId);
                } else {
                    LOGGER.d("persist with no profile id");
                    ((Persistable) obj).persist();
                }
            }
            result = Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            LOGGER.e("Exception: " + e);
            result = Response.error(new ParseError(e));
        } catch (IOException e) {
            LOGGER.e("Exception: " + e);
            result = Response.error(new ParseError(e));
        } catch (Throwable e) {
            LOGGER.e("Exception: " + e);
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        // A request built with a null listener still parses and persists, but delivers nothing.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // The body is decoded with the platform's default charset and logged; the JSON parse only
        // inspects it, its failures are logged, and the error passed in is returned in every case.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            String networkError = new String(volleyError.networkResponse.data);
            LOGGER.d(networkError);
            try {
                JSONObject obj = new JSONObject(networkError);
                if (obj.has("error")) {
                    if (obj.getString("error").equals("invalid_token")) {
                    }
                }
            } catch (Exception e) {
                LOGGER.e("Bad request error. Exception: " + e);
            }
        }

        return volleyError;
    }

}
