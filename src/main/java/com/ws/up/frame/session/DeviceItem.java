/*
 * A group member whose device is supplied up front. It overrides both lookups of LazyGroupItem to
 * return the given device, so the lazy search by devId never runs and every forwarded action goes
 * straight to that device.
 */
package com.ws.up.frame.session;

import com.ws.up.frame.dispatch.ActionSender;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.NetworkConfig;

public class DeviceItem extends LazyGroupItem {

    private ActionSender device     = null;

    //--------------------------------------------------------------------------------------------------------------------

    public DeviceItem( NetworkConfig.ColorRecord item, DeviceGroup group, ActionSender device) {

        // No tag is passed; the superclass constructor only stores the record and clears its
        // pending list.
        super( item, group, null);

        this.device = device;
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public MessageProcessor getTarget(){ return device; }

    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public ActionSender getDevice() { return device; }

    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {

        return "{ groupItemConf: " + itemConfig.toString() + ", " + "device: " + device.toString() + "}";
    }
}
