// Stand-in for gson's $Gson$Types.WildcardTypeImpl: a canonical WildcardType with one upper bound
// and at most one lower bound ("? super X" has upper bound Object).
package com.symevan;

import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

public final class WildcardTypeImpl implements WildcardType {
    private final Type upperBound;
    private final Type lowerBound;

    public WildcardTypeImpl(Type[] upperBounds, Type[] lowerBounds) {
        JsonUtil.checkArgument(lowerBounds.length <= 1);
        JsonUtil.checkArgument(upperBounds.length == 1);
        // Gson's WildcardTypeImpl first rejects a null bound with a NullPointerException; this
        // constructor makes no null check of its own before the primitive checks below.
        if (lowerBounds.length == 1) {
            GsonTypes.checkNotPrimitive(lowerBounds[0]);
            JsonUtil.checkArgument(upperBounds[0] == Object.class);
            this.lowerBound = GsonTypes.canonicalize(lowerBounds[0]);
            this.upperBound = Object.class;
        } else {
            GsonTypes.checkNotPrimitive(upperBounds[0]);
            this.lowerBound = null;
            this.upperBound = GsonTypes.canonicalize(upperBounds[0]);
        }
    }

    public Type[] getUpperBounds() {
        return new Type[]{upperBound};
    }

    public Type[] getLowerBounds() {
        return lowerBound != null ? new Type[]{lowerBound} : GsonTypes.EMPTY_TYPE_ARRAY;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WildcardType && GsonTypes.equals(this, (WildcardType) o);
    }

    @Override
    public int hashCode() {
        // same as Arrays.hashCode(lower) ^ Arrays.hashCode(upper), like the JDK's wildcards
        return (lowerBound != null ? 31 + lowerBound.hashCode() : 1) ^ (31 + upperBound.hashCode());
    }

    @Override
    public String toString() {
        if (lowerBound != null) return "? super " + GsonTypes.typeToString(lowerBound);
        return upperBound == Object.class ? "?" : "? extends " + GsonTypes.typeToString(upperBound);
    }
}
