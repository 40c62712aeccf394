// Stand-in for gson's JsonDeserializer: turns a JSON tree into a Java value.
package com.symevan;

import java.lang.reflect.Type;

public interface JsonDeserializer {
    /**
     * The context is a Gson here, not gson's JsonDeserializationContext.
     */
    Object deserialize(JsonElement json, Type typeOfT, Gson context);
}
