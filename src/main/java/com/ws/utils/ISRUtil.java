/*
 * Serialises objects into nested string-keyed maps and rebuilds them from those maps. save
 * dispatches on the value's type: ISaveRestore objects, collections and maps each get a nested
 * HashMap under the key, and simple values are stored as they are. restore takes a prototype and
 * either fills it in place or returns the stored value of the same class; it falls back to the
 * prototype whenever the entry is missing or of another type. Collections and maps record each
 * element's class name, so createInstance can rebuild elements by calling back into restore.
 */
package com.ws.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ISRUtil {
    // Array conversion is currently disabled.
    static final <TYPE> boolean isConvertible(TYPE obj) {
        return false;
    }

    /**
     * Only these seven kinds are stored directly by save; other values that are not collections or
     * maps, such as a Double, are not written by save.
     */
    static final boolean isSimpleType(Object obj) {
        return (obj instanceof String) || (obj instanceof ISaveRestore) || (obj instanceof Integer) || (obj instanceof Boolean) || (obj instanceof Long) || (obj instanceof Byte) || (obj instanceof Short);
    }

    private static final Object createInstance(Class<?> cls, String str, Map<String, Object> map) throws IllegalAccessException, InstantiationException {
        return createInstance(cls, hasDefaultConstructor(cls), str, map);
    }

    /**
     * Returns the default when the map is null, the key is absent or the value is not a Boolean;
     * the default is unboxed, so it must be non-null.
     */
    public static final boolean getBoolean(Boolean bool, String str, Map<String, Object> map) {
        return (map == null || !map.containsKey(str)) ? bool.booleanValue() : map.get(str) instanceof Boolean ? ((Boolean) map.get(str)).booleanValue() : bool.booleanValue();
    }

    /**
     * getConstructor finds only a public no-argument constructor, so a class whose no-argument
     * constructor is not public counts as having none.
     */
    private static final boolean hasDefaultConstructor(Class<?> cls) {
        boolean z = false;
        try {
            cls.getConstructor();
            z = true;
        } catch (NoSuchMethodException unused) {
        }
        return z;
    }

    /**
     * The put helpers do nothing when the map or the key is null.
     */
    public static final void putBoolean(Boolean bool, String str, Map<String, Object> map) {
        if (map == null || str == null) {
            return;
        }
        map.put(str, bool);
    }

    public static final void putDouble(Double d, String str, Map<String, Object> map) {
        if (map == null || str == null) {
            return;
        }
        map.put(str, d);
    }

    public static final void putInt(Integer num, String str, Map<String, Object> map) {
        if (map == null || str == null) {
            return;
        }
        map.put(str, num);
    }

    /**
     * Stores the long as its decimal string, so 3600000 becomes "3600000", the only form getLong
     * reads back; a null value throws.
     */
    public static final void putLong(Long l, String str, Map<String, Object> map) {
        if (map == null || str == null) {
            return;
        }
        map.put(str, l.toString());
    }

    private static final <TYPE> String toArrayString(TYPE type) {
        if (type instanceof boolean[]) {
            return Arrays.toString((boolean[]) type);
        }
        if (type instanceof byte[]) {
            return Arrays.toString((byte[]) type);
        }
        if (type instanceof short[]) {
            return Arrays.toString((short[]) type);
        }
        if (type instanceof int[]) {
            return Arrays.toString((int[]) type);
        }
        if (type instanceof long[]) {
            return Arrays.toString((long[]) type);
        }
        return null;
    }

    private static final <TYPE> String arrayToString(TYPE type, String str) {
        if (type instanceof boolean[]) {
            return null;
        }
        if (type instanceof byte[]) {
            return Arrays.toString((byte[]) type);
        }
        if (type instanceof short[]) {
            return Arrays.toString((short[]) type);
        }
        if (type instanceof int[]) {
            return Arrays.toString((int[]) type);
        }
        if (type instanceof long[]) {
            return Arrays.toString((long[]) type);
        }
        return null;
    }

    private static final String identity(String str) {
        return str;
    }

    private static final Collection<Object> restoreCollection(Collection<Object> collection, String str, Map<String, Object> map) {
        try {
            if (map.get(str) instanceof Map) {
                Map map2 = (Map) map.get(str);
                if (map2.containsKey("collectionSize")) {
                    int i = getInt(0, "collectionSize", map2);
                    // The target is cleared only when a positive size is stored, so a missing or
                    // zero size keeps its current contents.
                    if (i > 0) {
                        collection.clear();
                    }
                    for (int i2 = 0; i2 < i; i2++) {
                        String str2 = "elemClassName_" + i2;
                        String str3 = "elem_" + i2;
                        String className = new String();
                        if (map2.containsKey(str2)) {
                            className = (String) restore(className, str2, map2);
                            identity(className);
                        }
                        // Elements whose class cannot be loaded or instantiated are skipped
                        // silently, so the result may hold fewer than collectionSize items.
                        try {
                            Class<?> cls = Class.forName(className);
                            if (map2.containsKey(str3)) {
                                collection.add(createInstance(cls, str3, map2));
                            }
                        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException unused) {
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Any other failure is printed, and the collection is returned as far as it was
            // filled.
            th.printStackTrace();
        }
        return collection;
    }

    /**
     * Restores entries into the given map from what saveMap wrote. All keys share the one recorded
     * key class, which is looked up once; if it cannot be loaded, the map is left untouched.
     */
    private static final Map<Object, Object> restoreMap(Map<Object, Object> map, String str, Map<String, Object> map2) {
        try {
            if (map2.get(str) instanceof Map) {
                Map map3 = (Map) map2.get(str);
                if (map3.containsKey("mapSize") && map3.containsKey("keyClassName")) {
                    int i = getInt(0, "mapSize", map3);
                    String str2 = (String) map3.get("keyClassName");
                    identity(str2);
                    try {
                        Class<?> cls = Class.forName(str2);
                        boolean hasDefaultConstructor = hasDefaultConstructor(cls);
                        if (i > 0) {
                            map.clear();
                        }
                        for (int i2 = 0; i2 < i; i2++) {
                            String str3 = "key_" + i2;
                            String str4 = "value_" + i2;
                            String str5 = "valueClassName_" + i2;
                            String className = new String();
                            if (map3.containsKey(str5)) {
                                className = (String) restore(className, str5, map3);
                                identity(className);
                            }
                            try {
                                Class<?> cls2 = Class.forName(className);
                                if (map3.containsKey(str3) && map3.containsKey(str4)) {
                                    Object createInstance = createInstance(cls, hasDefaultConstructor, str3, map3);
                                    Object createInstance2 = createInstance(cls2, str4, map3);
                                    // An entry is added only when both the key and the value
                                    // rebuild to non-null objects.
                                    if (createInstance != null && createInstance2 != null) {
                                        map.put(createInstance, createInstance2);
                                    }
                                }
                            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException unused) {
                            }
                        }
                    } catch (ClassNotFoundException unused2) {
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return map;
    }

    /**
     * An empty collection writes nothing, so a later restore finds no entry and leaves its target
     * as it was.
     */
    private static final void saveCollection(Collection<?> collection, String str, Map<String, Object> map) {
        if (collection.isEmpty()) {
            return;
        }
        HashMap hashMap = new HashMap();
        map.put(str, hashMap);
        putInt(Integer.valueOf(collection.size()), "collectionSize", hashMap);
        int i = 0;
        for (Object obj : collection) {
            // Elements must be non-null, since each one's class name is read. Example: [5, "a"]
            // gives collectionSize 2, elemClassName_0 java.lang.Integer, elem_0 5, elemClassName_1
            // java.lang.String and elem_1 "a".
            save(obj.getClass().getName(), "elemClassName_" + i, hashMap);
            save(obj, "elem_" + i, hashMap);
            i++;
        }
    }

    private static final void saveMap(Map<?, ?> map, String str, Map<String, Object> map2) {
        if (map.isEmpty()) {
            return;
        }
        HashMap hashMap = new HashMap();
        // The nested map is attached before the key check, so a map whose first key is not simple
        // leaves an empty entry, which restoreMap ignores for lack of mapSize.
        map2.put(str, hashMap);
        Iterator<?> it = map.keySet().iterator();
        if (it.hasNext()) {
            Object next = it.next();
            if (!isSimpleType(next)) {
                return;
            }
            // The key class comes from the first key alone, so all keys are expected to share that
            // class.
            save(next.getClass().getName(), "keyClassName", hashMap);
        }
        putInt(Integer.valueOf(map.size()), "mapSize", hashMap);
        int i = 0;
        for (Object obj : map.keySet()) {
            save(obj, "key_" + i, hashMap);
            Object obj2 = map.get(obj);
            // Values must be non-null for the same reason as collection elements; entries are
            // numbered in the source map's iteration order.
            save(obj2.getClass().getName(), "valueClassName_" + i, hashMap);
            save(obj2, "value_" + i, hashMap);
            i++;
        }
    }

    /**
     * Returns the stored value directly when it is a simple value that already has the wanted
     * class. Otherwise it builds a fresh instance and restores into it, or returns null when z is
     * false.
     */
    private static final Object createInstance(Class<?> cls, boolean z, String str, Map<String, Object> map) throws IllegalAccessException, InstantiationException {
        Object obj = map.get(str);
        if (!cls.isInstance(obj) || !isSimpleType(obj)) {
            Object newInstance = cls.newInstance();
            obj = z ? restore(newInstance, str, map) : null;
        }
        return obj;
    }

    /**
     * Does nothing when any argument is null. ISaveRestore is checked before isSimpleType, so such
     * objects always go through saveObject, even though the simple-type test also accepts them.
     */
    public static final <FromType> void save(FromType obj, String str, Map<String, Object> map) {
        if (obj == null || map == null || str == null) {
            return;
        }
        if (obj instanceof ISaveRestore) {
            saveObject((ISaveRestore) obj, str, map);
            return;
        }
        if (obj instanceof Collection) {
            saveCollection((Collection) obj, str, map);
            return;
        }
        if (obj instanceof Map) {
            saveMap((Map) obj, str, map);
            return;
        }
        if (isSimpleType(obj)) {
            map.put(str, obj);
            return;
        }
        if (isConvertible(obj)) {
            String arrayString = toArrayString(obj);
            if (arrayString != null) {
                map.put(str, arrayString);
            }
        }
    }

    public static final double getDouble(Double d, String str, Map<String, Object> map) {
        return (map == null || !map.containsKey(str)) ? d.doubleValue() : map.get(str) instanceof Double ? ((Double) map.get(str)).doubleValue() : d.doubleValue();
    }

    public static final int getInt(Integer num, String str, Map<String, Object> map) {
        return (map == null || !map.containsKey(str)) ? num.intValue() : map.get(str) instanceof Integer ? ((Integer) map.get(str)).intValue() : num.intValue();
    }

    /**
     * Reads only the string form written by putLong: a Long stored directly by save yields the
     * default, and a non-numeric string makes parseLong throw.
     */
    public static final long getLong(Long l, String str, Map<String, Object> map) {
        return (map == null || !map.containsKey(str) || !(map.get(str) instanceof String)) ? l.longValue() : Long.parseLong((String) map.get(str));
    }

    /**
     * Hands the nested map to the object's own restore; restore then keeps the original instance,
     * not the returned object.
     */
    private static final ISaveRestore restoreObject(ISaveRestore iSaveRestore, String str, Map<String, Object> map) {
        return (ISaveRestore) iSaveRestore.restore((Map) map.get(str));
    }

    /**
     * The prototype both chooses how to decode and serves as the fallback. Example: restore(0,
     * "n", map) returns the stored Integer when the map holds one under "n", and 0 when the key is
     * missing or holds a String; a null prototype comes back as null.
     */
    public static final <ToType> ToType restore(ToType totype, String str, Map<String, Object> map) {
        String arrayToString;
        try {
            if (totype == null || map == null || !map.containsKey(str)) {
                return totype;
            }
            Object obj = map.get(str);
            if ((totype instanceof ISaveRestore) && (obj instanceof Map)) {
                restoreObject((ISaveRestore) totype, str, map);
                return totype;
            }
            if ((totype instanceof Collection) && (obj instanceof Map)) {
                return (ToType) restoreCollection((Collection) totype, str, map);
            }
            if ((totype instanceof Map) && (obj instanceof Map)) {
                return (ToType) restoreMap((Map) totype, str, map);
            }
            // The prototype's runtime class must accept the stored value, so an Integer prototype
            // never returns a stored Long.
            if (totype.getClass().isInstance(obj) && isSimpleType(totype)) {
                return (ToType) map.get(str);
            }
            return (!isConvertible(totype) || !(map.get(str) instanceof String) || (arrayToString = arrayToString(totype, (String) map.get(str))) == null) ? totype : (ToType) arrayToString;
        } catch (Throwable th) {
            th.printStackTrace();
            return totype;
        }
    }

    private static final void saveObject(ISaveRestore iSaveRestore, String str, Map<String, Object> map) {
        HashMap hashMap = new HashMap();
        iSaveRestore.save(hashMap);
        map.put(str, hashMap);
    }
}
