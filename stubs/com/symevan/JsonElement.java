// Stand-in for gson's JsonElement: one JSON value, held as its org.json form (JSONObject, JSONArray,
// String, Number, Boolean, or null / JSONObject.NULL for JSON null).
package com.symevan;

import org.json.JSONObject;

/**
 * Holds an org.json value instead of gson's separate JsonObject, JsonArray, JsonPrimitive and
 * JsonNull classes.
 */
public class JsonElement {
    public final Object value;

    public JsonElement(Object value) {
        this.value = value;
    }

    public boolean isJsonNull() {
        return value == null || JSONObject.NULL.equals(value);
    }
}
