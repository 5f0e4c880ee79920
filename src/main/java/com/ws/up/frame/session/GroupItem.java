/*
 * Base for one member of a DeviceGroup. It holds the member's record and the network resolved from
 * that record's networkId at construction, and leaves to subclasses which processor actions are
 * forwarded to and which device the group hands out.
 */
package com.ws.up.frame.session;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.dispatch.ActionSender;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

public abstract class GroupItem implements MessageProcessor {

    protected NetworkConfig.ColorRecord itemConfig  = null;

    protected GlobalNetwork network   = null;

    //--------------------------------------------------------------------------------------------------------------------

    public GroupItem( NetworkConfig.ColorRecord config, DeviceGroup group){

        itemConfig = config;

        // Resolved once, at construction; subclasses read this field rather than looking the
        // network up again.
        network = CoreData.getInstance().networkManager.getNetwork( config.networkId);
    }
    //--------------------------------------------------------------------------------------------------------------------

    public void release(){

        itemConfig = null;
    }
    //--------------------------------------------------------------------------------------------------------------------

    public abstract MessageProcessor getTarget();

    //--------------------------------------------------------------------------------------------------------------------

    public abstract ActionSender getDevice();
}
