/*
 * Adapts Volley's HttpStack to OkHttp. performRequest copies the Volley request's timeout, URL,
 * headers, method and body into an OkHttp request, then runs it synchronously on the calling
 * Volley thread. It then rebuilds the status line, the entity around the body stream, and each
 * reply header. A single OkHttpClient is kept and cloned for every call. Only GET, POST, PUT and
 * DELETE are mapped; other methods, and protocols outside the four handled, throw
 * IllegalStateException.
 */
package com.evletra.expert.utils.cache;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley HttpStack that sends each request with OkHttp and hands the reply back in the
 * org.apache.http form Volley's HttpStack expects.
 */
public class OkHttpStack implements HttpStack {

    private final OkHttpClient mClient;

    public OkHttpStack() {
        mClient = new OkHttpClient();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // A copy per request, so each one gets its own timeout; the copies share the connection
        // pool.
        OkHttpClient client = mClient.clone();
        int timeoutMs = request.getTimeoutMs();
        // Volley's single timeout is applied to connect, read and write separately, so each phase
        // gets the full value.
        client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(request.getUrl());

        // Request headers are added first, then additionalHeaders. addHeader appends rather than
        // replaces, so a name present in both maps is sent twice.
        Map<String, String> headers = request.getHeaders();
        for (String name : headers.keySet()) {
            builder.addHeader(name, headers.get(name));
        }
        for (String name : additionalHeaders.keySet()) {
            builder.addHeader(name, additionalHeaders.get(name));
        }

        setMethodForRequest(builder, request);

        Call call = client.newCall(builder.build());
        // Blocks until the reply headers arrive. A network failure or timeout surfaces as
        // IOException to Volley, which decides whether to retry.
        Response okResponse = call.execute();

        StatusLine statusLine = new BasicStatusLine(toProtocolVersion(okResponse.protocol()), okResponse.code(),
                okResponse.message());
        BasicHttpResponse response = new BasicHttpResponse(statusLine);
        // The entity wraps the live body stream without reading it, so Volley consumes the bytes
        // when it parses the response.
        response.setEntity(entityFromResponse(okResponse));

        Headers responseHeaders = okResponse.headers();
        // An indexed walk keeps repeated header names, such as several Set-Cookie lines, as
        // separate headers.
        for (int i = 0; i < responseHeaders.size(); i++) {
            response.addHeader(new BasicHeader(responseHeaders.name(i), responseHeaders.value(i)));
        }

        return response;
    }

    private static HttpEntity entityFromResponse(Response okResponse) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = okResponse.body();

        entity.setContent(body.byteStream());
        // -1 when the length is not known (chunked reply)
        entity.setContentLength(body.contentLength());
        // Null when the reply carries no Content-Encoding header.
        entity.setContentEncoding(okResponse.header("Content-Encoding"));
        // When the server sent no Content-Type, the entity is left without a type.
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        return entity;
    }

    private static void setMethodForRequest(com.squareup.okhttp.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        // Any other Volley method constant, such as HEAD or PATCH, reaches default and throws
        // before a call is made.
        switch (request.getMethod()) {
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            default:
                throw new IllegalStateException("Unknown method type: " + request.getMethod());
        }
    }

    /**
     * OkHttp needs a body for POST and PUT; a request without one sends an empty body.
     */
    private static RequestBody createRequestBody(Request<?> request) throws AuthFailureError {
        // getBody may throw AuthFailureError, which passes up through performRequest.
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        // The media type comes from Volley's body content type, for example its default
        // "application/x-www-form-urlencoded; charset=UTF-8".
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    private static ProtocolVersion toProtocolVersion(Protocol protocol) {
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_1_1:
                return new ProtocolVersion("HTTP", 1, 1);
            case SPDY_3:
                // SPDY is reported in the status line as protocol "SPDY", version 3.1.
                return new ProtocolVersion("SPDY", 3, 1);
            case HTTP_2:
                return new ProtocolVersion("HTTP", 2, 0);
            default:
                throw new IllegalStateException("Unknown protocol: " + protocol);
        }
    }
}
