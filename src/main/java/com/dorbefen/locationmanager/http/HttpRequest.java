/*
 * A Volley JSON request that uses a retry policy built from the configured HTTP timeout, posts
 * every raw reply on the default EventBus as an HttpResponse, and turns the body into a
 * JSONObject. Replies that HttpResponse counts as successful, and any 401, reach the success
 * listener. Their body is parsed, or an empty object is used when the body is empty or not valid
 * JSON. Every other status becomes a VolleyError. Headers are rebuilt from settings by
 * HttpService.getHeaders each time Volley asks for them.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom HttpRequest for Volley 
 */
public class HttpRequest extends JsonRequest<JSONObject> {
    private static final String TAG = HttpResponse.decipherText(HttpResponse.decipherTextAlt(""));

    public HttpRequest(int method, String url, String jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        int timeout          = Settings.getHttpTimeout();
        // One retry after the first attempt, so a request is tried at most twice before the error
        // listener runs.
        int maxNumRetries    = 1;
        int backoffMultiplier = 1;	// <-- no exponential back-off.

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, maxNumRetries, backoffMultiplier);
        this.setRetryPolicy(retryPolicy);

        // The URL tag is only a default; HttpService replaces it with the service itself after
        // construction.
        setTag(url);
    }
    @Override
    protected Response<JSONObject> parseNetworkResponse (NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")) + response.statusCode));
        // A missing body becomes an empty string, so the HttpResponse and the checks below always
        // see non-null text.
        String responseText = (response.data != null) ? new String(response.data) : "";
        HttpResponse httpResponse = new HttpResponse(response.statusCode, responseText);

        // We always fire HttpResponse event.  Need the HTTP status code.
        EventBus.getDefault().post(httpResponse);

        // A 401 is treated like a successful response.
        if ((httpResponse.isSuccess()) || (response.statusCode == 401)) {
            // Starts as an empty object so the success listener never gets null, even for an empty
            // body or a parse failure, which is only logged.
            JSONObject result = new JSONObject();
            if (httpResponse.responseText != null && httpResponse.responseText.length() > 0) {
                try {
                    result = new JSONObject(httpResponse.responseText);
                } catch (JSONException e) {
                    TSLog.logger.debug(TSLog.info(HttpResponse.decipherText(HttpResponse.decipherTextAlt(""))));
                }
            }
            // Cache metadata comes from the response headers, as in Volley's stock JSON requests.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            if (httpResponse.responseText != null) {
                // The body is logged, and the error raised below carries the numeric status code
                // so the error listener can report it.
                TSLog.logger.warn(TSLog.warn(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")) + response.statusCode));
            } else {
                return Response.error(new VolleyError(HttpResponse.decipherText(HttpResponse.decipherTextAlt(""))));
            }
        }
    }

    @Override
    public Map<String,String> getHeaders() {
        // Delegates so that single and batch uploads send the same header set.
        return HttpService.getHeaders();
    }
}
