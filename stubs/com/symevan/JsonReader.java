// Stand-in for gson's JsonReader: the character source a JSON document is read from.
package com.symevan;

import java.io.Reader;

public class JsonReader {
    final Reader in;

    public JsonReader(Reader in) {
        this.in = in;
    }
}
