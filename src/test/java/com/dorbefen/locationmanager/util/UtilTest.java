package com.dorbefen.locationmanager.util;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void mergeKeepsBothObjectsKeysAndTheSecondWins() throws Exception {
        // Merging keeps the keys of both objects: a from the first, c from the second, and b takes
        // the second's 2.
        JSONObject merged = JsonUtils.merge(new JSONObject("{\"a\": 1, \"b\": 1}"), new JSONObject("{\"b\": 2, \"c\": 3}"));
        assertEquals(3, merged.length());
        assertEquals(1, merged.getInt("a"));
        assertEquals(2, merged.getInt("b"));
        assertEquals(3, merged.getInt("c"));
    }

    @Test
    public void templateTokensAreReplacedAndFaultsThrow() throws Exception {
        HashMap<String, String> values = new HashMap<>();
        values.put("name", "Ada");
        // Only <%=name%> tokens are replaced. A lone "<" in plain text is kept as is.
        assertEquals("Hi Ada, 1 < 2", new AesStringDecryptor("Hi <%=name%>, 1 < 2").render(values));
        try {
            // A token naming a key absent from values throws IllegalArgumentException. A token
            // lacking its closing %> throws IllegalStateException.
            new AesStringDecryptor("<%=missing%>").render(values);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            new AesStringDecryptor("<%=name").render(values);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
