/*
 * Reads and writes raw bytes and text for the app. Assets are read through OrmManager.context, and
 * writable files live in the private CoreData directory that getCoreDataPath resolves. Reads
 * return null instead of throwing, because any IOException is printed and swallowed.
 * readCoreDataFile and writeFile both go through getCoreDataPath, so a name written by one is read
 * back by the other. OrmManager.context must be set before any method here is called.
 */
package com.ws.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    /**
     * Return true to keep receiving lines, or false to make readAssetLines stop early.
     */
    public interface LineCallback {
        boolean onLine(String str);
    }
    /**
     * Caps the asset at 2097152 bytes (2 MiB); anything beyond that is not read.
     */
    public static byte[] readAsset(String assetName) {
        return readAssetBytes(assetName, 2097152);
    }

    public static byte[] readAssetBytes(String assetName, int maxSize) {
        try (InputStream is = OrmManager.context.getAssets().open(assetName)) {
            // The buffer is allocated at the full maxSize up front, so a large cap costs that much
            // memory even for a tiny asset.
            byte[] buf = new byte[maxSize];
            // Reads until end of stream or until maxSize bytes are in, and the result is trimmed to
            // the count read, so a 300-byte asset with a 2 MiB cap comes back as 300 bytes.
            int readLen = 0;
            int n;
            while(readLen < maxSize && (n = is.read(buf, readLen, maxSize - readLen)) > 0) {
                readLen += n;
            }
            if(readLen < maxSize) {
                buf = Util.subBytes(buf, 0, readLen);
            }

            return buf;
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] readFileBytes(String filePath) {
        File f = new File(filePath);
        if(f.exists() && f.canRead()) {
            try (InputStream is = new FileInputStream(f)) {
                long fsize = f.length();
                // Empty files and files over 8388608 bytes (8 MiB) fall through to return null, as
                // do missing or unreadable ones.
                if(fsize <= 8388608 && fsize != 0) {
                    byte[] buf = new byte[(int) fsize];
                    int readLen = is.read(buf);
                    if(readLen < fsize) {
                        buf = Util.subBytes(buf, 0, readLen);
                    }

                    return buf;
                }
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public static byte[] readCoreDataFile(String fileName) {
        return readFileBytes(getCoreDataPath(fileName));
    }

    public static boolean writeFileText(String fileName, String text, boolean create) {
        // Encodes with the platform default charset; a null text returns false without touching
        // the file.
        return text != null && writeFile(fileName, text.getBytes(), create);
    }

    public static boolean writeFile(String fileName, byte[] data, boolean create) {
        if(data == null) {
            return false;
        } else {
            String filePath = getCoreDataPath(fileName);
            File f = new File(filePath);

            try {
                // A missing file is created only when create is true; otherwise, or if creation
                // fails, nothing is written.
                if(!f.exists() && (!create || !f.createNewFile())) {
                    return false;
                }

                if(!f.canWrite()) {
                    return false;
                }
                // FileOutputStream truncates, so existing content is replaced, and the
                // try-with-resources closes the stream even when write throws.
                try (FileOutputStream os = new FileOutputStream(f)) {
                    os.write(data);
                }
                return true;
            } catch(IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    public static void readAssetLines(String assetName, LineCallback callback) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(OrmManager.context.getAssets().open(assetName)));
            String txt;

            // Reads lines until the end or until the callback asks to stop.
            while((txt = br.readLine()) != null && callback.onLine(txt)) {
                ;
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        } finally {
            if(br != null) {
                // The reader is closed in finally, so it is released whether the loop ends at end
                // of file, on a false from the callback, or on an IOException.
                try {
                    br.close();
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

    }

    public static String getCoreDataPath(String fileName) {
        // getDir with mode 0 (MODE_PRIVATE) creates the app-private CoreData directory if needed;
        // fileName is appended unchanged, so it may contain subpaths.
        return OrmManager.context.getDir("CoreData", 0).getAbsolutePath() + File.separator + fileName;
    }
}
