// Stand-in for gson's Gson: the registered adapter factories, asked in order for a type's adapter.
package com.symevan;

import java.util.ArrayList;
import java.util.List;

public final class Gson {
    /**
     * Public and mutable here, unlike gson's private factory list, which is fixed when the Gson is
     * built.
     */
    public final List<TypeAdapterFactory> factories = new ArrayList<TypeAdapterFactory>();
    // Serializers and deserializers get the Gson itself as their context for nested values.
    final Gson serializationContext = this;
    /**
     * Both contexts are the Gson itself here; gson uses separate serialization and deserialization
     * context objects.
     */
    final Gson deserializationContext = this;

    // The first adapter offered by a factory registered after skipPast (by any factory when
    // skipPast is not registered).
    public TypeAdapter getDelegateAdapter(TypeAdapterFactory skipPast, TypeToken type) {
        boolean skipPastFound = !factories.contains(skipPast);
        for (TypeAdapterFactory factory : factories) {
            if (!skipPastFound) {
                skipPastFound = factory == skipPast;
                continue;
            }
            TypeAdapter candidate = factory.create(this, type);
            if (candidate != null) return candidate;
        }
        throw new IllegalArgumentException("no adapter for " + GsonTypes.typeToString(type.type));
    }
}
