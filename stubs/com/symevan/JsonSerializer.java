// Stand-in for gson's JsonSerializer: turns a Java value into a JSON tree.
package com.symevan;

import java.lang.reflect.Type;

public interface JsonSerializer {
    /**
     * The context is a Gson here, not gson's JsonSerializationContext.
     */
    JsonElement serialize(Object src, Type typeOfSrc, Gson context);
}
