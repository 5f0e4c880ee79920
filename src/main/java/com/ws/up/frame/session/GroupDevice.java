/*
 * Wraps one group as a sendable device whose route can be pinned. The constructor builds a base
 * device config on the group's network and copies the group's short id, name and group id into it.
 * fetchSession returns a route stored by pinRoute if there is one, and otherwise asks
 * the shared network registry to resolve a route from that config. stopConnector drops the stored
 * route, so later lookups fall back to resolving it.
 */
package com.ws.up.frame.session;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.dispatch.ActionSender;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkRouter;

/**
 * GroupDevice
 *
 * GroupDevice can be used as device item for DeviceGroup. A route set through pinRoute
 * is returned by fetchSession instead of resolving one from the device config.
 */
public class GroupDevice extends ActionSender {

    private CommAddr commAddr               = null;

    private NetworkRouter.RouteResult pinnedRoute         = null;

    //------------------------------------------------------------------------------------------------

    public GroupDevice( NetworkConfig.ContentTrans config, GlobalNetwork network) {

        // Only the network id goes into the fresh base config; the short id, name and group id are
        // then written onto the config object the superclass holds.
        super( new NetworkConfig.DeviceBaseConfig( config.networkID ), network);

        this.config.shortId         = config.shortId;

        this.config.deviceName      = config.name;

        this.config.devId           = config.groupId;
    }
    //------------------------------------------------------------------------------------------------

    @Override
    public NetworkRouter.RouteResult fetchSession() {

        // A stored route is returned as is, without checking it against the config.
        if( pinnedRoute != null) return pinnedRoute;

        return
            CoreData.getInstance().route(
                config
            );
    }
    //--------------------------

    @Override
    public boolean isConnected() { return super.isConnected(); }

    //--------------------------------------------------------------------------------------------------------------------

    public void pinRoute( NetworkRouter.RouteResult result){

        // Only stores the route; a later call replaces it, and passing null makes fetchSession
        // resolve from config again.
        pinnedRoute = result;
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void stopConnector() {

        super.stopConnector();

        pinnedRoute = null;

        fetchSession();
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public CommAddr getDeviceAddr() { return commAddr == null ? super.getDeviceAddr() : commAddr; }
}
