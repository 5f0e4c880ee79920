/*
 * Keeps a per-network list of recently used targets (scenes, groups, devices, rooms) in an SQLite
 * table named recent, and tells registered listeners when an entry is written or deleted. Every
 * entry point first makes sure the table exists, either directly when the static tableReady flag
 * is set or through createTable, which then invokes the same callback. Rows are keyed by target
 * id, network id and type ordinal. loadRecent rebuilds Target objects from the given network's
 * configuration, while pushRecent and deleteRecent act on the network in CoreData's current
 * holder.
 */
package com.oe.platform.android.common;

import com.oe.platform.android.w.BooleanCallback;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.logging.Logger;
import com.ws.utils.OrmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentTargets {
    private final static String TAG = "n";

    private static transient OrmManager.SqliteHelper database = new OrmManager.SqliteHelper("data");
    /**
     * Set once createTable has executed successfully; until then every operation goes through
     * createTable first, and deleteRecent refuses to run.
     */
    private static boolean tableReady = false;

    /**
     * Shared by all mutating paths; add and remove lock on the list itself, and the notification
     * loops hold the same lock while iterating.
     */
    private static ArrayList<TargetListener> listeners = new ArrayList<>();

    /**
     * Returns the given network's recent targets sorted by Target's own ordering, and an empty
     * list for a null network. Rows whose target no longer exists in the network configuration are
     * skipped, not deleted.
     */
    public static List<Target> loadRecent(GlobalNetwork net) {
        ArrayList<Target> recent = new ArrayList<>();

        if (null == net) return recent;

        BooleanCallback callback = (ret) -> {
            if (ret) {
                try {
                    recent.clear();
                    // The id string must match the netId stored by pushRecent, which writes the
                    // same getId().toString() form.
                    database.rawQuery("SELECT * FROM RECENT WHERE NETID=?", new Object[]{net.getLocalId().toString()}, (cursor) -> {
                        // An empty result returns early and leaves the list empty.
                        if (0 >= cursor.getCount()) return;
                        while (cursor.moveToNext()) {
                            Target t = null;
                            UniId tId = new UniId(cursor.getString(cursor.getColumnIndex("targetId")));
                            int type = cursor.getInt(cursor.getColumnIndex("type"));
                            int weight = cursor.getInt(cursor.getColumnIndex("weight"));
                            long lastOpTs = cursor.getLong(cursor.getColumnIndex("lastOpTs"));
                            // The type column holds the enum ordinal written by pushRecent; an
                            // ordinal outside Target.Type's range throws and is caught below,
                            // leaving only the rows read so far, unsorted.
                            Target.Type ti = Target.Type.values()[type];

                            switch (ti) {
                                case TYPE_SCENE:
                                    NetworkConfig.NetworkStatusConfig sc = net.getSceneConfig(tId);
                                    if (null != sc)
                                        t = new Target(sc);
                                    break;
                                case TYPE_GROUP:
                                    NetworkConfig.ContentTrans ctc = net.getNodeConfig(tId);
                                    if (null != ctc)
                                        t = new Target(ctc);
                                    break;
                                case TYPE_DEVICE:
                                    // Devices are restored only if they are sub-devices or
                                    // mesh-linked; any other device row yields no target.
                                    NetworkConfig.DeviceBaseConfig dc = net.getConfigOrLocal(tId);
                                    if (null != dc)
                                        if(dc.isSubDevice() || NetworkConfig.DeviceEntry.LanTypeCheck.isMesh(dc.linkType)) //子设备||Mesh设备
                                            t = new Target((dc));
                                    break;
                                case TYPE_ROOM:
                                    NetworkConfig.NetworkAddressConfig rc = net.getProfile(tId);
                                    if (null != rc)
                                        t = new Target(rc);
                                    break;
                            }
                            if (null != t) {
                                // Weight and last-operation time come from the row, overriding
                                // whatever the Target constructor set.
                                t.setWeight(weight);
                                t.setLastOpTs(lastOpTs);
                                recent.add(t);
                            }

                        }
                        cursor.close();
                    });

                    //Sort it
                    Collections.sort(recent);
                } catch (Exception e) {
                    Logger.error(TAG, e.getLocalizedMessage());
                }
            }
        };

        // With the table known to exist the query runs inline; otherwise createTable runs it
        // through the callback after creating the table, and if creation fails the list stays
        // empty.
        if (tableReady)
            callback.onChanged(true);
        else
            createTable(callback);

        Logger.info(TAG, "Get all recent items: " + recent.toString());
        return recent;
    }

    public static void addListener(TargetListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Repeatable because of "if not exists". The primary key over targetId, netId and type allows
     * one row per target per network, which pushRecent's INSERT OR REPLACE relies on. The callback
     * gets true on success and false when execution throws.
     */
    public static void createTable(BooleanCallback callback) {
        try {
            String table = "create table if not exists recent(targetId varchar(50) not null, netId varchar(50) not null " +
                    ",type integer not null, weight not null, lastOpTs integer not null,primary key (targetId, netId, type))";
            database.execute(table, new Object[]{});
            tableReady = true;

            Logger.info(TAG, "recent table init....");

            if (null != callback) callback.onChanged(true);
        } catch (Exception e) {
            Logger.error(TAG, e.getLocalizedMessage());
            if (null != callback) callback.onChanged(false);
        }
    }

    /**
     * Deletes the row for target under the current network. Without a ready table the callback
     * gets false at once; with no current network it returns without invoking the callback.
     */
    public static void deleteRecent(Target target, BooleanCallback callback) {
        if (!tableReady) {
            if (null != callback) callback.onChanged(false);
            return;
        }

        try {
            GlobalNetwork net = CoreData.getInstance().getCurrentNetwork();
            if (null == net) return;

            database.execute("delete from recent where targetId=? and netId=? and type=?",
                            new Object[]{target.uniId(), net.getLocalId().toString(), target.type()});

            if (null != callback)
                callback.onChanged(true);

            // Listeners are told only after the callback has reported success.
            if (listeners.isEmpty()) return;
            synchronized (listeners) {
                for (TargetListener tl : new ArrayList<>(listeners)) tl.onRemoved(target);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getLocalizedMessage());
            if (null != callback)
                callback.onChanged(false);
        }

    }

    public static void removeListener(TargetListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Saves target as most recently used in the current network. All work is posted to the main
     * thread, so the callback and listener notifications arrive there, after this method has
     * returned.
     */
    public static void pushRecent(Target target, BooleanCallback callback) {
        Logger.debug(TAG, "Push target " + target.name());
        UiUtils.runOnMainThread(() -> {

            BooleanCallback callbackWrap = (ret) -> {
                if (ret) {
                    GlobalNetwork net = CoreData.getInstance().getCurrentNetwork();
                    if (null == net) return;
                    String netId = net.getLocalId().toString();

                    // A weight of -1 means unknown: the stored weight is read back so pushing
                    // again keeps it, and a target never stored starts at 0.
                    if (-1 == target.getWeight()) {
                        database.rawQuery("select weight from recent where netId=? and targetId=? and type=?",
                                new Object[]{netId, target.uniId(), target.type()}, (queryC) -> {
                                    target.setWeight(queryC.moveToNext() ? queryC.getInt(queryC.getColumnIndex("weight")) : 0);
                                    queryC.close();
                                });
                    }

                    // The timestamp is refreshed before the write, so the saved lastOpTs is the
                    // time of this push.
                    target.updateOpTs();
                    // Values follow the table's column order of targetId, netId, type, weight and
                    // lastOpTs; an existing row with the same key is replaced.
                    database.execute("INSERT OR REPLACE INTO RECENT VALUES(?,?,?,?,?)", new Object[]{target.uniId(), netId, target.type(), target.getWeight(), target.getLastOpTs()});
                    Logger.verbose(TAG, target.toString());

                    if (null != callback)
                        callback.onChanged(true);

                    if (listeners.isEmpty()) return;
                    synchronized (listeners) {
                        for (int ix = 0; ix < listeners.size(); ++ix)
                            listeners.get(ix).onUpdated(target);
                    }
                } else {
                    if (null != callback)
                        callback.onChanged(false);
                }
            };

            if (tableReady)
                callbackWrap.onChanged(true);
            else
                createTable(callbackWrap);
        });
    }

    /**
     * Both hooks default to no-ops, so subclasses override only the event they need.
     */
    public abstract static class TargetListener {
        public void onUpdated(Target target){}
        public void onRemoved(Target target){}
    }
}
