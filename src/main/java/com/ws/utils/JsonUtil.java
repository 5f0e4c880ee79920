/*
 * Turns JSON objects and arrays into Java maps and lists through a caller-supplied parser. Entries
 * that are not JSON objects, or that the parser rejects, are dropped. Both methods return an empty
 * container rather than null. At class load, the static block sets field-naming and exclusion
 * rules on a builder.
 */
package com.ws.utils;

import b.c.b.b_2;
import b.c.b.c_2;
import b.c.b.e_2;
import b.c.b.g;

import com.ws.utils.annotation.JsonExposed;
import com.ws.utils.annotation.JsonFieldName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    // Configures a builder that skips fields annotated with JsonExposed and
    // names fields after JsonFieldName when it is present.
    static {
        b_2 exclusionStrategy = new b_2() {
            @Override
            public boolean a(c_2 fieldAttributes) {
                // Answers true for any field that carries the JsonExposed annotation, and false
                // otherwise.
                return fieldAttributes.a(JsonExposed.class) != null;
            }

            @Override
            public boolean a(Class<?> cls) {
                // Answers false for every class.
                return false;
            }
        };
        g builder = new g();
        builder.a(exclusionStrategy);
        builder.b(exclusionStrategy);
        builder.a((e_2) field -> {
            JsonFieldName annotation = field.getAnnotation(JsonFieldName.class);
            if (annotation == null) {
                return field.getName();
            }
            return annotation.value();
        });
        builder.a();
    }

    /**
     * Returning null from parse drops that entry from the result.
     */
    public interface ObjectParser<T> {
        public T parse(JSONObject jSONObject);
    }

    public static <V> HashMap<String, V> parseMap(JSONObject jSONObject, ObjectParser<V> objectParser) {
        Iterator<String> it;
        JSONObject optJSONObject;
        V parse;
        HashMap<String, V> hashMap = new HashMap<>();
        // A null parser or object yields an empty map; keys whose value is not a JSON object are
        // skipped, so {"a":{},"b":5} keeps only "a".
        if (objectParser != null && jSONObject != null && (it = jSONObject.keys()) != null && it.hasNext()) {
            while (it.hasNext()) {
                String next = it.next();
                if (!((optJSONObject = jSONObject.optJSONObject(next)) == null || (parse = objectParser.parse(optJSONObject)) == null)) {
                    hashMap.put(next, parse);
                }
            }
        }
        return hashMap;
    }

    public static <T> ArrayList<T> parseArray(JSONArray jSONArray, ObjectParser<T> objectParser) {
        T parse;
        ArrayList<T> arrayList = new ArrayList<>();
        // Non-object elements and null parse results are dropped, in order, so the list can be
        // shorter than the array.
        if (!(jSONArray == null || objectParser == null)) {
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject optJSONObject = jSONArray.optJSONObject(i);
                if (!(optJSONObject == null || (parse = objectParser.parse(optJSONObject)) == null)) {
                    arrayList.add(parse);
                }
            }
        }
        return arrayList;
    }
}
