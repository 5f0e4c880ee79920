/*
 * Turns JSON objects and arrays into Java maps and lists through a caller-supplied parser. Entries
 * that are not JSON objects, or that the parser rejects, are dropped. Both methods return an empty
 * container rather than null. At class load, the static block sets field-naming and exclusion
 * rules on a builder.
 */
package com.ws.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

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
        ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                // Answers true for any field that carries the JsonExposed annotation, and false
                // otherwise.
                return fieldAttributes.getAnnotation(JsonExposed.class) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> cls) {
                // Answers false for every class.
                return false;
            }
        };
        GsonBuilder builder = new GsonBuilder();
        builder.addSerializationExclusionStrategy(exclusionStrategy);
        builder.addDeserializationExclusionStrategy(exclusionStrategy);
        builder.setFieldNamingStrategy(field -> {
            JsonFieldName annotation = field.getAnnotation(JsonFieldName.class);
            if (annotation == null) {
                return field.getName();
            }
            return annotation.value();
        });
        builder.create();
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
