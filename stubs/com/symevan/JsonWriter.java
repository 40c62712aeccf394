// Stand-in for gson's JsonWriter: the character sink a JSON document is written to.
package com.symevan;

import java.io.IOException;
import java.io.Writer;

public class JsonWriter {
    final Writer out;

    public JsonWriter(Writer out) {
        this.out = out;
    }

    /**
     * Writes a bare null with no separator, name or nesting handling, unlike gson.
     */
    public JsonWriter nullValue() throws IOException {
        out.write("null");
        return this;
    }
}
