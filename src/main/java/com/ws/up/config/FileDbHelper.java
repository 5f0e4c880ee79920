/*
 * Stores text content as rows of a single SQLite table named Files, keyed by file name, in the
 * "WsSysSdk" database opened with CoreData.appContext as context. The constructor creates the
 * table at once and throws if that fails. readFile and saveFile each open and then close a
 * database handle on every call, and they are synchronized on the helper, so one instance never
 * runs them concurrently. saveFile also holds a permit of a fair semaphore while it writes. The
 * lifecycle callbacks are empty because createTable does all schema setup.
 */
package com.ws.up.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ws.up.frame.CoreData;

import java.util.concurrent.Semaphore;

public class FileDbHelper extends SQLiteOpenHelper {
    /**
     * Fair semaphore with 100 permits, acquired only by saveFile.
     */
    private final Semaphore writeLock;

    public FileDbHelper() {
        // Database version 1; since onUpgrade and onDowngrade are empty, a version change would
        // not migrate any rows.
        super(CoreData.appContext, "WsSysSdk", null, 1, null);
        DatabaseErrorHandler errHandler = new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase db) {
            }
        };
        this.writeLock = new Semaphore(100, true);
        // Construction fails fast with a RuntimeException when no writable database is obtained.
        if (!this.createTable()) {
            throw new RuntimeException("Create SQLite DB failed...");
        }
    }

    /**
     * Get readable database
     * @return  The database instance
     */
    protected SQLiteDatabase getReadableDb() {
        return this.getReadableDatabase();
    }

    /**
     * Read specified file from the database
     * @param fileName  The name of the file without path
     * @return  The content of the file
     */
    public synchronized String readFile(String fileName) {
        // Stays null for a null name or for a name with no stored row.
        String fileContent = null;

        if (fileName != null) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                db = (fileName != null) ? this.getReadableDb() : null;
                if (db != null) {
                    // fileName is the primary key, so at most one row matches. Index 1 in
                    // getString is fileContent, following the projection order.
                    cursor = db.query(
                            true, "Files", new String[] { "fileName","fileContent" },
                            "fileName=?", new String[] { fileName }, "fileName", null, "fileName", null);
                    if (cursor.moveToNext()) {
                        fileContent = cursor.getString(1);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Closed after every read, so the next call opens the database again.
                if (db != null) {
                    db.close();
                }
            }
        }

        return fileContent;
    }

    /**
     * Returns false for a null name or content without opening the database. replace inserts a new
     * row or overwrites the row with the same fileName. It returns the row id, or -1 on error, so
     * only ids of 1 or more count as success.
     */
    public synchronized boolean saveFile(String fileName, String fileContent) {
        SQLiteDatabase db = null;

        if (fileName != null && fileContent != null) {
            // Guards the release in finally, so an interrupt during acquire does not release a
            // permit that was never taken.
            boolean acquired = false;
            try {
                writeLock.acquire();
                acquired = true;
                db = this.getWritableDb();
                if (db != null) {
                    ContentValues writePair = new ContentValues();
                    writePair.put("fileName", fileName);
                    writePair.put("fileContent", fileContent);
                    long newRowId = db.replace("Files", null, writePair);
                    if (newRowId >= 1) {
                        return true;
                    }
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
                if (acquired) {
                    writeLock.release();
                }
            }
        }

        return false;
    }

    protected SQLiteDatabase getWritableDb() {
        return this.getWritableDatabase();
    }

    protected synchronized boolean createTable() {
        // IF NOT EXISTS keeps existing rows when the helper is constructed again.
        String sqlCreateTable = "CREATE TABLE IF NOT EXISTS Files(fileName VARCHAR PRIMARY KEY,fileContent VARCHAR);";
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDb();
            if (db != null) {
                db.execSQL(sqlCreateTable);
                return true;
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
