/*
 * Holds one bearer-token POST of the given params to the backend's approle path. It turns the HTTP
 * client's callbacks into RoleRequestListener calls, each tagged with that path. Each send builds
 * a new client, so calling send twice posts twice.
 */
package com.peldeto.ngage.network.request;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peldeto.ngage.core.LKApp;
import com.peldeto.ngage.network.callback.RoleRequestListener;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Asks the backend to give the device a role.
 */
public class RoleRequest {
    /**
     * Appended directly to settings.backendUrl with no separator, so that URL must end with '/': a
     * backendUrl of X/ posts to X/approle.
     */
    public static final String PATH = "approle";

    private final Context context;
    private final RequestParams params;
    private final String accessToken;
    private final RoleRequestListener listener;

    public RoleRequest(Context context, RequestParams params, String accessToken, RoleRequestListener listener) {
        this.context = context;
        this.params = params;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    /** Posts the request; the listener hears the answer on the calling thread's looper. */
    public void send() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Authorization", "Bearer " + accessToken);
        client.post(context, LKApp.instance.settings.backendUrl + PATH, params, new JsonHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                listener.onProgress(PATH, bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A JSON object body counts as success, and errorMsg is empty rather than null.
                listener.onResponse(PATH, response, "");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Reached when the error body is not JSON; the raw text becomes the error
                // response.
                fail(statusCode, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON error body is passed on as its text; when there is none, fail falls back
                // to the throwable's message.
                fail(statusCode, errorResponse == null ? null : errorResponse.toString(), throwable);
            }
        });
    }

    /** The error response, or what went wrong when there was none. */
    private void fail(int statusCode, String errorResponse, Throwable throwable) {
        // errorResponse falls back to the exception message, and String.valueOf turns a null
        // message into "null"; errorMsg is the throwable's toString, which is its class name plus
        // its message.
        listener.onError(PATH, statusCode, errorResponse != null ? errorResponse : String.valueOf(throwable.getMessage()),
                String.valueOf(throwable));
    }
}
