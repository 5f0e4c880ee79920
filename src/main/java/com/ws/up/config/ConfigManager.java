/*
 * Keeps a string-keyed configuration map as a UTF-8 JSON file in a private app directory, or in an
 * external-storage directory, and reads it back. save asks the config handler to fill the map,
 * serializes it, copies the current file to a ".bk" sibling, and then overwrites the data file.
 * load reads and parses the file and passes the result to the handler's onConfigLoaded. Both
 * directions leave the map empty afterwards, so the handler holds values between calls.
 */
package com.ws.up.config;

import android.content.Context;
import android.os.Environment;

import com.ws.up.frame.CoreData;
import com.ws.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理 (系统配置)。
 * 系统加载本地配置文件。
 */
public class ConfigManager {
    /**
     * Set while save and loadConfig run. Every entry point is synchronized on this instance, so
     * the other flag can only be seen set when the same thread re-enters, for example from a
     * handler callback, and that case throws.
     */
    private AtomicBoolean saving = new AtomicBoolean(false);;
    private AtomicBoolean loading = new AtomicBoolean(false);;

    /**
     * When false, save writes nothing and loadConfig leaves the map unparsed.
     */
    private boolean jsonEnabled = true;
    private Map<String, Object> config = new HashMap<String, Object>();
    public final FileDbHelper store = new FileDbHelper();
    /**
     * Both flags are static and are read during instance field initialization, so changing them
     * only affects managers created afterwards.
     */
    private static boolean useFiles = true;
    private static boolean useExternalStorage = false;

    private String basePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + File.separator + ".com.we-smart";
    /**
     * CoreData.appContext must be set before a ConfigManager is constructed, because this
     * initializer dereferences it.
     */
    private File dataDir = !useExternalStorage ? CoreData.appContext.getDir("CoreData",
            Context.MODE_PRIVATE) : new File(basePath + File.separator
            + "CoreData");
    private File dataFile = new File(dataDir.getAbsolutePath()
            + File.separator + "storage");
    private File backupFile = new File(dataDir.getAbsolutePath()
            + File.separator + "storage" + ".bk");

    /**
     * 加载配置。
     */
    public synchronized void load() {
        // Passing false allows the single restore-and-reload attempt inside loadConfig.
        loadConfig(false);
    }

    /**
     * 保存配置。
     */
    public synchronized void save(){
        saving.set(true);
        try {
            if(loading.get()){
                throw new RuntimeException("Please DO NOT SAVE when LOAD config files!!!");
            }
            String json = null;
            byte[] data = null;
            try {
                // The handler runs before the size check, so it is expected to populate config. If
                // the map is still empty afterwards, save ends without touching the file. Any
                // exception here is reported and leaves data null, so nothing is written.
                CoreData.getConfigHandler().onConfigSaving(config);
                if(config.size()==0){
                    return;
                }
                if(jsonEnabled){
                    json = new JSONObject(config).toString();
                }
                data = (json != null ? json.getBytes("UTF-8"): null);
            } catch (Throwable ex) {
                CoreData.handleException(ex);
            }
            if(data==null){
                return;
            }
            if (useFiles) {
                FileOutputStream fos = null;
                try {
                    if (!dataDir.exists()) {
                        dataDir.mkdirs();
                    }
                    // Copies the existing file to the backup before the next line truncates it, so
                    // the previous contents survive a failed write.
                    backup();
                    fos = new FileOutputStream(dataFile);
                    fos.write(data);
                    fos.flush();
                } catch (FileNotFoundException ex) {
                    CoreData.handleException(ex);
                } catch (IOException ex) {
                    CoreData.handleException(ex);
                } finally{
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ex) {
                            CoreData.handleException(ex);
                        }
                    }
                    // Runs even when writing fails, so the map is always empty after a file save.
                    config = new HashMap<String, Object>();
                }
            } else {
                // In store mode there is no backup step and the map is not cleared.
                store.saveFile("storage", json);
            }
        } finally{
            saving.set(false);
        }
    }

    public synchronized void backup(){
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // An empty backup file is created first, so it can exist even when there was no data
            // file to copy.
            if(!backupFile.exists()){
                if(!backupFile.createNewFile()){
                    return;
                }
            }
            if(!dataFile.exists()){
                return;
            }
            // Runs the saving callback again on the current map, so a call from save invokes it
            // twice in one save.
            CoreData.getConfigHandler().onConfigSaving(config);
            fis = new FileInputStream(dataFile);
            fos = new FileOutputStream(backupFile);
            byte[] buf = new byte[1024];
            int count = 0;
            // read returns -1 at end of file and never 0 for this non-empty buffer, so the loop
            // stops only at end of stream.
            while((count = fis.read(buf)) > 0) {
                fos.write(buf, 0, count);
            }
            fos.flush();
        } catch (FileNotFoundException ex) {
            CoreData.handleException(ex);
        } catch (IOException ex) {
            CoreData.handleException(ex);
        } catch (Throwable ex) {
            CoreData.handleException(ex);
        } finally{
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                CoreData.handleException(ex);
            }
        }
    }

    /**
     * Only acts in file mode. Without a backup it does nothing, and a missing data file is created
     * before the backup is copied over it.
     */
    public synchronized void restore(){
        if (useFiles) {
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                if(!backupFile.exists()){
                    return;
                }
                if(!dataFile.exists()){
                    if(!dataFile.createNewFile()){
                        return;
                    }
                }
                fos = new FileOutputStream(dataFile);
                fis = new FileInputStream(backupFile);
                byte[] buf = new byte[1024];
                int count = 0;
                while((count = fis.read(buf)) > 0) {
                    fos.write(buf, 0, count);
                }
                fos.flush();
            } catch (FileNotFoundException ex) {
                CoreData.handleException(ex);
            } catch (IOException ex) {
                CoreData.handleException(ex);
            } catch (Throwable ex) {
                CoreData.handleException(ex);
            } finally{
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    CoreData.handleException(ex);
                }
            }
        }
    }

    /**
     * isRestored limits recovery to one level: the reload after restore passes true, so it cannot
     * restore and recurse again.
     */
    private synchronized void loadConfig(boolean isRestored){
        loading.set(true);
        try {
            if(saving.get()){
                throw new RuntimeException("Please DO-NOT LOAD when SAVE config files!!!");
            }
            boolean isExist = true;
            String json = null;
            if(useFiles) {
                FileInputStream fis = null;
                try{
                    if (!dataFile.exists()) {
                        return;
                    }
                    fis = new FileInputStream(dataFile);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buf = new byte[1024];
                    int count = 0;
                    while((count = fis.read(buf)) != -1) {
                        baos.write(buf, 0, count);
                    }
                    fis.close();
                    baos.close();
                    // The whole file is buffered before decoding, so multi-byte characters split
                    // across 1024-byte reads still decode correctly.
                    json = baos.toString("UTF-8");
                }catch(FileNotFoundException ex) {
                    CoreData.handleException(ex);
                    isExist = false;
                }catch(IOException ex) {
                    CoreData.handleException(ex);
                    isExist = false;
                }catch(Throwable ex) {
                    CoreData.handleException(ex);
                    isExist = false;
                }finally{
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ex) {
                            CoreData.handleException(ex);
                        }
                    }
                }
            }else{
                json = store.readFile("storage");
            }

            // A missing data file or a read failure leaves json null and ends the load here; a read
            // failure first restores from the backup and reloads once.
            if (json == null) {
                if (!isExist && useFiles && !isRestored) {
                    restore();
                    loadConfig(true);
                }
                return;
            }

            try {
                Map<String, Object> cfg = config;
                // A JSONException from parsing skips onConfigLoaded and leaves config unchanged
                // until the finally block clears it.
                if (jsonEnabled) {
                    cfg = new HashMap<String, Object>();
                    JSONObject data = new JSONObject(json);
                    Util.jsonToMap(cfg, data);
                    config = cfg;
                }

                // This callback is the only consumer of the loaded values, since config is emptied
                // right after.
                CoreData.getConfigHandler().onConfigLoaded(config);
            } catch (JSONException ex) {
                CoreData.handleException(ex);
                isExist = false;
            } finally{
                if(!isExist){
                    if (useFiles && !isRestored) {
                        restore();
                        loadConfig(true);
                    }
                }

                // Cleared unconditionally, even after a successful load.
                config = new HashMap<String, Object>();
            }
        }finally{
            loading.set(false);
        }
    }

    /**
     * 备份后删除存储文件。
     */
    public synchronized void removeStorage(){
        // The data file is deleted afterwards whether or not backup throws.
        try{
            backup();
        }catch(Throwable ex){
            if(!dataFile.delete()){
                dataFile.delete();
            }
            return;
        }
        // A failed delete is retried once, and the result of the second attempt is ignored.
        if(!dataFile.delete()){
            dataFile.delete();
        }
    }
}
