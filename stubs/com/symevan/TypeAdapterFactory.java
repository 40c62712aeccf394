// Stand-in for gson's TypeAdapterFactory: gives an adapter for the types it handles, null for others.
package com.symevan;

public interface TypeAdapterFactory {
    TypeAdapter create(Gson gson, TypeToken type);
}
