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
        boolean found = false;
        try {
            cls.getConstructor();
            found = true;
        } catch (NoSuchMethodException unused) {
        }
        return found;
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
                Map nested = (Map) map.get(str);
                if (nested.containsKey("collectionSize")) {
                    int size = getInt(0, "collectionSize", nested);
                    // The target is cleared only when a positive size is stored, so a missing or
                    // zero size keeps its current contents.
                    if (size > 0) {
                        collection.clear();
                    }
                    for (int index = 0; index < size; index++) {
                        String classNameKey = "elemClassName_" + index;
                        String elemKey = "elem_" + index;
                        String className = new String();
                        if (nested.containsKey(classNameKey)) {
                            className = (String) restore(className, classNameKey, nested);
                            identity(className);
                        }
                        // Elements whose class cannot be loaded or instantiated are skipped
                        // silently, so the result may hold fewer than collectionSize items.
                        try {
                            Class<?> cls = Class.forName(className);
                            if (nested.containsKey(elemKey)) {
                                collection.add(createInstance(cls, elemKey, nested));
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
                Map nested = (Map) map2.get(str);
                if (nested.containsKey("mapSize") && nested.containsKey("keyClassName")) {
                    int size = getInt(0, "mapSize", nested);
                    String keyClassName = (String) nested.get("keyClassName");
                    identity(keyClassName);
                    try {
                        Class<?> keyClass = Class.forName(keyClassName);
                        boolean hasDefaultConstructor = hasDefaultConstructor(keyClass);
                        if (size > 0) {
                            map.clear();
                        }
                        for (int index = 0; index < size; index++) {
                            String keyKey = "key_" + index;
                            String valueKey = "value_" + index;
                            String valueClassNameKey = "valueClassName_" + index;
                            String className = new String();
                            if (nested.containsKey(valueClassNameKey)) {
                                className = (String) restore(className, valueClassNameKey, nested);
                                identity(className);
                            }
                            try {
                                Class<?> valueClass = Class.forName(className);
                                if (nested.containsKey(keyKey) && nested.containsKey(valueKey)) {
                                    Object key = createInstance(keyClass, hasDefaultConstructor, keyKey, nested);
                                    Object value = createInstance(valueClass, valueKey, nested);
                                    // An entry is added only when both the key and the value
                                    // rebuild to non-null objects.
                                    if (key != null && value != null) {
                                        map.put(key, value);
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
        for (Object key : map.keySet()) {
            save(key, "key_" + i, hashMap);
            Object value = map.get(key);
            // Values must be non-null for the same reason as collection elements; entries are
            // numbered in the source map's iteration order.
            save(value.getClass().getName(), "valueClassName_" + i, hashMap);
            save(value, "value_" + i, hashMap);
            i++;
        }
    }

    /**
     * Returns the stored value directly when it is a simple value that already has the wanted
     * class. Otherwise it builds a fresh instance and restores into it, or returns null when
     * hasDefaultConstructor is false.
     */
    private static final Object createInstance(Class<?> cls, boolean hasDefaultConstructor, String str, Map<String, Object> map) throws IllegalAccessException, InstantiationException {
        Object obj = map.get(str);
        if (!cls.isInstance(obj) || !isSimpleType(obj)) {
            Object newInstance = cls.newInstance();
            obj = hasDefaultConstructor ? restore(newInstance, str, map) : null;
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
