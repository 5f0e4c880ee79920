/*
 * Turns a picked image's Uri into a file the app can read. A "file" Uri is used as it is; a
 * "content" Uri is first looked up for a real path (MediaStore's data column) and, failing that,
 * its bytes are copied into the app's cache directory. Null when the Uri can't be read.
 */
package com.oe.platform.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static String getPathFromUri(Context context, Uri uri) {
        File file = uriToFile(context, uri);
        return file == null ? null : file.getAbsolutePath();
    }

    public static File uriToFile(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        String path = queryDataColumn(context, uri);
        if (path != null && new File(path).canRead()) return new File(path);
        // No readable path behind the Uri: keep a copy in the cache, named after a hash of the
        // whole Uri and its last segment.
        String name = uri.getLastPathSegment() == null ? "picked" : uri.getLastPathSegment().replace('/', '_');
        File copy = new File(context.getCacheDir(), "uri_" + Integer.toHexString(uri.toString().hashCode()) + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    private static String queryDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
