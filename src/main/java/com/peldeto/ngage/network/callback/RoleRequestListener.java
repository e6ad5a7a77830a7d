/*
 * RoleRequest reports through these; requestId is always the request path, success goes to
 * onResponse, and any failure goes to onError.
 */
package com.peldeto.ngage.network.callback;

import org.json.JSONObject;

/**
 * Outcome of a RoleRequest.
 */
public interface RoleRequestListener {
    void onProgress(String requestId, long current, long max);

    void onResponse(String requestId, JSONObject response, String errorMsg);

    void onError(String requestId, int statusCode, String errorResponse, String errorMsg);
}
