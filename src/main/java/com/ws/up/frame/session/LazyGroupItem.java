/*
 * A group member that finds its device on demand and forwards every action to it. getTarget
 * returns getDevice, which searches the shared device registry by the local network id and the
 * record's devId and caches a hit. Each MessageProcessor method then delegates to that target.
 * When no device is found, synchronous calls return 6, while asynchronous and reply calls send
 * nothing and never invoke the callback. notify is gated by its own timer, in the same way as
 * DeviceGroup.notify.
 */
package com.ws.up.frame.session;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.dispatch.ActionSender;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Util;

import java.io.Serializable;
import java.util.LinkedList;

 class LazyGroupItem extends GroupItem {

    /**
     * Marker passed through the constructor to configure, which does not read it.
     */
    public static class ItemTag implements Serializable{}
    //----------------------------

    LinkedList<ActionBase> pending  = new LinkedList<>();

    /**
     * Raw result of the registry lookup; once non-null it stops further lookups, even when it is
     * not an ActionSender.
     */
    volatile BaseDevice delegate  = null;

    /**
     * What getDevice returns: the delegate when it is an ActionSender, else null.
     */
    private ActionSender cachedDevice   = null;

    /**
     * Guards only the lookup in getDevice.
     */
    private Object lock                 = new Object();

    /**
     * Gates notify: while not expired, notifications get 7 and are not sent.
     */
    Util.ElapsedTimer timer = new Util.ElapsedTimer( 120);

    //--------------------------------------------------------------------------------------------------------------------

    public LazyGroupItem( NetworkConfig.ColorRecord item, DeviceGroup group, ItemTag id){

        super( item, group);

        configure( item, group, id);
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void release() {

        delegate = null;

        cachedDevice = null;

        pending = null;

        super.release();
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public int ensureConnected(ActionBase action) {

        // 6 means no device could be found for this member; dispatchAll below returns the same.
        return getTarget() != null ? getTarget().ensureConnected(action) : 6;
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public int dispatchAll(ActionBase[] actions) {

        return getTarget() != null ? getTarget().dispatchAll( actions) : 6;
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchReply(ActionBase action, ActResult callback) {

        // With no device found, nothing is sent and the callback is not called, so the group's
        // reply counters never count this member.
        if( getTarget() != null)
            getTarget().dispatchReply( action, callback);
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchReplyAsync(ActionBase action, ActResult callback, BaseDevice.SendOptions options) {

        if( getTarget() != null)
            getTarget().dispatchReplyAsync( action, callback, options);
    }
    //--------------------------------------------------------------------------------------------------------------------

    public void configure( NetworkConfig.ColorRecord item, DeviceGroup group, ItemTag id){

        // A null record leaves the current record and queue untouched.
        if( item != null) {

            itemConfig = item;

            this.pending.clear();
        }
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchAllReply(ActionBase[] actions, ActResult callback) {

        if( getTarget() != null)
            getTarget().dispatchAllReply( actions, callback);
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchAllReplyAsync(ActionBase[] actions, ActResult callback, BaseDevice.SendOptions options) {

        if( getTarget() != null)
            getTarget().dispatchAllReplyAsync( actions, callback, options);
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public MessageProcessor getTarget() { return getDevice(); }

    //--------------------------------------------------------------------------------------------------------------------
    //  N O T I F I E R   C A L L B A C K    H A N D L E R S
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void notify(ActionBase action, ActResult callback) {

        // When the timer has expired, the action is sent silently through the found device;
        // otherwise the callback, if any, gets 7.
        if( timer.isExpired())

            dispatchReplyAsync( action, callback, BaseDevice.SendOptions.SEND_SILENT);

        else if( callback != null)

            callback.setResult( 7);
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public ActionSender getDevice(){
        /*
         *    The device is looked up lazily. Once found, later calls get it without locking;
         *    while the lookup returns null, every call tries again.
         */
        if( delegate == null)

        synchronized( lock) {

            // The second check inside the monitor keeps two racing callers from both searching. A
            // null network means no search at all, so the device stays null.
            if( delegate == null && network != null) {

               BaseDevice found = CoreData.getInstance().deviceManager.find( network.getLocalId(), getConfigId());

                // A hit that is not an ActionSender is kept in delegate but never returned, and
                // since delegate is now set, no later call searches again.
                if( found instanceof ActionSender)

                    cachedDevice = (ActionSender) found;

                delegate = found;
            }
        }

        return cachedDevice;
    }
    //--------------------------------------------------------------------------------------------------------------------

    public UniId getConfigId(){ return itemConfig.devId; }

    @Override
    public String toString() { return itemConfig.toString(); }
}
