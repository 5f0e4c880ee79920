/*
 * Models server-provided user configs (brands, products, devices, apps, templates, section lists)
 * as JSON-backed records that also map to local tables through OrmManager. Each record keeps its
 * raw JSON, pulls required IDs out at construction and serves other fields on demand through
 * typed, localized or page lookups. Each mapper stores key columns plus the whole JSON as one
 * "__config" text column, and it rebuilds the record from that text on read. UserConfigs holds
 * per-user relation caches built around zero-ID prototype models, plus a stamp cache that tracks
 * per-key update and save times for daily expiry.
 */
package com.ws.up.frame.solution;

import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;
import com.ws.utils.OrmManager.EntityMapper;
import com.ws.utils.OrmManager.ManyToManyRelation;
import com.ws.utils.OrmManager.OneToManyRelation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigs
{
    /**
     * Shared base holding the raw config JSON and the owner userId. Its accessors all tolerate a
     * null json by returning null or the caller's default. Subclasses add their own key fields and
     * table mappers.
     */
    public static abstract class ConfigBase<ORM_TYPE extends ConfigBase>
    extends OrmManager.Model <ORM_TYPE>
    {
        /**
         * Leaves json null, giving a prototype whose accessors return defaults and whose mappers
         * write "{}" as config.
         */
        private ConfigBase (UniId userID)
        {
            this.userId = userID;
        }

        public ConfigBase (JSONObject json)
        throws JSONException
        {
            this.json = json;

            if (this.json == null)
                throw new IllegalArgumentException ("json should not be null!");
            
            // userID is required: getString throws JSONException when it is absent, so even an
            // empty JSON object fails to build any config subclass.
            userId = new UniId (json.getString ("userID"));
            // lastUpdateUtc is optional; without it lastUpdate stays 0.
            if (json.has ("lastUpdateUtc"))
                lastUpdate = json.getLong ("lastUpdateUtc");
        }

        protected JSONObject json = null;
        // NOTE: config body from server or local storage, every accessor checks it for null

        public UniId userId = null;
        public long lastUpdate = 0;

        /** Returns the multi-language object stored under the given key.
         * @param pageName the key in the config json
         * @return the multi-language object, or null if missing or not ready */
        public MultiLang getPage (String pageName)
        {
            if (json == null)
                return null;
// NOTE: config is not ready
            try
            {
                // getJSONObject throws when the key is missing or its value is not an object, and
                // the catch turns both cases into null.
                return new MultiLang (
                    json.getJSONObject (pageName));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /** Get cell item as primary item from json data.
         * @param <TYPE> taken from the defaultValue object type; unsupported types return defaultValue.
         * @param cellName the key in the config json
         * @param defaultValue default value will be return if the item not found. the type of defaultValue is the type of the returned value
         * @return the item value */
        @SuppressWarnings ("unchecked")
        public <TYPE> TYPE getOrDefault (String cellName, TYPE defaultValue)
        {
            if (json == null)
                return defaultValue;
// NOTE: config is not ready
            try
            {
                // The runtime class of defaultValue picks the getter: getOrDefault("type", 0)
                // autoboxes to Integer and calls getInt, while getOrDefault("name", "x") calls
                // getString.
                if (defaultValue instanceof Integer)
                    return (TYPE) (Integer)
                        json.getInt (cellName);
                if (defaultValue instanceof Long)
                    return (TYPE) (Long)
                        json.getLong (cellName);
                if (defaultValue instanceof Double)
                    return (TYPE) (Double)
                        json.getDouble (cellName);
                if (defaultValue instanceof String)
                    return (TYPE)
                        json.getString (cellName);
                if (defaultValue instanceof JSONObject)
                    return (TYPE)
                        json.getJSONObject (cellName);
                if (defaultValue instanceof JSONArray)
                    return (TYPE)
                        json.getJSONArray (cellName);
            }
            catch (JSONException e)
            {
                // A missing key or a value of the wrong kind lands here and falls through to
                // defaultValue.
                e.printStackTrace();
            }
            // Also reached for unsupported types and for a null defaultValue, which matches no
            // instanceof test, so getOrDefault(key, true) and getOrDefault(key, null) always
            // return their default.
            return defaultValue;
        }

        /** Returns the text for the current language from the multi-language object under the given key.
         * @param pageName the key in the config json
         * @param defaultValue will be return if the item not found
         * @return the item value */
        public String getLocalizedText (String pageName, String defaultValue)
        {
            MultiLang mll = getPage (pageName);
            // A missing or non-object page gives defaultValue; a present page goes through
            // MultiLang's locale fallback and can yield an empty string when no entry matches.
            return (mll != null) ? mll.getCurrentText () : defaultValue;
        }

        /** Whether the config json contains the cell. */
        public boolean has (String cellName)
        {
            // False whenever json is null, as on prototype instances.
            return (json != null) && json.has (cellName);
        }

        public String getIconType (String defaultValue)
        {
            // Passing null as defaultValue returns null even when iconType exists, because
            // getOrDefault picks the String branch by instanceof.
            return getOrDefault ("iconType", defaultValue);
        }

        public String getIcon ()
        {
            // Null when the config has no icon object; getName below behaves the same for name.
            return getLocalizedText ("icon", null);
        }

        public String getName ()
        {
            return getLocalizedText ("name", null);
        }
    }

    // NOTE: time-limited data caches

    public static class StampCache
    extends OneToManyRelation<UniId, UniId, Stamps>
    {
        /**
         * Keyed on the hashID column; touch is handed to the relation as its model instance.
         */
        public StampCache (Stamps touch)
        {
            super ("hashID", touch);
        }

        /**
         * One day in milliseconds, 86,400,000, which fits in an int; isStaleDay compares the
         * elapsed time against it.
         */
        private static final int LONG_DAY = 24 * 60 * 60 * 1000;
        // NOTE: 获取数据的过期时间
        // 24 小时长

        /** Get elapsed time from the update stamp since now in millisecond */
        public long getElapsedSinceUpdate (UniId hashId)
        {
            // With no cached stamp getLastUpdate returns 0, so this yields the full current epoch
            // time, larger than any real interval.
            return System.currentTimeMillis ()
                     - getLastUpdate (hashId);
        }

        public void setLastUpdate (UniId hashID, long lastUpdate)
        {
            // Updates the cached stamp in place, or creates one with lastSave 0; add2 then stores
            // it under hashID either way.
            Stamps stamp = getCached (hashID);
            if (stamp != null)
                stamp.lastUpdate = lastUpdate;
            else
                stamp = new Stamps (hashID, lastUpdate);

            add2 (hashID, stamp);
        }

        public long getLastSave (UniId hashID)
        {
            Stamps stamp = getCached (hashID);
            // 0 when no stamp is cached, read as never saved.
            return (stamp != null) ? stamp.lastSave : 0;
        }

        public long getLastUpdate (UniId hashID)
        {
            Stamps stamp = getCached (hashID);
            return (stamp != null) ? stamp.lastUpdate : 0;
        }

        public boolean isExpired (UniId hashID)
        {
            // A missing stamp reads as 0, which is always stale, so unknown keys count as expired.
            return Stamps.isStaleDay (getLastUpdate (hashID));
        }

        public void resetUpdate (UniId hashId)
        {
            // Zero makes isExpired true on the next check while keeping lastSave.
            setLastUpdate (hashId, 0);
        }

        public long getElapsedSinceSave (UniId hashId)
        {
            long last_save = getLastSave (hashId);
            // Without a save stamp this is the whole current epoch time.
            return System.currentTimeMillis () - last_save;
        }

        public void markUpdated (UniId hashId)
        {
            setLastUpdate (hashId, System.currentTimeMillis ());
        }

        public void markSaved (UniId hashId)
        {
            Stamps stamps = getCached (hashId);
            // A new stamp gets lastUpdate 0, so marking a save alone leaves the key expired; an
            // existing stamp keeps its lastUpdate.
            if (stamps == null)
                stamps = new Stamps (hashId, 0);
            stamps.lastSave = System.currentTimeMillis ();
            add2 (hashId, stamps);
        }
    }

    public static class Stamps
    extends OrmManager.Model <Stamps>
    {
        /**
         * Unique key of the stamps table; it is zero until set by a constructor or by read.
         */
        public UniId hashId = new UniId (0, 0);

        public long lastUpdate = 0;

        /** UTC milliseconds of the last save. */
        public long lastSave = 0;

        /** Creation time in UTC milliseconds. */
        public long createTime = 0;

        /**
         * Used only for prototype instances and inside the row reader, so hashId stays zero here.
         */
        private Stamps(long lastUpdate)
        {
            this.lastUpdate = lastUpdate;
        }

        public Stamps(UniId hashId, long lastUpdate)
        {
            this.hashId = hashId;
            this.lastUpdate = lastUpdate;
        }

        /** Stale when older than a day or stamped on another day of the year. */
        private static boolean isStaleDay (long lastUpdate)
        {
            // Both calendars use the default time zone, so the day boundary is local; current holds
            // the current time.
            Calendar stamped = Calendar.getInstance ();
            Calendar current = Calendar.getInstance ();
            stamped.setTimeInMillis (lastUpdate);

            long now = current.getTimeInMillis ();
            long elapsed = now - lastUpdate;
            // Example: stamped at 23:50 and checked at 00:10 the next day gives 20 minutes
            // elapsed, not over a day, but DAY_OF_YEAR differs, so the stamp is stale. The elapsed
            // test also catches the same day-of-year a year later.
            if (elapsed > StampCache.LONG_DAY)
                return true;
            else
                return stamped.get (Calendar.DAY_OF_YEAR) !=
                       current.get (Calendar.DAY_OF_YEAR);
        }

        @Override
        public OrmManager.EntityMapper<Stamps> getKeyName ()
        {
            return new OrmManager.EntityMapper<Stamps> ()
            {
                @SuppressWarnings("unchecked")
                @Override
                public Stamps read (CursorReader reader)
                {
                    // Seeds the new Stamps with the mapper owner's lastUpdate, which the column
                    // read below replaces; each getValue call gets the current field as its
                    // default.
                    Stamps bmd = new Stamps (lastUpdate);

                    bmd.hashId = reader.getValue ("hashID", bmd.hashId);

                    bmd.lastUpdate = reader.getValue ("lastUpdateUtc", bmd.lastUpdate);
                    bmd.lastSave = reader.getValue ("lastSaveUtc", bmd.lastSave);
                    bmd.createTime = reader.getValue ("createUtc", bmd.createTime);

                    return bmd;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    // hashID is written when either firstTimes or updatesOnly is set; the three
                    // time columns are written only when updatesOnly is set.
                    if (firstTimes || updatesOnly)
                        cv.put (hashId, "hashID");
                    /// NOTE: hashID is the unique key

                    if (updatesOnly)
                    {
                        cv.put (lastUpdate, "lastUpdateUtc");
                        cv.put (lastSave, "lastSaveUtc");
                        cv.put (createTime, "createUtc");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    // Rows live in plat.stamps, keyed by hashID alone.
                    return new TableInfo ("plat.stamps",
                        new String [] {"hashID"});
                }
            };
        }
    }

    /**
     * Combines one device with its product, so lookups prefer the device's own config and fall
     * back to the product's; it has no table of its own.
     */
    public static class DeviceContext
    extends ConfigBase<DeviceContext>
    {
        public DeviceContext (UniId devId, Device device, Product product)
        throws JSONException
        {
            // At least one of device and product must be non-null, and the chosen json must carry
            // userID; the base json and userId come from the device when it is given.
            super (
                ((device != null) ?
                  device.json :
                  product.json));
            this.device = device;
            this.product = product;
            this.deviceId = devId;
        }

        public UniId deviceId = null;

        public Device device = null;

        public Product product = null;

        @Override
        public MultiLang getPage (String pageName)
        {
            // Fallback works per key: a device that lacks pageName still lets the product answer
            // it.
            if ((device != null) &&
                device.json.has (pageName))
                return device.getPage (pageName);
            if (product != null)
                return product.getPage (pageName);
            return null;
        }

        @Override
        public <TYPE> TYPE getOrDefault (String cellName, TYPE defaultValue)
        {
            // Example: with device {"type":2} and product {"type":1,"size":5}, type reads 2 from
            // the device and size reads 5 from the product.
            if ((device != null) &&
                    device.json.has (cellName))
                return device.getOrDefault (cellName, defaultValue);
            if (product != null)
                return product.getOrDefault (cellName, defaultValue);
            return defaultValue;
        }

        @Override
        public EntityMapper<DeviceContext> getKeyName ()
        {
            return null;
            // NOTE: no table mapping
        }

        public UniId getBrandId ()
        {
            // A Device's brandId stays null when its JSON has no brandID, while Product always
            // sets brandId, so the product fills the gap.
            if ((device != null) &&
                    (device.brandId != null))
                return device.brandId;
            if (product != null)
                return product.brandId;
            return null;
        }

        @Override
        public String toString ()
        {
            return
                "{ deviceID: " +
                deviceId +
                ", device: " + // can be null
                device +
                ", product: " +
                product +
                "}";
        }

        public boolean isValid ()
        {
            // Needs a non-null deviceId; UniId decides the validity itself.
            return deviceId.toShrunk ().isNonZero ();
        }

        public int getType ()
        {
            Object target;
            // Returns -1 when neither config has a type key; when type exists but is not an
            // integer, getOrDefault falls back to 0.
            if ((device != null) && device.has ("type"))
                target = device;
            else if ((product != null) && product.has ("type"))
                target = product;
            else
                return -1;

            // target is held as Object, so this cast restores the ConfigBase accessor for either
            // branch.
            return ((ConfigBase<?>) target).getOrDefault ("type", 0);
        }
    }

    /**
     * Product config with required productID, brandID and pageTemplateConfig; each page template
     * entry is parsed into pages.
     */
    public static class Product
    extends ConfigBase<Product>
    {
        /** From 'productID' key */
        public UniId productId = new UniId (0, 0);

        /** 'brandID' from top level */
        public UniId brandId = new UniId (0, 0);

        /** from pageTemplateConfig pages */
        public List<PageTemplateConfig> pages = new ArrayList<> ();

        // NOTE: '__config' field fill from raw-text data without any data transforms

        public Product (JSONObject json)
        throws JSONException
        {
            super (json);

            // productID and brandID are required; a missing one throws JSONException out of the
            // constructor.
            this.productId = new UniId (json.getString ("productID"));
            brandId = new UniId (json.getString ("brandID"));

            // pageTemplateConfig must be an object or the constructor throws; its pages array is
            // optional, and leaving it out leaves pages empty.
            JSONArray pageList = json.getJSONObject ("pageTemplateConfig").optJSONArray ("pages");
            if (pageList != null)
                for (int pi = 0; pi < pageList.length (); ++ pi)
                {
                    // Each page is parsed on its own: one that is not an object, or that lacks
                    // userID or templateID, is silently skipped while the rest still load.
                    try
                    {
                        JSONObject one = pageList.getJSONObject (pi);
                        PageTemplateConfig page = new PageTemplateConfig (one);
                        pages.add (page);
                    }catch (Throwable th){}
                }
        }

        /**
         * Prototype constructor: json stays null, so the mapper writes "{}" as __config.
         */
        private Product (UniId userId, UniId productId)
        {
            super (userId);
            this.productId = productId;
        }

        @Override
        public EntityMapper<Product> getKeyName()
        {
            return new EntityMapper<Product> ()
            {
                @SuppressWarnings("unchecked")
                @Override
                public Product read (CursorReader reader)
                {
                    try
                    {
                        // A row without __config gives "{}", which lacks userID, so the
                        // constructor throws and read returns null.
                        return new Product (
                            new JSONObject (
                                reader.getValue ("__config", "{}")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                    return null;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    // Key columns are written when either flag is set; the full JSON text is
                    // written only when updatesOnly is set.
                    if (firstTimes || updatesOnly)
                    {
                        cv.put (userId, "userID");
                        cv.put (productId, "productID");
                    }
                    if (updatesOnly)
                    {
                        // A null json, as on the prototype, is stored as "{}".
                        cv.put ((Object) ((json == null) ? "{}" : json.toString ()), "__config");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    // Composite key of owner and product.
                    return new TableInfo ("plat.product",
                        new String [] {"userID", "productID"}
                    );
                }
            };
        }
    }

    /**
     * Device config with required deviceID and productID and an optional brandID.
     */
    public static class Device
    extends ConfigBase<Device>
    {
        /**
         * Prototype only: userId is a zero UniId and json stays null.
         */
        private Device (UniId devId)
        {
            super (new UniId (0, 0));
            this.deviceId = devId;
        }

        /** from deviceProductions productID */
        public UniId productId = null;
        /** from deviceProductions brandID */
        public UniId brandId = null;
        /** from deviceProductions deviceID */
        public UniId deviceId = null;

        public Device (JSONObject json)
        throws JSONException
        {
            super (json);

            // deviceID and productID throw when absent; brandID is read only when present,
            // otherwise brandId stays null.
            deviceId = new UniId (json.getString ("deviceID"));
            productId = new UniId (json.getString ("productID"));
            if (json.has ("brandID"))
                brandId = new UniId (json.getString ("brandID"));
        }

        @Override
        public EntityMapper<Device> getKeyName ()
        {
            return new EntityMapper<Device> ()
            {
                @Override
                public Device read (CursorReader reader)
                {
                    try
                    {
                        // As for Product, an absent __config reads as "{}" and read returns null.
                        return new Device (new JSONObject (
                            reader.getValue ("__config", "{}")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                    return null;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    if (firstTimes || updatesOnly)
                    {
                        cv.put (userId, "userID");
                        cv.put (deviceId, "deviceID");
                    }
                    if (updatesOnly)
                    {
                        // The stored text is the unmodified device JSON, which read feeds back
                        // into the constructor.
                        cv.put ((Object) ((json == null) ? "{}" : json.toString ()), "__config");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    // Composite key of owner and device.
                    return new TableInfo ("plat.device",
                        new String [] {"userID", "deviceID"}
                    );
                }
            };
        }
    }

    /**
     * Relation cache over Brand rows linked by the userID and brandID columns; config is passed
     * through as the model instance.
     */
    public static class BrandCache
    extends ManyToManyRelation<UniId, UniId, Brand>
    {
        public BrandCache (Brand config)
        {
            super ("userID", "brandID", config);
        }
    }

    /**
     * Brand config; brandID is required besides userID.
     */
    public static class Brand
    extends ConfigBase<Brand>
    {
        public UniId brandId = new UniId (0, 0);

        private Brand (UniId userId, UniId brandId)
        {
            super (userId);
            this.brandId = brandId;
        }

        public Brand (JSONObject json)
        throws JSONException
        {
            super (json);

            brandId = new UniId (json.getString ("brandID"));
        }

        @Override
        public EntityMapper<Brand> getKeyName ()
        {
            return new EntityMapper<Brand> ()
            {
                @SuppressWarnings("unchecked")
                @Override
                public Brand read (CursorReader reader)
                {
                    try
                    {
                        return new Brand (
                            new JSONObject (
                                reader.getValue ("__config", "{}")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                    return null;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    if (firstTimes || updatesOnly)
                    {
                        cv.put (userId, "userID");
                        cv.put (brandId, "brandID");
                    }
                    if (updatesOnly)
                    {
                        cv.put ((Object) ((json == null) ? "{}" : json.toString ()), "__config");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    return new TableInfo ("plat.brand",
                        new String [] {"userID", "brandID"}
                    );
                }
            };
        }
    }

    /**
     * Page template entry from a product's pageTemplateConfig.pages list, which can also be stored
     * in its own table.
     */
    public static class PageTemplateConfig
    extends ConfigBase<PageTemplateConfig>
    {
        public UniId productId = new UniId (0, 0);
        /** from pages templateID */
        public UniId templateId = new UniId (0, 0);

        public PageTemplateConfig (JSONObject json)
        throws JSONException
        {
            super (json);

            // productID is optional and stays the zero UniId when absent; templateID is required.
            if (json.has ("productID"))
                productId = new UniId (json.getString ("productID"));
            templateId = new UniId (json.getString ("templateID"));
        }

        @Override
        public EntityMapper<PageTemplateConfig> getKeyName ()
        {
            return new EntityMapper<PageTemplateConfig> ()
            {
                @SuppressWarnings("unchecked")
                @Override
                public PageTemplateConfig read (CursorReader reader)
                {
                    try
                    {
                        return new PageTemplateConfig (
                            new JSONObject (
                                reader.getValue ("__config", "{}")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                    return null;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    // All three IDs are written, matching the table's three key columns.
                    if (firstTimes || updatesOnly)
                    {
                        cv.put (userId, "userID");
                        cv.put (productId, "productID");
                        cv.put (templateId, "templateID");
                    }
                    if (updatesOnly)
                    {
                        cv.put ((Object) ((json == null) ? "{}" : json.toString ()), "__config");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    return new TableInfo ("plat.pageTempConf",
                        new String [] {"userID", "productID", "templateID"}
                    );
                }
            };
        }
    }

    /**
     * Relation cache over Product rows linked by userID and productID.
     */
    public static class ProductCache
    extends ManyToManyRelation<UniId, UniId, Product>
    {
        public ProductCache (Product config)
        {
            super ("userID", "productID", config);
        }
    }

    /**
     * Relation cache over App rows linked by userID and appID.
     */
    public static class AppCache
    extends ManyToManyRelation<UniId, UniId, App>
    {
        public AppCache (App config)
        {
            super ("userID", "appID", config);
        }
    }

    /**
     * App config with required appID and brandID and an optional app template config.
     */
    public static class App
    extends ConfigBase<App>
    {
        public UniId appId = new UniId (0, 0);

        public AppTemplateConfig templateConfig = null;

        private App (UniId userID, UniId appID)
        {
            super (userID);
            this.appId = appID;
        }

        public App (JSONObject json)
        throws JSONException
        {
            super (json);

            appId = new UniId (json.getString ("appID"));
            // brandID is required but not kept
            new UniId (json.getString ("brandID"));

            try
            {
                // Any failure, including a missing appTemplateConfig or one lacking userID or
                // templateID, leaves templateConfig null.
                templateConfig = new AppTemplateConfig (
                    json.getJSONObject ("appTemplateConfig"));
            }
            catch (Throwable e)
            {
                /* appTemplateConfig is optional */
            }
        }

        @Override
        public EntityMapper<App> getKeyName ()
        {
            return new EntityMapper<App> ()
            {
                @SuppressWarnings("unchecked")
                @Override
                public App read (CursorReader reader)
                {
                    try
                    {
                        return new App (
                            new JSONObject (
                                reader.getValue ("__config", "{}")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                    return null;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    if (firstTimes || updatesOnly)
                    {
                        cv.put (userId, "userID");
                        cv.put (appId, "appID");
                    }
                    if (updatesOnly)
                    {
                        cv.put ((Object) ((json == null) ? "{}" : json.toString ()), "__config");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    return new TableInfo ("plat.app",
                        new String [] {"userID", "appID"}
                    );
                }
            };
        }

        public AppTemplateConfig getTemplateConfig ()
        {
            // May be null when the app JSON had no usable appTemplateConfig.
            return templateConfig;
        }

        public MultiLang getSplashPage ()
        {
            // Null when the config has no splash object, as getPage returns.
            return getPage ("splash");
        }
    }

    /**
     * Template config of an app; it supplies the list of supported main models, using caller
     * defaults when the config names none.
     */
    public static class AppTemplateConfig
    extends ConfigBase<AppTemplateConfig>
    {
        public UniId appId = new UniId (0, 0);
        public UniId templateId = new UniId (0, 0);

        public AppTemplateConfig (JSONObject json)
        throws JSONException
        {
            super (json);

            // appID is optional here and stays zero when absent; templateID below is required.
            if (json.has ("appID"))
                appId = new UniId (json.getString ("appID"));

            templateId = new UniId (json.getString ("templateID"));
        }

        public SupportModels buildSupportModels (String [] defMains)
        {
            SupportModels sm = new SupportModels ();
            // defMains seeds the list and survives only when the config gives no
            // supportModels.main array.
            if (defMains != null)
                Collections.addAll (sm.models, defMains);

            if (has ("supportModels"))
            {
                // When has() is true but the value is not an object, getJSONObject fails, the
                // empty default comes back and the seeded defaults stay.
                JSONObject wifis = getOrDefault ("supportModels", new JSONObject ());
                JSONArray mains = wifis.optJSONArray ("main");
                if (mains != null)
                {
                    // The config replaces the defaults rather than merging: defMains {"A"} with
                    // main ["B","C"] gives [B, C], and an empty main array gives an empty list.
                    sm.models.clear ();
                    for (int mi = 0; mi < mains.length (); ++ mi)
                    {
                        // Non-string entries are added as their text form, and null entries are
                        // added as an empty string rather than dropped.
                        String main = mains.optString (mi, "");
                        sm.models.add (main);
                    }
                }
            }
            return sm;
        }

        /**
         * Plain holder for the model names collected by buildSupportModels.
         */
        public static class SupportModels
        {
            public List<String> models = new ArrayList<> ();
        }

        @Override
        public EntityMapper<AppTemplateConfig> getKeyName ()
        {
            return new EntityMapper<AppTemplateConfig> ()
            {
                @SuppressWarnings("unchecked")
                @Override
                public AppTemplateConfig read (CursorReader reader)
                {
                    try
                    {
                        return new AppTemplateConfig (
                            new JSONObject (
                                reader.getValue ("__config", "{}")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                    return null;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    if (firstTimes || updatesOnly)
                    {
                        cv.put (userId, "userID");
                        cv.put (appId, "appID");
                        cv.put (templateId, "templateID");
                    }
                    if (updatesOnly)
                    {
                        cv.put ((Object) ((json == null) ? "{}" : json.toString ()), "__config");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    return new TableInfo ("plat.appTempConf",
                        new String [] {"userID", "appID", "templateID"}
                    );
                }
            };
        }
    }

    /**
     * Per-product list of ID ranges parsed from a sections array of startID and endID strings.
     */
    public static class ProductSectionList
    extends ConfigBase<ProductSectionList>
    {
        public UniId productId = new UniId (0, 0);
        public List<SectionRange> sections = new ArrayList<> ();

        /**
         * Both bounds are -1 only on a fresh instance; a range is added to sections only after
         * both bounds parse.
         */
        public static class SectionRange
        {
            public long start = -1;
            public long end = -1;
        }

        public ProductSectionList(JSONObject json)
        throws JSONException
        {
            super (json);

            this.productId = new UniId (json.getString ("productID"));

            // sections is optional; if it is absent or not an array, the list stays empty.
            JSONArray ranges = json.optJSONArray ("sections");
            if (ranges != null)
                for (int ri = 0; ri < ranges.length (); ++ ri)
                {
                    try
                    {
                        JSONObject one = ranges.getJSONObject (ri);
                        SectionRange range = new SectionRange ();
                        // Bounds arrive as decimal strings: {"startID":"100","endID":"200"}
                        // becomes start 100 and end 200. A missing key or non-numeric text throws,
                        // and the entry is skipped.
                        range.start = Long.parseLong (one.getString ("startID"));
                        range.end = Long.parseLong (one.getString ("endID"));
                        sections.add (range);
                    }catch (Throwable th){}
                }
        }

        @Override
        public EntityMapper<ProductSectionList> getKeyName ()
        {
            return new EntityMapper<ProductSectionList> ()
            {
                @SuppressWarnings("unchecked")
                @Override
                public ProductSectionList read (CursorReader reader)
                {
                    try
                    {
                        return new ProductSectionList (
                            new JSONObject (
                                reader.getValue ("__config", "{}")));
                    } catch (JSONException e)
                    {
                        e.printStackTrace ();
                    }
                    return null;
                }

                @Override
                public void write (ColumnBuilder cv, boolean firstTimes, boolean updatesOnly)
                {
                    if (firstTimes || updatesOnly)
                    {
                        cv.put (userId, "userID");
                        cv.put (productId, "productID");
                    }
                    if (updatesOnly)
                    {
                        cv.put ((Object) ((json == null) ? "{}" : json.toString ()), "__config");
                    }
                }

                @Override
                public TableInfo buildTableInfo ()
                {
                    return new TableInfo ("plat.production",
                        new String [] {"userID", "productID"}
                    );
                }
            };
        }
    }

    /**
     * Builds each cache around a prototype model with zero IDs; only the brand, app and product
     * prototypes carry this user's userId.
     */
    public UserConfigs (UniId userID)
    {
        this.userId = userID;

        brandCache = new BrandCache (new Brand (userID, new UniId (0, 0)));
        appCache = new AppCache (new App (userID, new UniId (0, 0)));
        productCache = new ProductCache (new Product (userID, new UniId (0, 0)));
        // The Device prototype gets a zero userId, since Device's private constructor takes only a
        // device ID, and DeviceCache keys on deviceID alone.
        deviceCache = new DeviceCache (new Device (new UniId (0, 0)));
        stampCache = new StampCache (new Stamps (0));
    }

    static {
        // NOTE: force static initializers of each table
        new Stamps (0).save ();
        // Runs once when the class loads, before any constructor; each prototype has json null, so
        // its mapper writes "{}" whenever it writes __config.
        new Brand (new UniId (0,  0), new UniId (0, 0)).save ();
        new Product (new UniId (0, 0), new UniId (0, 0)).save ();
        new App (new UniId (0, 0), new UniId (0, 0)).save ();
        new Device (new UniId (0, 0)).save ();
    }

    /** global user config keys */
    UniId userId = null;

    /** find(list): {from:userID, to:brandID} */
    public BrandCache brandCache = null;
    /** find(list): {from:userID, to:productID} */
    public ProductCache productCache = null;
    /** find(singular): {from:deviceID} */
    public DeviceCache deviceCache = null;
    /** find(list): {from:userID, to:appID} */
    public AppCache appCache = null;

    /**
     * Holds per-hashID update and save stamps; isExpired gives the daily expiry test.
     */
    public StampCache stampCache = null;

    /**
     * Clears the product, brand and app caches; the device and stamp caches get a getValue call
     * instead of clearCache.
     */
    void refresh ()
    {
        productCache.clearCache ();
        deviceCache.getValue ();
        brandCache.clearCache ();
        appCache.clearCache ();
        stampCache.getValue ();
    }

    /**
     * Relation cache over Device rows keyed on the deviceID column only.
     */
    public static class DeviceCache
    extends OneToManyRelation<UniId, UniId, Device>
    {
        public DeviceCache (Device config)
        {
            super ("deviceID", config);
        }
    }
}
