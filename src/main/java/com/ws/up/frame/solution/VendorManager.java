/*
 * Holds one app's vendor configuration: the app itself, its products, its brands and the
 * serial-number production ranges. All of it is parsed from JSON and kept both in in-memory maps
 * and in a per-user UserConfigs store. parseConfig is the only code that fills appConfig, the
 * store and the maps. load() feeds it from the primary file or the fallback asset, and
 * pullRunConfig feeds it from a server reply that it also writes to the primary file. Device
 * lookups go through the expiring cache, whose loader answers from the store or from a
 * production-range default and starts pullVendorConfig when the answer is missing or old. While
 * enabled is false, public lookups return null and pulls report NOT_SUPPORTED.
 */
package com.ws.up.frame.solution;

import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.FileUtils;
import com.ws.utils.ListenerList;
import com.ws.utils.Pair2;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the vendor configuration (app, products, brands and production ranges) loaded from
 * local files and refreshes parts of it from the server.
 * <p>
 * The pull* functions execute network requests, while the getter APIs only read cached data and
 * may trigger a pull when that data is stale. Getters take no locks.
 */
public class VendorManager
{
/**
 * Product and device events fire only when the pulled record is new or its lastUpdate differs from
 * the stored one. The app event fires 3 seconds after each successful parse of the app section.
 */
public interface Listener
{
    void        onAppLoaded       (UniId appId, UserConfigs.App appConfig);
    void        onDeviceLoaded    (UniId devUid, UserConfigs.DeviceContext context);
    void        onProductLoaded   (UniId productId, UserConfigs.Product product);
    void        onUpdated         ();

} // interface VendorManager.Listener

/**
 * Maps a serial section range (start, end) to its production list. The comparator looks only at
 * start, so keys are ordered and deduplicated by start alone. This lets findProduction use
 * floorKey to reach the range that begins at or below a serial.
 */
protected TreeMap<Pair2<Long, Long>, UserConfigs.ProductSectionList> productions =
                    new TreeMap<>((k1, k2) -> k1.first.equals(k2.first) ? 0 : k1.first > k2.first ? 1 : -1);

/**
 * Both maps are cleared on every parse and refilled only with entries whose stored stamp is not
 * newer than the config's lastUpdateUtc.
 */
protected Map<UniId, UserConfigs.Product>  products  = new HashMap<>();
protected Map<UniId, UserConfigs.Brand>    brands    = new HashMap<>();

private UserConfigs.App                   appConfig   = null;
/**
 * Taken from the parsed config and used as the stamp for every entry accepted from it.
 */
protected long                             lastUpdateUtc = 0;
private boolean                            enabled = false;
/**
 * Replaced by a new UserConfigs on every parse that reads the app section. Code that reads the
 * device, product or stamp caches relies on a config having been parsed first.
 */
private UserConfigs                        store = null;

public  ListenerList<Listener>             listeners = new ListenerList<>();

/**
 * The loader returns what is known right now, possibly null. A pull it starts updates
 * store.deviceCache later, so a following load of the same key sees the pulled record.
 */
protected Util.ExpiringCache<UniId, UserConfigs.DeviceContext> cache = new
        Util.ExpiringCache<UniId, UserConfigs.DeviceContext>(120000, 3000, 300, (key, state, lastUtc) ->
        {
            // Pull a fresh config when none is known or the known one is old.
            UserConfigs.DeviceContext context = getCachedConfig(key);
            // Without a device record, fall back to the product chosen by the serial's production
            // range; such a context carries no device data.
            if (context == null) context = getDefaultConfig(key);
            // Non-hardware keys pull once more than 15 seconds have passed since the hit recorded
            // in the stamp cache. Hardware keys pull only when the stamp cache reports the entry
            // expired.
            final boolean is_ui             = !UniId.UniIdInfo.fromUniId(key).isValid;
            if ((context == null) || (is_ui
                    ? (store.stampCache.getElapsedSinceSave(key) > 15000)
                    : store.stampCache.isExpired(key) ))
                pullVendorConfig(key, null);

            return context;

        }
);

/**
 * Restarted by the pull callback in reloadIfStale.
 */
Util.ElapsedTimer      throttle = new Util.ElapsedTimer(60000);

/**
 * The primary file is read as core data and overwritten by each pulled run config. The fallback is
 * read as an asset only when the primary cannot be read or parsed.
 */
private String primaryFile;
private String fallbackFile;

//==================================================================================================
public VendorManager(String fallbackFile, String primaryFile)
{
    this.primaryFile  = primaryFile;
    this.fallbackFile = fallbackFile;
    // load() returns at once while enabled is false, which is its initial value, so construction
    // alone parses nothing.
    load();

} // VendorManager

//==================================================================================================
private void pullProduct(UniId userId, UniId productId,
                         ProcCodes.ResultCallback<UserConfigs.Product> callback)
{
    // A null callback becomes a no-op so the code below can report without checks.
    final ProcCodes.ResultCallback<UserConfigs.Product> cb =
        callback == null ? (ec, emsg, p) -> { /* consume */ } : callback;

    if (!enabled)
    {
        cb.onResult(ProcCodes.NOT_SUPPORTED, "Not enabled vendor manager pull anything...", null);
        return;
    }

    store.stampCache.markSaved(productId);
    (new ProductPublicRequest(userId, productId)).push((err_code, emsg, r, bod) ->
    {
        // The transport status is folded into ok or otherError, and only ok is handled below.
        int code = (err_code == ProcCodes.SUCC) ? ErrorCodes.CommonCodes.ok :
                                                  ErrorCodes.CommonCodes.otherError;

        if (code == ErrorCodes.CommonCodes.ok)
        {
            JSONObject jprod = bod.toJson().optJSONObject("product");
            if (jprod == null)
            {
                cb.onResult(ProcCodes.INTERNAL_ERROR,
                            "Server reply not exist Product.",
                            null);
                return;
            }

            try
            {
                UserConfigs.Product product = new UserConfigs.Product(jprod);
                // The record is stored and listeners are notified only when it is new or changed,
                // so repeated pulls of an unchanged product raise no events. The caller receives
                // the pulled product in both cases.
                UserConfigs.Product old_rec = store.productCache.getCached(userId, productId);
                if ((old_rec == null) || (old_rec.lastUpdate != product.lastUpdate))
                {
                    store.productCache.link(userId, productId, product);
                    listeners.forEachListener(l -> l.onProductLoaded(productId, product));

                }

                cb.onResult(ProcCodes.SUCC,  "Use pulled.", product);
                return;
            }
            catch (JSONException exc)
            {
                exc.printStackTrace();
            }
            // Reached only when building the product from its JSON threw.
            cb.onResult(ProcCodes.INTERNAL_ERROR,
                        "Server reply not valid.",
                        null);
        }
    });
}

//==================================================================================================
private void pullRunConfig(UniId userId, UniId appId, ProcCodes.StatusCallback callback)
{
    final ProcCodes.StatusCallback cb = callback == null ? (ec, emsg) -> { /* consume */ } : callback;

    if (!enabled)
    {
        cb.onStatus(ProcCodes.NOT_SUPPORTED, "Not enabled vendor manager pull anything...");
        return;
    }

    store.stampCache.markSaved(appId);
    (new AppPublicRequest(userId, appId)).push((err_code, emsg, r, bod) ->
    {
        int code =
            (err_code == ProcCodes.SUCC) ? ErrorCodes.CommonCodes.ok : ErrorCodes.CommonCodes.otherError;

        if (code == ErrorCodes.CommonCodes.ok)
        {
            // The run config arrives as a JSON string inside the reply, in the same text format
            // the files hold.
            String brc = bod.toJson().optString("runConfig", null);
            if (brc == null)
            {
                cb.onStatus(ProcCodes.INTERNAL_ERROR, "Server reply not exist AppRunConfig.");
                return;
            }

            // Written before parsing, so the next load() starts from this reply.
            FileUtils.writeFileText(primaryFile, brc, true);
            // parseConfig replaces appConfig, the store and every map.
            if (parseConfig(brc)) cb.onStatus(ProcCodes.SUCC,  "Use pulled.");
            else                  cb.onStatus(ProcCodes.INTERNAL_ERROR,  "Server reply not valid.");
        }
        else cb.onStatus(code, bod != null ? bod.reason : "Unknown error");
    });
}

//==================================================================================================
private void pullVendorConfig(UniId deviceId, ProcCodes.ResultCallback<UserConfigs.DeviceContext> callback)
{
    final ProcCodes.ResultCallback<UserConfigs.DeviceContext> cb =
        callback == null ? (ec, emsg, ct) -> { /* consume */ } : callback;

    if (!enabled)
    {
        cb.onResult(ProcCodes.NOT_SUPPORTED,
                    "Not enabled vendor manager pull anything...",
                    null);
        return;
    }

    store.stampCache.markSaved(deviceId);
    // Taken before the request, so the callback knows whether the device had a stored record when
    // the pull began.
    boolean was_cached = getCachedConfig(deviceId) != null;
    // Reads appConfig, so this needs a config parsed beforehand.
    final DeviceProductionRequest request = new DeviceProductionRequest(appConfig.userId, deviceId);
    request.push((err_code, emsg, r, bod) ->
    {
        int code = (err_code == ProcCodes.SUCC) ? ErrorCodes.CommonCodes.ok :
                   ErrorCodes.CommonCodes.otherError;

        if (code == ErrorCodes.CommonCodes.notFound)
        { store.deviceCache.removeByKey(deviceId); return; }

        if (code == ErrorCodes.CommonCodes.ok)
        {
            UserConfigs.Device device = request.deviceProduction;
            if (device != null)
            {
                try
                {
                    // getProduct may itself start a product pull, and meanwhile returns the
                    // store's or the file's copy.
                    UserConfigs.DeviceContext ctx = new UserConfigs.DeviceContext(
                            deviceId, device, getProduct(device.userId, device.productId));

                    UserConfigs.Device old_dev = store.deviceCache.getCached(deviceId);
                    // As with products, the record is replaced and listeners are notified only on
                    // a new or changed lastUpdate.
                    if ((old_dev == null) || (old_dev.lastUpdate != request.deviceProduction.lastUpdate))
                    {
                        store.deviceCache.add2(deviceId, request.deviceProduction);
                        listeners.forEachListener(l ->
                               l.onDeviceLoaded(deviceId, ctx));
                    }

                    cb.onResult(ProcCodes.SUCC, "Use pulled.", ctx);
                    // The first pulled record for a device owned by this app's user also queues a
                    // run config refresh on the serial pool, outside this callback.
                    if ( !was_cached && request.deviceProduction.userId.equals(appConfig.userId))
                        TaskPool.getSerialPool().execute(
                            ()-> pullRunConfig(appConfig.userId, appConfig.appId, null));

                    return;
                }
                catch (JSONException exc) { exc.printStackTrace(); }
            }
        }

        // Every other outcome (failed request, no device record or JSON error) falls back to the
        // production-range default and reports SUCC when one exists. Otherwise the callback gets
        // the code and the server message.
        UserConfigs.DeviceContext config = getDefaultConfig(deviceId);
        if (config != null)
            cb.onResult(ProcCodes.SUCC, "Use config default", config);
        else
            cb.onResult(code, bod != null ? bod.reason : "Unknown error", null);
    });
}

//==================================================================================================
private boolean isStale(long stamp)
{
    Calendar c1 = Calendar.getInstance();
    Calendar c2 = Calendar.getInstance();
    c1.setTimeInMillis(stamp);

    // Stale means a different day of year than now, or more than 24 hours old. Example: a stamp at
    // 23:00 checked at 01:00 the next day is stale after only 2 hours, because the day differs.
    return (c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR)) ||
           (c2.getTimeInMillis() - stamp) > 86400000;

} // isStale

//==================================================================================================
private boolean parseConfig(String brc)
{
    if (brc == null) return false;
    try
    {
        // Any missing key or malformed element throws and makes the whole parse return false.
        // Fields assigned before the throw keep their new values.
        JSONObject config = new JSONObject(brc);
        appConfig          = new UserConfigs.App(config.getJSONObject("app"));
        // appConfig is read when the task runs, 3000 ms later, so a second parse within that delay
        // reports the newer config.
        TaskPool.getSerialPool().schedule(() -> {
            listeners.forEachListener(l -> l.onAppLoaded(appConfig.appId, appConfig));
        }, 3000);

        // When the user changes, the previous store is refreshed before it is replaced.
        if ((store != null) && !store.userId.equals(appConfig.userId)) store.refresh();
        lastUpdateUtc = config.getLong("lastUpdateUtc");
        store = new UserConfigs(appConfig.userId);
        // An entry is accepted only when its stored stamp is not newer than this config's
        // lastUpdateUtc. Example: a product stamped 500 met in a file with lastUpdateUtc 400 is
        // skipped and also left out of the products map.
        if (store.stampCache.getLastUpdate(appConfig.appId) <= lastUpdateUtc)
        {
            store.appCache.link(appConfig.userId, appConfig.appId, appConfig);
            store.stampCache.setLastUpdate(appConfig.appId, lastUpdateUtc);
        }

        JSONArray jprods = config.getJSONArray("products");
        products.clear();
        for(int i = 0; i < jprods.length(); i++)
        {
            JSONObject jprod = jprods.getJSONObject(i);
            UserConfigs.Product  product = new UserConfigs.Product(jprod);
            if (store.stampCache.getLastUpdate(product.productId) <= lastUpdateUtc)
            {
                products.put(product.productId, product);
                store.stampCache.setLastUpdate(product.productId, lastUpdateUtc);
                store.productCache.link(product.userId, product.productId, product);
            }
        }

        JSONArray jbrands = config.getJSONArray("brands");
        brands.clear();
        for(int i = 0; i < jbrands.length(); i++)
        {
            JSONObject jbrand = jbrands.getJSONObject(i);
            UserConfigs.Brand    brand = new UserConfigs.Brand(jbrand);
            if (store.stampCache.getLastUpdate(brand.brandId) <= lastUpdateUtc)
            {
                brands.put(brand.brandId, brand);
                store.stampCache.setLastUpdate(brand.brandId, lastUpdateUtc);
                store.brandCache.link(brand.userId, brand.brandId, brand);
            }
        }

        JSONArray jproductions = config.getJSONArray("productions");
        productions.clear();
        for(int i = 0; i < jproductions.length(); i++)
        {
            JSONObject jproduction = jproductions.getJSONObject(i);
            UserConfigs.ProductSectionList  production = new UserConfigs.ProductSectionList(jproduction);
            // Each section range gets its own key, all mapping to the same list. A production with
            // sections [100,199] and [300,399] adds two keys.
            for(int j = 0; j < production.sections.size(); j++)
            {
                UserConfigs.ProductSectionList.SectionRange range = production.sections.get(j);
                productions.put(new Pair2<>(range.start, range.end), production);
            }
        }
    }
    catch (JSONException exc) { exc.printStackTrace(); return false; }
    // Reached only when every section parsed.
    return true;
}

//==================================================================================================
private boolean loadFile(String file_name, boolean isAsset)
{
    // A null read counts as failure, just like invalid JSON.
    byte[] config = isAsset ? FileUtils.readAsset(file_name) : FileUtils.readCoreDataFile(file_name);
    return config != null && parseConfig(new String(config));

} // loadFile

//==================================================================================================
private UserConfigs.ProductSectionList findProduction(UniId deviceId)
{
    // Example with keys (100,199) and (300,399): serial 150 floors to (100,199), which covers it.
    // Serial 250 floors to (100,199), but 199 < 250, so null. Serial 50 has no floor key, so null.
    long      at = UniId.UniIdInfo.fromUniId(deviceId).uniId.toShrunk().getLow48();
    Pair2<Long, Long> key = productions.floorKey(new Pair2(at, at));
    if ((key == null) || (key.first > at) || (key.second < at)) return null;
    else
    {
        return productions.get(key);
    }
}

//==================================================================================================
private void reloadIfStale()
{
    // The pull callback restarts the throttle whatever status it receives.
    if (isStale(lastUpdateUtc))
    {
        if (!throttle.hasElapsed()) return;
        pullRunConfig(appConfig.userId, appConfig.appId, (ec, emsg) -> throttle.restart());
    }
}

//==================================================================================================
public UserConfigs.App getAppConfig() { return enabled ? appConfig : null; }

//==================================================================================================
protected UserConfigs.DeviceContext getCachedConfig(UniId deviceId)
{
    // The product may be null; a context is still built whenever a device record exists.
    UserConfigs.Device  device  = store.deviceCache.getCached(deviceId);
    UserConfigs.Product product = device == null ? null :
            store.productCache.getCached(device.userId, device.productId);

    try
    {
        return device == null ? null : new UserConfigs.DeviceContext(deviceId, device, product);
    }
    catch (JSONException exc) { exc.printStackTrace();}
    return null;
}

//==================================================================================================
public UserConfigs.DeviceContext getConfig(UniId deviceId, boolean reload)
{
   if (!enabled) return null;
   // A reload is honoured at most once per 3 seconds per device. It resets the hit time used by
   // the loader's 15-second rule and drops the cached entry only if it is over 10 seconds old.
   // Example: an entry 4 s old stays cached, and only the loader's own checks may pull.
   if (reload && (store.stampCache.getElapsedSinceSave(deviceId) > 3000))
   {
       store.stampCache.markSaved(deviceId);
       store.stampCache.resetUpdate(deviceId);
       if (cache.getAge(deviceId) > 10_000) cache.remove(deviceId);
   }
   // A miss runs the loader above.
   return cache.get(deviceId);

} // getConfig

//==================================================================================================
public UserConfigs.Product getProduct(UniId userID, UniId productId)
{
    if (!enabled) return null;
    // The store's copy wins; the copy from the last parsed file is the fallback.
    UserConfigs.Product product = store.productCache.getCached(userID, productId);
    if (product == null) product = products.get(productId);

    // An expired stamp starts a background pull, but the current copy is returned at once and the
    // pulled one arrives through the store and listeners.
    if (store.stampCache.isExpired(productId))
        pullProduct(userID, productId, null);

    return product;
}

//==================================================================================================
public void setEnabled(boolean value)
{
    // Only sets the flag and notifies listeners; it does not call load().
    enabled = value;
    listeners.forEachListener(Listener::onUpdated);

}

//==================================================================================================
protected UserConfigs.DeviceContext getDefaultConfig(UniId deviceId)
{
    UserConfigs.Product product = getProductConfig(deviceId);
    try
    {
        // A null device part marks a default context built from the product alone.
        return product == null ? null : new UserConfigs.DeviceContext(deviceId, null, product);
    }
    catch (JSONException exc) { exc.printStackTrace();}

    return null;
}

//==================================================================================================
void load()
{
    if (!enabled) return;
    // The primary core-data file is tried first and the fallback asset second. If neither parses,
    // an IllegalArgumentException naming both files is thrown.
    if (loadFile(primaryFile, false))             { reloadIfStale(); return; }
    if (loadFile(fallbackFile, true)) reloadIfStale();
    else
        throw new IllegalArgumentException(
                "Cannot load vendor config from none of the files: [" + fallbackFile + ", " + primaryFile + "]");

} // load

//==================================================================================================
public void invalidate(UniId deviceId, boolean fat)
{
    if (!enabled) return;
    // Looked up through getConfig, so a miss runs the cache loader first.
    UserConfigs.DeviceContext context = getConfig(deviceId, false);
    if (context != null)
    {
        store.deviceCache.removeByKey(deviceId);
        store.stampCache.resetUpdate(deviceId);
        // With fat set, the product and its brand entries are dropped too, so later lookups
        // rebuild them from file data or pulls.
        if (fat && context.product != null)
        {
            store.productCache.unlink(context.product.userId, context.product.productId);
            store.stampCache.resetUpdate(context.product.productId);
            if (context.product.brandId != null)
            {
                store.brandCache.unlink(context.userId, context.product.brandId);
                store.stampCache.resetUpdate(context.product.brandId);
            }
        }
        if (fat && (context.getBrandId() != null))
        {
                store.brandCache.unlink(context.userId, context.getBrandId());
                store.stampCache.resetUpdate(context.getBrandId());
        }
    }
    // The cache entry is removed even when no context was found.
    cache.remove(deviceId);
}

//==================================================================================================
public UserConfigs.Product getProductConfig(UniId deviceId)
{
    if (!enabled) return null;
    // The device record's product is tried first. The serial's production range is used when there
    // is no record or its product is unknown.
    UserConfigs.Device deviceConfig = store.deviceCache.getCached(deviceId);
    UserConfigs.Product product = deviceConfig == null ? null :
            getProduct(deviceConfig.userId, deviceConfig.productId);

    if (product == null)
    {
        UserConfigs.ProductSectionList section = findProduction(deviceId);
        product = section == null ? null : getProduct(section.userId, section.productId);
    }
    return product;
}

//==================================================================================================
public boolean isReady(UniId deviceId)
{
    // While disabled every device counts as ready, since lookups then return null and nothing
    // would ever load.
    if (!enabled) return true;
    UserConfigs.DeviceContext context = getConfig(deviceId, false);
    return context != null;
}

//==================================================================================================
} // class VendorManager
