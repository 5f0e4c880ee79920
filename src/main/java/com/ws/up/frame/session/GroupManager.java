/*
 * Keeps one DeviceGroup per group config id for the whole process and keeps those groups in step
 * with network events. The networkListener field turns group-added, group-removed and reload
 * events into addGroup and removeGroup calls, which update the map and then tell every registered
 * GroupListener. Member changes and link changes only refresh groups, so each group's member list
 * is rebuilt on its next use.
 */
package com.ws.up.frame.session;

import com.ws.up.base.comm.CommLan;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.ListenerList;

import java.util.HashMap;
import java.util.Map;

/**
 * GroupManager
 *
 */
public final class GroupManager {

    /**
     * Created on the first getInstance call; that method is synchronized on the class, so only one
     * instance is made.
     */
    private static GroupManager instance;
    //----------------------------

    private Map<UniId, DeviceGroup> sessions = new HashMap<>(); // group id -> group
    //----------------------------

    public static class GroupListener {

        /**
         * Both hooks do nothing by default; subclasses override the ones they need.
         */
        protected void onAdded(DeviceGroup session) {}

        protected void onRemoved(DeviceGroup session) {}
    }
    //------------------------------------------------------------------------------------------------------------------

    public static synchronized GroupManager getInstance() { return instance == null ? instance = new GroupManager() : instance; }

    public final ListenerList<GroupListener> listeners = new ListenerList<>();

    //------------------------------------------------------------------------------------------------------------------

    private void notifyAdded( final DeviceGroup session){

        // Listeners are called on the thread that added the group, while this manager's lock is
        // held.
        listeners.forEach( new ListenerList.Action<GroupListener>() {

            @Override
            public void run(GroupListener listener) { listener.onAdded( session); }
        });
    }
    //----------------------------

    private void notifyRemoved( final DeviceGroup session){

        listeners.forEach( new ListenerList.Action<GroupListener>() {

            @Override
            public void run(GroupListener listener) { listener.onRemoved( session); }
        });
    }
    //------------------------------------------------------------------------------------------------------------------

    public synchronized DeviceGroup getGroup( UniId configId){ return sessions.get( configId); }
    //----------------------------

    public synchronized void clearAll(){ sessions.clear(); }
    //------------------------------------------------------------------------------------------------------------------

    public void onNetworkState( int state){

        // Only states 3 and 6 refresh groups; any other state returns without touching them.
        switch( state){

            case 3:
            case 6:

                break;

            default: return;
        }

        // Refreshing only invalidates each group's cached member list; the rebuild happens when a
        // group next reads it.
        synchronized( this) {

            for( DeviceGroup g : sessions.values()) g.refresh();
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    public synchronized void removeGroup( DeviceGroup g){

        if( g == null) return;

        // Listeners get the removed group; if none was stored under that id, they are called with
        // null.
        notifyRemoved( sessions.remove( g.getConfigId()));
    }
    //------------------------------------------------------------------------------------------------------------------

    public synchronized void addGroup( DeviceGroup g){

        if( g == null) return;

        // A group whose id is already present replaces the old one, and listeners get only
        // onAdded, with no onRemoved for the replaced group.
        sessions.put( g.getConfigId(), g);

        notifyAdded( g);
    }

    //------------------------------------------------------------------------------------------------------------------
    //  N E T W O R K    N O T I F I E R    M E M B E R S
    //------------------------------------------------------------------------------------------------------------------

    public final NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {

        //--------------------------------------------------------------------------------------------------------------------
        //  N E T W O R K    C H A N G E    H A N D L E R S
        //--------------------------------------------------------------------------------------------------------------------

        @Override
        public void onContentAdded( GlobalNetwork nEntry, NetworkConfig.ContentTrans config) {

            // Every event builds a fresh DeviceGroup, so a repeated event for the same id replaces
            // the existing group and its cached members.
            addGroup( new DeviceGroup( config, nEntry.getLocalId()));
        }
        //--------------------------------------------------------------------------------------------------------------------

        @Override
        public void onContentRemoved(final GlobalNetwork nEntry, NetworkConfig.ContentTrans config) {

            // An unknown group id gives null, which removeGroup ignores.
            removeGroup( getGroup( config.groupId));
        }
        //--------------------------------------------------------------------------------------------------------------------

        @Override
        public synchronized void onNetworkUpdated(GlobalNetwork nEntry) {

            // Re-adds a group for every node the network reports, each replacing any group with
            // the same id; groups no longer reported are left in place.
            if( nEntry == null) return;

            System.currentTimeMillis();

            for( NetworkConfig.ContentTrans t1 : nEntry.getAllNodes())

                onContentAdded( nEntry, t1);
        }
        //------------------------------------------------------------------------------------------------------------------

        @Override
        public void onColorAdded(GlobalNetwork lnet, NetworkConfig.ColorRecord item) {

            // The item's shortId is mapped to a group id through the network; the owning group, if
            // known, rebuilds its members on next use.
            DeviceGroup g = getGroup( lnet.getIdByShortId( item.shortId));

            if( g != null)

                g.refresh();
        }
        //------------------------------------------------------------------------------------------------------------------

        @Override
        public void onColorRemoved(GlobalNetwork lnet, NetworkConfig.ColorRecord item) {

            // Removal is handled like addition: the group is refreshed, not edited.
            DeviceGroup g = getGroup( lnet.getIdByShortId( item.shortId));

            if( g != null)

                g.refresh();
        }
        //------------------------------------------------------------------------------------------------------------------
        // link info changes refresh the groups depending on the reported state
        //------------------------------------------------------------------------------------------------------------------

        @Override
        public void onEntryLanChanged(GlobalNetwork lnet, NetworkConfig.DeviceEntry en, CommLan.LanInfo info) {

            // The link's lanState decides whether every group is refreshed; see onNetworkState.
            onNetworkState( info.lanState );
        }
        //------------------------------------------------------------------------------------------------------------------

        @Override
        public void onEntryLanRemoved(GlobalNetwork lnet, NetworkConfig.DeviceEntry en, CommLan.LanInfo info) {

            onNetworkState( info.lanState );
        }
    };

}//class GroupManager
