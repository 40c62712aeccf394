// Stand-in for gson's TypeToken: a Java type in canonical form together with its raw class.
package com.symevan;

import java.lang.reflect.Type;

public class TypeToken {
    final Class rawType;
    final Type type;

    public TypeToken(Type type) {
        this.type = GsonTypes.canonicalize(type);
        this.rawType = GsonTypes.getRawType(this.type);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken && GsonTypes.equals(type, ((TypeToken) o).type);
    }

    @Override
    public final int hashCode() {
        return type.hashCode();
    }
}
