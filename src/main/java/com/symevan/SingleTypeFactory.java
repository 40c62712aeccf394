/*
 * Produces a TreeTypeAdapter for one target type, wrapping an object that is a JsonSerializer, a
 * JsonDeserializer, or both. create matches the exact TypeToken, or its raw type when matchRawType
 * is set, or any subtype of hierarchyType when no token is given. It returns null for a type that
 * does not match.
 */
package com.symevan;

final class SingleTypeFactory implements TypeAdapterFactory {
    private final TypeToken typeToken;
    private final boolean matchRawType;
    private final Class hierarchyType;
    private final JsonSerializer serializer;
    private final JsonDeserializer deserializer;

    private SingleTypeFactory(Object typeAdapter, TypeToken type, boolean matchRawType, Class hierarchy) {
        this.serializer = typeAdapter instanceof JsonSerializer ? (JsonSerializer) typeAdapter : null;
        this.deserializer = typeAdapter instanceof JsonDeserializer ? (JsonDeserializer) typeAdapter : null;
        // An object that is neither a serializer nor a deserializer fails the argument check.
        JsonUtil.checkArgument(this.serializer != null || this.deserializer != null);
        this.typeToken = type;
        this.matchRawType = matchRawType;
        this.hierarchyType = hierarchy;
    }

    @Override
    public final TypeAdapter create(Gson gson, TypeToken tt) {
        boolean matches = this.typeToken != null ?
                this.typeToken.equals(tt) || this.matchRawType && this.typeToken.type == tt.rawType :
                this.hierarchyType.isAssignableFrom(tt.rawType);
        return matches ? new TreeTypeAdapter(this.serializer, this.deserializer,
                gson, tt, this, (byte) 0) : null;
    }

    /**
     * Used by TreeTypeAdapter.newFactory; it ignores its boolean and Class arguments and always
     * builds an exact-type factory with matchRawType false and no hierarchy type.
     */
    SingleTypeFactory(Object o, TypeToken type, boolean b, Class c, byte s) {
        this(o, type, false, null);
    }
}
