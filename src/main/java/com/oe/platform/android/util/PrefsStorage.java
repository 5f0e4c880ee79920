/*
 * Stores values as Gson JSON strings in private SharedPreferences files named group +
 * ".xml", keyed by the index as text. loadUniId reads key "3" of the named file, so it sees what
 * saveValue stored with index 3.
 */
package com.oe.platform.android.util;

import android.content.Context;

import com.google.gson.Gson;

import com.ws.up.frame.UniId;
import com.ws.utils.TaskPool;

public class PrefsStorage {
    public static UniId loadUniId(Context context, String name) {

        final String json = context.getSharedPreferences(name + ".xml", Context.MODE_PRIVATE).getString("3", "");
        final Gson gson = new Gson();

        return gson.fromJson(json, UniId.class);
    }

    public static void saveValue(final Context context, final String group, final int index, final Object value) {

        // The write runs later as a task on TaskPool.getSerialPool(), so a load made right after
        // this call may not see the value yet.
        TaskPool.getSerialPool().execute(() -> {
            final String json = new Gson().toJson(value);
            context.getSharedPreferences(group + ".xml",
                    Context.MODE_PRIVATE).edit().putString(index + "", json).apply();
        });
    }
}
