// Stand-in for gson's $Gson$Types.ParameterizedTypeImpl: a canonical ParameterizedType.
package com.symevan;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

public final class ParameterizedTypeImpl implements ParameterizedType {
    private final Type ownerType;
    private final Type rawType;
    private final Type[] typeArguments;

    /**
     * Unlike gson, a non-static inner class as rawType is accepted with a null ownerType; gson
     * throws IllegalArgumentException.
     */
    public ParameterizedTypeImpl(Type ownerType, Type rawType, Type... typeArguments) {
        this.ownerType = ownerType == null ? null : GsonTypes.canonicalize(ownerType);
        this.rawType = GsonTypes.canonicalize(rawType);
        this.typeArguments = typeArguments.clone();
        for (int i = 0; i < this.typeArguments.length; i++) {
            GsonTypes.checkNotPrimitive(this.typeArguments[i]);
            this.typeArguments[i] = GsonTypes.canonicalize(this.typeArguments[i]);
        }
    }

    public Type[] getActualTypeArguments() {
        return typeArguments.clone();
    }

    public Type getRawType() {
        return rawType;
    }

    public Type getOwnerType() {
        return ownerType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterizedType && GsonTypes.equals(this, (ParameterizedType) o);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(typeArguments) ^ rawType.hashCode() ^ GsonTypes.hashCodeOrZero(ownerType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(GsonTypes.typeToString(rawType));
        for (int i = 0; i < typeArguments.length; i++)
            sb.append(i == 0 ? "<" : ", ").append(GsonTypes.typeToString(typeArguments[i]));
        return typeArguments.length == 0 ? sb.toString() : sb.append(">").toString();
    }
}
