package com.dorbefen.locationmanager.data;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {
    @Test
    public void storedJsonIsParsedAndOtherTextLeavesNone() throws Exception {
        // getJson parses the text: an object comes back as JSONObject, an array as JSONArray, and
        // text that is neither as null.
        LocationModel object = new LocationModel(null, 1, "uuid-1", "2026-12-12T00:00:00.000Z", "{\"uuid\": \"uuid-1\"}");
        assertEquals("uuid-1", ((JSONObject) object.getJson()).getString("uuid"));
        assertEquals(2, ((JSONArray) new LocationModel(null, 2, "uuid-2", "", "[1, 2]").getJson()).length());
        assertNull(new LocationModel(null, 3, "uuid-3", "", "latitude=1").getJson());
    }
}
