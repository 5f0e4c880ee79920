/*
 * Looks up product and brand details from a remote product API, keeping them in a 1024-entry
 * memory cache backed by a SQLite product table. loadCacheFromDatabase fills the memory cache from
 * disk; getCached answers from memory and triggers fetchProduct when an entry is missing or older
 * than a day. fetchProduct merges concurrent requests for the same key, and on success
 * parseProduct builds the ProductInfo, which is cached, written to the database, handed to waiting
 * callbacks via dispatchResult and then announced to listeners. pendingCallbacks is the only state
 * guarded by a lock.
 */
package com.ws.up.frame.v1;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ListenerList;
import com.ws.utils.LruCache2;
import com.ws.utils.OrmManager;
import com.ws.utils.ValueCallback;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

// Unified product repository with auto callbacks, cache (memory + DB), and background refresh.
public class ProductRepository
{
    /**
     * Created eagerly when the class loads, so the SQLite helper is set up on first use of the
     * class.
     */
    private static ProductRepository instance = new ProductRepository();
    /**
     * Keyed by buildCacheKey; the 1024 capacity matches the LIMIT used when loading rows from the
     * database.
     */
    private LruCache2<String, CacheEntry> memoryCache = new LruCache2<>(1024);
    /**
     * Maps a cache key to the callbacks waiting on its in-flight request; a key stays here from
     * the first fetchProduct for it until dispatchResult removes it, and all access goes through
     * synchronized blocks on this map.
     */
    private final HashMap<String, HashSet<ValueCallback<ProductInfo>>> pendingCallbacks = new HashMap<>();
    private final OrmManager.SqliteHelper database;
    /**
     * Notified of every successfully fetched product after the per-request callbacks, no matter
     * which caller asked for it.
     */
    public ListenerList<ValueCallback<ProductInfo>> listeners = new ListenerList<>();

    /**
     * Pairs a product with the millisecond time it was fetched; getCached measures its age from
     * this timestamp.
     */
    private static class CacheEntry {
        ProductInfo product; long timestamp;
        CacheEntry() {}
        CacheEntry(ProductInfo product, long timestamp) { this.product = product; this.timestamp = timestamp; }
    }

    private ProductRepository() {
        this.database = new OrmManager.SqliteHelper("vendor");
    }

    /**
     * Example: brand 12, type 3, product 45 gives "12_3_45"; the same string is stored in the
     * database cachekey column.
     */
    private String buildCacheKey(int brandCode, int type, int productCode) {
        return brandCode + "_" + type + "_" + productCode;
    }

    /**
     * The access token is read from CoreData on each call, so every request carries the token
     * current at the moment its URL is built.
     */
    private static String buildUrl(int brandCode, int type, int productCode) {
        return String.format(SysConfig.apiUrl + "/mdms/brandsByCode/%s/deviceTypes/%s/productsByCode/%s?accessToken=%s",
            brandCode, "" + type, "" + productCode, CoreData.getInstance().account.getAccessToken());
    }

    /**
     * Returns whatever is in memory, even if stale; a miss or an entry older than 86,400,000 ms
     * (24 h) starts a background fetch with a no-op callback, so the fresh value appears only in
     * later calls or through listeners.
     */
    public ProductInfo getCached(int brandCode, int type, int productCode) {
        String key = buildCacheKey(brandCode, type, productCode);
        CacheEntry entry = memoryCache.get(key);
        if (entry == null || (System.currentTimeMillis() - entry.timestamp) > 24 * 60 * 60 * 1000) {
            fetchProduct(brandCode, type, productCode, (product)->{});
        }
        return null == entry? null : entry.product;
    }

    public void loadCacheFromDatabase() {
        database.execute("create table if not exists product (cachekey varchar(50) not null," +
            "content text not null, updateTs bigint not null," +
            "primary key(cachekey))", new Object[0]);
        // At most 1024 rows are read and their stored updateTs is kept, so an entry loaded from
        // disk still counts as stale once a day has passed since its original fetch.
        database.rawQuery("select * from product LIMIT 1024", new Object[0], (cursor)-> {
            try {
                while(cursor.moveToNext()) {
                    String text = cursor.getString(cursor.getColumnIndex("content"));
                    if(null == text) { continue; }

                    ProductInfo product = parseProduct(new JSONObject(text));
                    CacheEntry entry = new CacheEntry();
                    entry.product = product;
                    entry.timestamp = cursor.getLong(cursor.getColumnIndex("updateTs"));

                    // Rows whose JSON has no brand object are skipped because the cache key needs
                    // the brand code.
                    if(null == product.brand) { continue; }
                    String cacheKey = buildCacheKey(product.brand.code, product.type, product.code);
                    this.memoryCache.put(cacheKey, entry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void fetchProduct(int brandCode, int type, int productCode, ValueCallback<ProductInfo> callback) {
        final String cacheKey = buildCacheKey(brandCode, type, productCode);
        // Only the first caller for a key sends a request; later callers join its set and return,
        // and since it is a HashSet, passing the same callback object twice gets it called only
        // once.
        synchronized (pendingCallbacks) {
            HashSet<ValueCallback<ProductInfo>> callbacks = pendingCallbacks.get(cacheKey);
            if (null != callbacks) { callbacks.add(callback); return; }
            callbacks = new HashSet<>();
            callbacks.add(callback);
            pendingCallbacks.put(cacheKey, callbacks);
        }

        String url = buildUrl(brandCode, type, productCode);
        HttpRequest request = new HttpRequest(HttpMethod.GET, url, HttpRequest.defaultHeaders());
        // Every path below ends in dispatchResult, which removes the key from pendingCallbacks so
        // a later fetch can send a new request.
        HttpManager.getInstance().send(request, (response)-> {
            if(null == response || !response.isSuccess() || null == response.body) { dispatchResult(cacheKey, null); return; }

            try {
                JSONObject jsonResult = response.body;
                int ret = jsonResult.optInt("rspCode", -1);
                // A non-ok rspCode is turned into an exception so it takes the same null-result
                // path as a parse failure.
                if(ret != ErrorCodes.CommonCodes.ok) { throw new Exception(jsonResult.optString("reason", "" + ret)); }

                ProductInfo product = parseProduct(jsonResult);
                long timestamp = System.currentTimeMillis();
                // The cache is updated before callbacks run, so a callback that calls getCached
                // already sees the new entry.
                memoryCache.put(cacheKey, new CacheEntry(product, timestamp));
                saveToDatabase(cacheKey, jsonResult.toString(), timestamp);
                dispatchResult(cacheKey, product);
                // Listeners run after dispatchResult, outside the pendingCallbacks lock.
                listeners.forEach((l)->{ l.onValue(product); });
            } catch (Exception e) {
                dispatchResult(cacheKey, null); e.printStackTrace();
            }
        });
    }

    private void dispatchResult(String cacheKey, ProductInfo product) {
        synchronized (pendingCallbacks) {
            // Callbacks run while the lock is held, so a callback that fetches again re-enters it
            // on the same thread (Java monitors are reentrant) and, because the key is already
            // removed, starts a new request; null callbacks are skipped.
            HashSet<ValueCallback<ProductInfo>> callbacks = pendingCallbacks.remove(cacheKey);
            if(null == callbacks) { return; }
            for(ValueCallback<ProductInfo> callback:callbacks) {
                if(null == callback) { continue; }
                callback.onValue(product);
            }
        }
    }

    /**
     * insert or replace on the primary key keeps one row per cache key, overwriting the older JSON
     * and timestamp.
     */
    public void saveToDatabase(String key, String json, long timestamp) {
        database.execute("insert or replace into product values(?,?,?)", new Object[]{key, json, timestamp});
    }

    /**
     * A missing brand object leaves brand null and a missing product object leaves code and type
     * at 0; each language map copies every key whose optString value is not null, and stays null
     * when its JSON object is absent.
     */
    private ProductInfo parseProduct(JSONObject data) {
        ProductInfo product = new ProductInfo();

        JSONObject brand = data.optJSONObject("brand");
        if (null != brand) {
            product.brand = new BrandInfo();
            product.brand.code = brand.optInt("code", 0);
            product.brand.status = brand.optString("status", "");
            JSONObject temp;
            Iterator<String> it;

            temp = brand.optJSONObject("name");
            if (null != temp) {
                product.brand.names = new HashMap<>();
                for (it = temp.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = temp.optString(key, null);
                    if (null == value) { continue; }
                    product.brand.names.put(key, value);
                }
            }

            temp = brand.optJSONObject("company");
            if (null != temp) {
                product.brand.companies = new HashMap<>();
                for (it = temp.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = temp.optString(key, null);
                    if (null == value) {
                        continue;
                    }
                    product.brand.companies.put(key, value);
                }
            }

            temp = brand.optJSONObject("desc");
            if (null != temp) {
                product.brand.descriptions = new HashMap<>();
                for (it = temp.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = temp.optString(key, null);
                    if (null == value) {
                        continue;
                    }
                    product.brand.descriptions.put(key, value);
                }
            }

            temp = brand.optJSONObject("icon");
            if (null != temp) {
                product.brand.icons = new HashMap<>();
                for (it = temp.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = temp.optString(key, null);
                    if (null == value) {
                        continue;
                    }
                    product.brand.icons.put(key, value);
                }
            }
        }

        final JSONObject productJson = data.optJSONObject("product");
        if (null != productJson) {
            product.code = productJson.optInt("code", 0);
            product.type = productJson.optInt("type", 0);

            productJson.optString("status", "");
            JSONObject temp;
            Iterator<String> it;

            temp = productJson.optJSONObject("name");
            if (null != temp) {
                product.names = new HashMap<>();
                for (it = temp.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = temp.optString(key, null);
                    if (null == value) {
                        continue;
                    }
                    product.names.put(key, value);
                }
            }

            temp = productJson.optJSONObject("desc");
            if (null != temp) {
                product.descriptions = new HashMap<>();
                for (it = temp.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = temp.optString(key, null);
                    if (null == value) {
                        continue;
                    }
                    product.descriptions.put(key, value);
                }
            }

            temp = productJson.optJSONObject("icon");
            if (null != temp) {
                product.icons = new HashMap<>();
                for (it = temp.keys(); it.hasNext();) {
                    String key = it.next();
                    String value = temp.optString(key, null);
                    if (null == value) {
                        continue;
                    }
                    product.icons.put(key, value);
                }
            }
        }

        return product;
    }

    /**
     * Returns the single eagerly created repository.
     */
    public static ProductRepository getInstance() { return instance; }
}
