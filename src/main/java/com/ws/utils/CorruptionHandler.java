/*
 * A single shared DatabaseErrorHandler whose onCorruption passes the corrupted SQLiteDatabase on
 * to OrmManager.SqliteHelper.
 */
package com.ws.utils;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public final class CorruptionHandler implements DatabaseErrorHandler {

    public static final CorruptionHandler INSTANCE;

    private CorruptionHandler () {}

    @Override
    public final void onCorruption(SQLiteDatabase db) {
        OrmManager.SqliteHelper.failInit(db);
        throw null;
    }

    static {
        INSTANCE = new CorruptionHandler();
    }
}
