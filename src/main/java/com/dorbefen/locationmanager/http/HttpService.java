/*
 * Uploads stored locations to the configured URL through one shared Volley queue whose connections
 * do not follow redirects. flush sends either one record per request or a locked batch per
 * request. Each success destroys the sent records, adds them to syncedRecords and schedules the
 * next request, so the loop runs until the DAO has nothing left; finish then hands all synced JSON
 * to the callback and clears isBusy. On failure onRequestError clears isBusy and notifies the
 * callback, then the sent records are unlocked. Config-change events start a flush when auto sync
 * is on and the network is up.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.JsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse.decipherText(HttpResponse.decipherTextAlt(""));

    private static HttpService mInstance = null;
    private Context context;
    private RequestQueue queue;
    /**
     * Records uploaded so far in the current flush, across every request in the loop; emptied by
     * finish or by an error.
     */
    private List<LocationModel> syncedRecords = new ArrayList<LocationModel>();
    /**
     * Guards against overlapping flushes; set in flush, cleared only by finish or onRequestError.
     */
    private Boolean isBusy = false;
    /**
     * One-shot listener for the current flush, set to null after it receives success or error.
     */
    private TSCallback callback;

    /**
     * The first caller's application context is kept; contexts passed on later calls are ignored.
     */
    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = getInstanceSynchronized(context.getApplicationContext());
        }
        return mInstance;
    }
    /**
     * The synchronized re-check ensures that two threads racing past the null test still share one
     * instance.
     */
    private synchronized static HttpService getInstanceSynchronized(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }
    /**
     * Copies the configured header object into a fresh map on each call. getString turns
     * non-string values into text. A JSONException stops the loop, so only the headers read before
     * it are returned.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        JSONObject config = Settings.getHeaders();
        @SuppressWarnings("unchecked")
        Iterator<String> iterator = config.keys();

        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    headers.put(key, config.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    private HttpService(Context context) {
        this.context = context;
        // With redirects off, a 3xx reply is not followed; it reaches HttpRequest's status check
        // like any other reply.
        queue = Volley.newRequestQueue(this.context, new HurlStack() {
            /**
             * Disable followRedirect behaviour of HttpUrlConnection.
             */
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection con = super.createConnection(url);
                con.setInstanceFollowRedirects(false);
                return con;
            }
        });

        // Registration is needed for onConfigChange to receive events; the isRegistered check
        // avoids a double-register error.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC mode runs this on a background thread; flush is synchronized, so it cannot start a
     * sync while another thread is starting one.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Only a change to one specific setting triggers this, and only when a URL is set, auto
        // sync is enabled and a network is connected.
        if (Settings.changed(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")))) {
            if (!Settings.getUrl().isEmpty() && Settings.getAutoSync() && isNetworkAvailable()) {
                flush();
            }
        }
    }


    /**
     * The callback is stored before the busy check, so a call made during a running sync replaces
     * the old callback and receives that sync's result.
     */
    public void flush(TSCallback callback) {
        this.callback = callback;
        flush();
    }

    /**
     * The lock covers only the start of a sync; the later steps run from Volley's response
     * callbacks.
     */
    public synchronized void flush() {
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.decipherText(HttpResponse.decipherTextAlt(""))));
            return;
        }

        TSLog.logger.debug(TSLog.header(HttpResponse.decipherText(HttpResponse.decipherTextAlt(""))));
        isBusy = true;

        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    /**
     * Submit each location individually via un-queued request
     */
    private void schedulePost() {
        // Takes one record at a time; onRequestComplete calls back into schedulePost after each
        // success, so records go out in sequence.
        LocationModel locationModel = BackgroundGeolocation.getLocationDAO(context).first();
        if (locationModel != null) {
            queue.add(createRequest(locationModel));
        } else {
            finish();
        }
    }

    /**
     * Sends HTTP in batch, recursively marks all pending locations as :locked, then submits all in a single JSONArray
     */
    private void scheduleBatchPost() {
        // Fetches at most getMaxBatchSize records through the locking query; on failure
        // onRequestComplete unlocks them again.
        List<LocationModel> locations = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        // An empty result ends the loop, which is how every successful sync reaches finish.
        if (locations.size() > 0) {
            queue.add(createBatchRequest(locations));
        } else {
            finish();
        }
    }

    /**
     * Creates a Volley request for posting 1 location
     */
    private JsonRequest createRequest(final LocationModel locationModel) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")) + locationModel.getUUID()));

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Success removes this record locally and moves on to the next one.
                onRequestComplete(true, locationModel);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is reported first, clearing isBusy and notifying the callback, before
                // the record is unlocked.
                onRequestError(error);
                onRequestComplete(false, locationModel);
            }
        };

        JSONObject json;
        try {
            Object payload      = locationModel.getJson();              // <-- Location as json
            String rootProperty = Settings.getHttpRootProperty();       // <-- httpRootProperty
            JSONObject params   = Settings.getParams();

            // Omitted root -> send location properties as request params
            if (rootProperty.equalsIgnoreCase(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")))) {
                // Params can be merged only into an object payload; for any other JSON type they
                // are dropped with a warning.
                if (payload instanceof JSONObject) {
                    if (params != null) {
                        payload = JsonUtils.merge((JSONObject) payload, params);
                    }
                } else {
                    if (params != null) {
                        // params can't be merged into a payload that is not a JSONObject
                        TSLog.logger.warn(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")));
                    }
                }
            }
            // There is a root property -> Send location as wrapped into root param
            else {
                // Wraps the location under the root key, e.g. root "location" gives {"location":
                // {...}}, which JsonUtils.merge then combines with params when there are any.
                json = new JSONObject();
                json.put(rootProperty, payload);

                if (params != null) {
                    payload = JsonUtils.merge(json, params);
                } else {
                    payload = json;
                }
            }
            // Method, URL and body are all read from settings now, so a settings change affects
            // only requests built later.
            HttpRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), payload.toString(), responseListener, errorListener );

            // tag our request with this service
            request.setTag(this);
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Creates a Volley request for posting batch
     */
    private HttpRequest createBatchRequest(final List<LocationModel> locations) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decipherText(HttpResponse.decipherTextAlt(""))));

        final JSONArray jsonLocations   = new JSONArray();
        // The array keeps the DAO's order; every record in the batch succeeds or fails as one
        // unit.
        for (LocationModel locationModel : locations) {
            jsonLocations.put(locationModel.getJson());
        }
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, locations);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, locations);
            }
        };

        JSONObject json;
        try {
            Object payload      = jsonLocations;                     // <-- Array of location json
            JSONObject params   = Settings.getParams();
            String rootProperty = Settings.getHttpRootProperty();    // <-- httpRootProperty

            // Omitted root -> send location properties as request params
            if (rootProperty.equalsIgnoreCase(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")))) {
                // A bare array has no object to put params into, so in this mode params are not
                // sent and only a warning is logged.
                if (params != null) {
                    // We're sending multiple locations at once.  params require root property
                    TSLog.logger.warn(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")));
                }
            }
            // There is a root -> Send location as wrapped into root param
            else {
                json = new JSONObject();
                json.put(rootProperty, jsonLocations);

                if (params != null) {
                    // Example: root "locations" and params {"k":1} start from {"locations":[...]},
                    // which is then merged with the params.
                    payload = JsonUtils.merge(json, params);
                } else {
                    payload = json;
                }
            }

            HttpRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), payload.toString(), responseListener, errorListener );

            // tag our request with this service
            request.setTag(this);

            return request;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Final sync step.  Make callback if we have one.
     */
    private void finish() {
        // The JSON is gathered before syncedRecords is cleared below, so the callback gets every
        // record uploaded in this flush.
        JSONArray locations = new JSONArray();
        for (LocationModel model : syncedRecords) {
            locations.put(model.json);
        }
        // isBusy is cleared before the callback runs, so the callback can start a new flush.
        isBusy = false;
        syncedRecords.clear();
        if (callback != null) {
            callback.success(locations);
            callback = null;
        }
    }

    public boolean isBusy() { return isBusy; }
    /**
     * Test Network connectivity
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, or when the active network is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Destroy or unlock a list of models
    private void onRequestComplete(Boolean success, List<LocationModel> models) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            for (LocationModel model : models) {
                // The records are added to the result before being deleted from the DAO.
                syncedRecords.add(model);
            }
            locationDAO.destroyAll(models);
            // Step to next request
            scheduleBatchPost();
        } else {
            // Unlocking lets a later flush pick these records up again; finish is not called here
            // because onRequestError has already cleared isBusy.
            locationDAO.unlock(models);
        }
    }

    // Destroy or unlock a single model
    private void onRequestComplete(Boolean success, LocationModel model) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            syncedRecords.add(model);
            // Deleted only after the server accepted it, so a failed upload leaves the record
            // stored for a later flush.
            locationDAO.destroy(model);
            // Step to next request
            schedulePost();
        } else {
            locationDAO.unlock(model);
        }
    }

    private void onRequestError(VolleyError error) {
        isBusy              = false;
        syncedRecords.clear();
        // The status stays 0 when Volley got no HTTP reply at all, e.g. a timeout or no
        // connection.
        int statusCode      = 0;
        String message      = error.getMessage();
        String responseText = message;
        byte[] data = null;

        // Retrieve HTTP status code from NetworkResponse
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }
        // The server body, when present, replaces Volley's message as the response text.
        if (data != null) {
            responseText = new String(data);
        }
        HttpResponse response = new HttpResponse(statusCode, responseText);

        // Without a Volley message the body is used, cut to 500 characters; an 800-character body
        // yields its first 500.
        if (message == null) {
            message = response.responseText;
            if (message.length() > 500) {
                message = message.substring(0, 500);
            }
        }

        // Listeners see failures through the same HttpResponse event type that HttpRequest posts
        // for replies.
        EventBus.getDefault().post(response);
        if (callback != null) {
            callback.error(message);
            callback = null;
        }
        TSLog.logger.debug(TSLog.warn(HttpResponse.decipherText(HttpResponse.decipherTextAlt("")) + statusCode + HttpResponse.decipherText(HttpResponse.decipherTextAlt("")) + message));
    }

    /**
     * Only stops config-change handling; the singleton and its queue remain.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
