package com.sybemex.bsalerts.bsalerts;

import org.json.JSONObject;

public class JsonConversion {

    /**
     * JSON text of the object. org.json writes "/" as "\/", which is undone here; both read back
     * the same.
     */
    public static String jsonObjectToString(JSONObject json) {
        return json.toString().replace("\\/", "/");
    }
}
