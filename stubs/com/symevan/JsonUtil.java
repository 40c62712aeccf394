// Stand-in for gson's internal helpers ($Gson$Preconditions.checkArgument, Streams.parse/write),
// using org.json for the JSON text.
package com.symevan;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;

public final class JsonUtil {
    public static void checkArgument(boolean condition) {
        if (!condition) throw new IllegalArgumentException();
    }

    // Reads the rest of the reader as one JSON value; an empty document is JSON null.
    public static JsonElement parse(JsonReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        for (int n; (n = reader.in.read(buf)) != -1; ) sb.append(buf, 0, n);
        if (sb.toString().trim().length() == 0) return new JsonElement(null);
        try {
            return new JsonElement(new JSONTokener(sb.toString()).nextValue());
        } catch (JSONException e) {
            // Malformed JSON comes out as an IOException here; gson's Streams.parse throws
            // JsonSyntaxException.
            throw new IOException(e.getMessage());
        }
    }

    public static void write(JsonElement element, JsonWriter writer) throws IOException {
        Object v = element == null ? null : element.value;
        writer.out.write(v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v));
    }
}
