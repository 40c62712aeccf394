/*
 * Reflection helpers for generic types. canonicalize swaps JDK Type objects for this package's
 * Impl classes, equals compares types by structure, getRawType reduces a type to a Class, and
 * resolve replaces type variables with the arguments a context type passes to its supertypes.
 * getCollectionElementType and getMapKeyAndValueTypes combine getGenericSupertype and resolve to
 * find the element types of a Collection or Map subtype, falling back to Object when the supertype
 * is not parameterized.
 */
package com.symevan;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

public final class GsonTypes {
    /**
     * Shared lower-bound array for wildcards built without a lower bound.
     */
    static final Type[] EMPTY_TYPE_ARRAY = new Type[0];

    static int hashCodeOrZero(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    /**
     * Fails the JsonUtil argument check for a primitive Class such as int.class; every other type
     * passes.
     */
    static void checkNotPrimitive(Type type) {
        JsonUtil.checkArgument(!(type instanceof Class) || !((Class) type).isPrimitive());
    }

    private static GenericArrayType arrayOf(Type componentType) {
        return new GenericArrayTypeImpl(componentType);
    }

    /**
     * ParameterizedType gives its raw Class. A generic array builds a zero-length array of its
     * component's raw type to get the array class, e.g. List<String>[] gives List[].class. A type
     * variable gives Object, and a wildcard gives its first upper bound (? super X has Object).
     * null throws IllegalArgumentException.
     */
    public static Class getRawType(Type type) {
        if (type instanceof Class) return (Class) type;
        else if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
            JsonUtil.checkArgument(type instanceof Class);
            return (Class) type;
        } else if (type instanceof GenericArrayType)
            return Array.newInstance(getRawType(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        else if (type instanceof TypeVariable)
            return Object.class;
        else if (type instanceof WildcardType)
            return getRawType(((WildcardType) type).getUpperBounds()[0]);
        else
            throw new IllegalArgumentException("Expected a Class, ParameterizedType, or GenericArrayType, but <"
                    + type + "> is of type "
                    + (type == null ? "null" : type.getClass().getName()));
    }

    /**
     * Class arrays become GenericArrayTypeImpl, e.g. String[].class becomes
     * GenericArrayTypeImpl(String.class), so a class array and an equivalent generic array take
     * the same form.
     */
    public static Type canonicalize(Type type) {
        if (type instanceof Class) {
            Class c = (Class) type;
            return c.isArray() ? new GenericArrayTypeImpl(canonicalize(c.getComponentType())) : c;
        } else if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            return new ParameterizedTypeImpl(p.getOwnerType(), p.getRawType(), p.getActualTypeArguments());
        } else if (type instanceof GenericArrayType) {
            GenericArrayType g = (GenericArrayType) type;
            return new GenericArrayTypeImpl(g.getGenericComponentType());
        } else if (type instanceof WildcardType) {
            WildcardType w = (WildcardType) type;
            return new WildcardTypeImpl(w.getUpperBounds(), w.getLowerBounds());
        } else {
            // any other type is returned unchanged
            return type;
        }
    }

    public static String typeToString(Type type) {
        return type instanceof Class ? ((Class) type).getName() : type.toString();
    }

    /**
     * The loop repeats only for generic arrays, removing one array level each pass; if the two
     * references become identical, the result is true. Parameterized types compare owner
     * (null-safe), raw type and arguments; type variables compare their declaring element by
     * reference and their name.
     */
    public static boolean equals(Type a, Type b) {
        while (a != b) {
            if (a instanceof Class) return a.equals(b);
            else if (a instanceof ParameterizedType) {
                if (!(b instanceof ParameterizedType)) return false;
                ParameterizedType pta = (ParameterizedType) a;
                ParameterizedType ptb = (ParameterizedType) b;
                Type oa = pta.getOwnerType();
                Type ob = ptb.getOwnerType();
                boolean ownerEqual = oa == ob || oa != null && oa.equals(ob);
                return ownerEqual && pta.getRawType().equals(ptb.getRawType())
                        && Arrays.equals(pta.getActualTypeArguments(), ptb.getActualTypeArguments());
            } else if (a instanceof GenericArrayType) {
                if (!(b instanceof GenericArrayType)) return false;
                GenericArrayType gaa = (GenericArrayType) a;
                GenericArrayType gab = (GenericArrayType) b;
                a = gaa.getGenericComponentType();
                b = gab.getGenericComponentType();
            } else if (a instanceof WildcardType) {
                if (!(b instanceof WildcardType)) return false;
                WildcardType wa = (WildcardType) a;
                WildcardType wb = (WildcardType) b;
                return Arrays.equals(wa.getUpperBounds(), wb.getUpperBounds())
                        && Arrays.equals(wa.getLowerBounds(), wb.getLowerBounds());
            } else if (a instanceof TypeVariable) {
                if (!(b instanceof TypeVariable)) return false;
                TypeVariable va = (TypeVariable) a;
                TypeVariable vb = (TypeVariable) b;
                return va.getGenericDeclaration() == vb.getGenericDeclaration()
                        && va.getName().equals(vb.getName());
            } else
                return false;
        }
        return true;
    }

    /**
     * Anything that is not a GenericArrayType must be a Class; a non-array Class gives null.
     */
    public static Type getArrayComponentType(Type array) {
        return array instanceof GenericArrayType
                ? ((GenericArrayType) array).getGenericComponentType()
                : ((Class) array).getComponentType();
    }

    /**
     * E.g. ArrayList<String> resolves Collection's E through List and ArrayList to String. A
     * wildcard supertype is first replaced by its upper bound.
     */
    public static Type getCollectionElementType(Type context, Class contextRawType) {
        Type collectionType = getSupertype(context, contextRawType, Collection.class);
        if (collectionType instanceof WildcardType) collectionType = ((WildcardType) collectionType).getUpperBounds()[0];
        if (collectionType instanceof ParameterizedType)
            return ((ParameterizedType) collectionType).getActualTypeArguments()[0];
        return Object.class;
    }

    public static Type[] getMapKeyAndValueTypes(Type context, Class contextRawType) {
        // Properties is special-cased to String keys and values; other maps whose Map supertype is
        // not parameterized give Object, Object.
        if (context == Properties.class) return new Type[]{String.class, String.class};
        Type mapType = getSupertype(context, contextRawType, Map.class);
        if (mapType instanceof ParameterizedType) {
            ParameterizedType mapParameterizedType = (ParameterizedType) mapType;
            return mapParameterizedType.getActualTypeArguments();
        }
        return new Type[]{Object.class, Object.class};
    }

    private static Type getSupertype(Type context, Class contextRawType, Class supertype) {
        // Precondition: contextRawType must be a subtype of supertype, or the argument check
        // fails.
        JsonUtil.checkArgument(supertype.isAssignableFrom(contextRawType));
        return resolve(context, contextRawType, getGenericSupertype(context, contextRawType, supertype));
    }

    /**
     * Searches rawType's interfaces first, following the first one assignable to toResolve, then
     * walks the superclass chain. It returns context when rawType is toResolve, and toResolve
     * itself when neither search finds it.
     */
    private static Type getGenericSupertype(Type context, Class rawType,
                                            Class toResolve) {
        if (toResolve == rawType) return context;

        if (toResolve.isInterface()) {
            Class[] interfaces = rawType.getInterfaces();
            for (int i = 0, length = interfaces.length; i < length; i++) {
                if (interfaces[i] == toResolve) {
                    // Index i is valid for both arrays because getInterfaces and
                    // getGenericInterfaces list interfaces in the same declaration order.
                    return rawType.getGenericInterfaces()[i];
                } else if (toResolve.isAssignableFrom(interfaces[i])) {
                    return getGenericSupertype(rawType.getGenericInterfaces()[i], interfaces[i], toResolve);
                }
            }
        }

        if (!rawType.isInterface()) {
            while (rawType != Object.class) {
                Class rawSupertype = rawType.getSuperclass();
                if (rawSupertype == toResolve) return rawType.getGenericSuperclass();
                else if (toResolve.isAssignableFrom(rawSupertype))
                    return getGenericSupertype(rawType.getGenericSuperclass(), rawSupertype, toResolve);
                rawType = rawSupertype;
            }
        }

        return toResolve;
    }

    public static Type resolve(Type context, Class contextRawType, Type toResolve) {
        // Follows chains of variables through their declaring classes, e.g. Collection's E, then
        // List's E, then ArrayList's E, then String. It stops with the variable itself when the
        // variable is declared by a method or constructor, or when the matching supertype is not
        // parameterized.
        while (toResolve instanceof TypeVariable) {
            TypeVariable typeVariable = (TypeVariable) toResolve;
            GenericDeclaration genericDeclaration = typeVariable.getGenericDeclaration();
            Class declaringClass = genericDeclaration instanceof Class ? (Class) genericDeclaration : null;
            toResolve = declaringClass != null
                    ? declaredTypeOf(declaringClass, typeVariable, getGenericSupertype(context, contextRawType, declaringClass))
                    : typeVariable;
            if (toResolve == typeVariable) return toResolve;
        }
        // Arrays are rebuilt only when the component changes; the rebuilt array is a
        // GenericArrayTypeImpl even when the input was a Class.
        if (toResolve instanceof Class && ((Class) toResolve).isArray()) {
            Class originalType = (Class) toResolve;
            Type componentType = originalType.getComponentType();
            Type newComponentType = resolve(context, contextRawType, componentType);
            return componentType == newComponentType ? originalType : arrayOf(newComponentType);
        } else if (toResolve instanceof GenericArrayType) {
            GenericArrayType gat = (GenericArrayType) toResolve;
            Type componentType = gat.getGenericComponentType();
            Type newComponentType = resolve(context, contextRawType, componentType);
            return componentType == newComponentType ? gat : arrayOf(newComponentType);
        } else if (toResolve instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) toResolve;
            Type ownerType = parameterizedType.getOwnerType();
            Type newOwnerType = resolve(context, contextRawType, ownerType);
            // The arguments array is cloned on the first change so the source type's array is not
            // modified. When nothing changed, the same instance is returned, and the != checks in
            // this method depend on that.
            boolean changed = newOwnerType != ownerType;

            Type[] args = parameterizedType.getActualTypeArguments();
            for (int i = 0, length = args.length; i < length; i++) {
                Type resolvedTypeArgument = resolve(context, contextRawType, args[i]);
                if (resolvedTypeArgument != args[i]) {
                    if (!changed) {
                        args = args.clone();
                        changed = true;
                    }
                    args[i] = resolvedTypeArgument;
                }
            }

            return changed
                    ? new ParameterizedTypeImpl(newOwnerType, parameterizedType.getRawType(), args)
                    : parameterizedType;
        } else if (toResolve instanceof WildcardType) {
            WildcardType wildcard = (WildcardType) toResolve;
            Type[] lowerBounds = wildcard.getLowerBounds();
            Type[] upperBounds = wildcard.getUpperBounds();
            // The lower bound is checked first: ? super T becomes ? super X with upper bound
            // Object, and otherwise a single upper bound is resolved. If the bound is unchanged,
            // the same wildcard is returned.
            if (lowerBounds.length == 1) {
                Type lowerBound = resolve(context, contextRawType, lowerBounds[0]);
                if (lowerBound != lowerBounds[0])
                    return new WildcardTypeImpl(new Type[]{Object.class}, new Type[]{lowerBound});
            } else if (upperBounds.length == 1) {
                Type upperBound = resolve(context, contextRawType, upperBounds[0]);
                if (upperBound != upperBounds[0])
                    return new WildcardTypeImpl(new Type[]{upperBound}, EMPTY_TYPE_ARRAY);
            }
            return wildcard;
        } else
            return toResolve;
    }

    // maps a type variable of rawType to the matching type argument of the given supertype,
    // or leaves it unresolved when that supertype is not parameterized
    private static Type declaredTypeOf(Class<?> rawType, TypeVariable typeVariable, Type context) {
        if (!(context instanceof ParameterizedType)) return typeVariable;
        TypeVariable[] typeParameters = rawType.getTypeParameters();
        for (int i = 0, length = typeParameters.length; i < length; i++) {
            // The variable's position in rawType's parameter list selects the argument at the same
            // position in context.
            if (typeVariable.equals(typeParameters[i]))
                return ((ParameterizedType) context).getActualTypeArguments()[i];
        }
        // Reached when typeVariable is not one of rawType's own type parameters.
        throw new NoSuchElementException();
    }
}
