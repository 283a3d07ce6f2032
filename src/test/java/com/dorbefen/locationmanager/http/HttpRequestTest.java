package com.dorbefen.locationmanager.http;

import static org.junit.Assert.*;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorbefen.locationmanager.Host;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Holds every HttpResponse posted on the default bus while this test is registered.
     */
    private final List<HttpResponse> posted = new ArrayList<>();

    @Subscribe public void on(HttpResponse response) { posted.add(response); }

    private static Response<JSONObject> parse(int status, String body) {
        // Only parseNetworkResponse is called, so nothing is sent to this URL.
        HttpRequest request = new HttpRequest(Request.Method.POST, "http://localhost/locations", "{}", null, null);
        return request.parseNetworkResponse(new NetworkResponse(status, body.getBytes(), false, 0, new ArrayList<Header>()));
    }

    @Test
    public void responsesAreParsedAndPosted() throws Exception {
        // Registered only around this parse, so posted holds just its response.
        EventBus.getDefault().register(this);
        Response<JSONObject> ok = parse(200, "{\"saved\": 3}");
        EventBus.getDefault().unregister(this);
        assertTrue(ok.isSuccess());
        assertEquals(3, ok.result.getInt("saved"));
        assertEquals(200, posted.get(0).status);
        assertEquals("{\"saved\": 3}", posted.get(0).responseText);
    }

    @Test
    public void unauthorizedAndNonJsonBodiesCountAsSuccessAndServerErrorsDoNot() {
        // Both 401 and a non-JSON body with 201 count as success, and the non-JSON body yields an
        // empty JSONObject (length 0). A 500 is a failure.
        assertTrue(parse(401, "{}").isSuccess());
        Response<JSONObject> text = parse(201, "saved");
        assertTrue(text.isSuccess());
        assertEquals(0, text.result.length());
        assertFalse(parse(500, "failure").isSuccess());

        // HttpResponse has its own rule: 204 with a null body is success, but 202 with an empty
        // body is not.
        assertTrue(new HttpResponse(204, null).isSuccess());
        assertFalse(new HttpResponse(202, "").isSuccess());
    }

    @Test
    public void headersComeFromTheSettings() throws Exception {
        // Host.context() resets the singletons first, so getHeaders sees only this configuration's
        // headers.
        Settings.setConfig(Host.context(), new JSONObject("{\"headers\": {\"Authorization\": \"Bearer abc\"}}"));
        assertEquals(Collections.singletonMap("Authorization", "Bearer abc"), HttpService.getHeaders());
    }
}
