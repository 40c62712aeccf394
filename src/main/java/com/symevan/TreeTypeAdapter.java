/*
 * Converts between objects and a JSON tree using a supplied serializer, deserializer, or both, and
 * hands any direction without one to a delegate adapter. read parses the whole value into a
 * JsonElement before deserializing, and write serializes to an element before writing it. The
 * delegate is requested from gson.getDelegateAdapter with this adapter's factory only when first
 * needed, then kept in the delegate field.
 */
package com.symevan;

import java.io.IOException;

public final class TreeTypeAdapter extends TypeAdapter {
    private final TypeToken typeToken;
    private final TypeAdapterFactory factory;
    private final JsonDeserializer deserializer;
    private final Gson gson;
    private final JsonSerializer serializer;
    private TypeAdapter delegate;

    private TreeTypeAdapter(JsonSerializer serializer, JsonDeserializer deserializer, Gson gson, TypeToken typeToken, TypeAdapterFactory typeAdapterFactory) {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.factory = typeAdapterFactory;
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (deserializer == null) return this.delegate().read(reader);
        JsonElement elem = JsonUtil.parse(reader);
        // A JSON null becomes null without calling the deserializer; write likewise turns a null
        // value into a JSON null without calling the serializer.
        if (elem.isJsonNull()) return null;
        return deserializer.deserialize(elem, typeToken.type, this.gson.deserializationContext);
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        if (serializer == null) {
            this.delegate().write(writer, value);
        } else {
            if (value == null) {
                writer.nullValue();
            } else {
                JsonUtil.write(serializer.serialize(value, typeToken.type, this.gson.serializationContext), writer);
            }
        }
    }

    // lazily looks up the adapter that handles the parts not covered by the serializer or deserializer
    private final TypeAdapter delegate() {
        final TypeAdapter typeadapter = delegate;
        if (typeadapter != null) {
            return typeadapter;
        }
        // The lookup result is stored, so later calls return the cached adapter.
        return this.delegate = gson.getDelegateAdapter(this.factory, this.typeToken);
    }

    /**
     * typeAdapter must be a JsonSerializer or JsonDeserializer; the factory matches only this
     * exact type.
     */
    public static TypeAdapterFactory newFactory(TypeToken type, Object typeAdapter) {
        return new SingleTypeFactory(typeAdapter, type, false, null, (byte) 0);
    }

    TreeTypeAdapter(JsonSerializer serializer, JsonDeserializer deserializer, Gson gson, TypeToken type, TypeAdapterFactory tf, byte byte0) {
        this(serializer, deserializer, gson, type, tf);
    }
}
