// Stand-in for gson's TypeAdapter: converts one Java type to and from a JSON stream.
package com.symevan;

import java.io.IOException;

public abstract class TypeAdapter {
    public abstract Object read(JsonReader reader) throws IOException;

    public abstract void write(JsonWriter writer, Object value) throws IOException;
}
