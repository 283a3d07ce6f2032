/*
 * Holds string constants and a code-to-string lookup whose values come from Sensors.decode applied
 * to AesStringDecryptor.decrypt, along with a shallow merge of two JSON objects.
 */
package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * These are evaluated once when the class initializes. The first decrypt call in the process
     * also builds AesStringDecryptor's shared tables.
     */
    public final static String KEY_0 = Sensors.decode(AesStringDecryptor.decrypt(""));
    public final static String KEY_1 = Sensors.decode(AesStringDecryptor.decrypt(""));
    public final static String KEY_2 = Sensors.decode(AesStringDecryptor.decrypt(""));
    public final static String KEY_3 = Sensors.decode(AesStringDecryptor.decrypt(""));
    public final static String KEY_4 = Sensors.decode(AesStringDecryptor.decrypt(""));
    public final static String KEY_5 = Sensors.decode(AesStringDecryptor.decrypt(""));
    public final static String KEY_6 = Sensors.decode(AesStringDecryptor.decrypt(""));
    public final static String KEY_7 = Sensors.decode(AesStringDecryptor.decrypt(""));

    /**
     * Copies every key from base, then every key from overrides into a new object, so overrides
     * wins on duplicates. For example, {a:1,b:2} merged with {b:3} gives {a:1,b:3}. A null
     * argument fails at source.keys().
     */
    public static JSONObject merge(JSONObject base, JSONObject overrides) throws JSONException {
        JSONObject result = new JSONObject();

        for (JSONObject source : new JSONObject[] {base, overrides}) {
            Iterator<String> iterator = source.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    /**
     * Codes 0 to 5, 7 and 8 have their own cases, while 6 and any other value, negatives included,
     * fall to default. The string is decoded again on every call.
     */
    public static String keyForCode(int code) {
        switch(code) {
            case 0: return Sensors.decode(AesStringDecryptor.decrypt(""));
            case 1: return Sensors.decode(AesStringDecryptor.decrypt(""));
            case 2: return Sensors.decode(AesStringDecryptor.decrypt(""));
            case 3: return Sensors.decode(AesStringDecryptor.decrypt(""));
            case 4: return Sensors.decode(AesStringDecryptor.decrypt(""));
            case 5: return Sensors.decode(AesStringDecryptor.decrypt(""));
            case 7: return Sensors.decode(AesStringDecryptor.decrypt(""));
            case 8: return Sensors.decode(AesStringDecryptor.decrypt(""));
            default: return Sensors.decode(AesStringDecryptor.decrypt(""));
        }
    }
}
