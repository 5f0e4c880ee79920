/*
 * Fans actions out to every member of a device group and reports one combined result. loadItems
 * builds the members from the group routes that the shared network registry resolves for the group
 * id. They are held in a timed cache, and refresh invalidates it so the next access rebuilds them.
 * Each dispatch method takes the current member list and sends the actions to every member with a
 * shared listener that counts replies and failures. It also passes the first action, with the
 * group itself, to the group's network. notify is gated by a timer, and GroupManager keeps these
 * groups by config id.
 */
package com.ws.up.frame.session;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.dispatch.ActionSender;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkRouter;
import com.ws.utils.Persistable;
import com.ws.utils.TaskPool;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DeviceGroup
 *
 * class implements a device grouping construct. DeviceGroup defines a virtual device that can blindly send
 * the same data to multiple devices.
 *
 */
public class DeviceGroup implements MessageProcessor, Persistable {

    /**
     * getNetwork looks the network up by this id on every call rather than holding it.
     */
    UniId networkId                     = new UniId(0, 0);

    /**
     * Group config: groupId is the group's identity, name its display name, and shortId is copied
     * into each member record.
     */
    private NetworkConfig.ContentTrans config         = null;
    //----------------------------

    private Util.ExpiringValue<ArrayList<GroupItem>> items =
        new Util.ExpiringValue<>(
            null,
            30000,
            listTp -> {
                // The loader receives the previously cached list, or null the first time, and
                // refills that same list in place through loadItems.
                if (listTp == null)
                    listTp = new ArrayList<>();

                loadItems( listTp);

                return listTp;
            }
        );

    Util.ElapsedTimer timer;
    //----------------------------------------------------------------------------------------------------------------

    public DeviceGroup( NetworkConfig.ContentTrans config, UniId networkId) {

        new Util.ElapsedTimer( 120);

        // Gates notify: while this timer is not expired, notifications are answered with 7 instead
        // of being sent.
        timer = new Util.ElapsedTimer( 40);

        this.config = config;

        this.networkId = networkId;
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    public interface DeviceConsumer { void accept( ActionSender device);}
    //--------------------------------------------------------------------------------------------------------------------------------

    public void ensureConnected( DeviceConsumer fn) {

        if( fn == null) return;

        // Reading items may rebuild the member list; members whose device is not found yet are
        // skipped, so the consumer sees only found devices.
        for( GroupItem item : items.get()){

            ActionSender device = item.getDevice();

            if( device != null)
                fn.accept( device);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int ensureConnected( ActionBase action) { return dispatchAll( new ActionBase[]{ action }); }
    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int dispatchAll( ActionBase[] actions) {

        if( actions != null && actions.length > 0) {

            Lock lock = new ReentrantLock();

            Condition cond = lock.newCondition();

            List<GroupItem> list = items.get();

            // Both counters start at the member count. pending falls on every reply, and failures
            // falls on every reply of 0, so failures at 0 means every member reported success.
            // With three members replying 0, 0 and 5, failures ends at 1 and the result is 8.
            UnsignedConversions.IntRef pending = new UnsignedConversions.IntRef( list.size()), failures = new UnsignedConversions.IntRef( list.size());

            ActResult listener = new ActResult() {

                @Override
                public void setResult(int result) {

                    lock.lock();

                    if( result == 0) failures.value--;

                    // The last reply hands the first action to the group's network, also when it
                    // arrives on another thread after dispatchAll has returned.
                    if( --pending.value == 0) {

                        cond.signal();

                        GlobalNetwork localNetwork = getNetwork();

                        if( localNetwork != null)
                            localNetwork.dispatchAction( DeviceGroup.this, actions[ 0]);
                    }

                    lock.unlock();
                }
            };

            // The lock is held for the whole fan-out. A reply arriving on another thread waits
            // until unlock and is not counted in the result. Only replies given during the loop on this thread,
            // through the reentrant lock, reach the counters before the result is computed.
            lock.lock();

            for( GroupItem item : list)
                item.dispatchAllReply( actions, listener);

            // The result is 0 only if every member replied inside the loop and all replies were 0;
            // an empty group also gives 0, since both counters start at 0.
            int result = pending.value == 0 && failures.value == 0 ? 0 : 8;

            // An empty group hands the first action to its network here; otherwise the listener
            // does it on the last reply.
            if( list.isEmpty())
                getNetwork().dispatchAction( this, actions[ 0]);

            lock.unlock();

            return result;
        }

        // Reached for null or empty input, with nothing sent.
        return 4;
    }
    //--------------------------------------------------------------------------------------------------------------------

    public void refresh(){ items.invalidate();}

    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchReply( ActionBase action, ActResult callback) {

        dispatchReplyAsync( action, callback, BaseDevice.SendOptions.SEND_ONCE);
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchReplyAsync( ActionBase action, ActResult callback, BaseDevice.SendOptions options) {

        dispatchAllReplyAsync( new ActionBase[]{ action }, callback, options);
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchAllReply( ActionBase[] actions, ActResult callback) {

        dispatchAllReplyAsync( actions, callback, BaseDevice.SendOptions.SEND_ONCE);
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    //  N O T I F I E R   C A L L B A C K    H A N D L E R S
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void notify( ActionBase action, ActResult callback) {

        // When the timer has expired, the action is sent silently to all members; otherwise
        // nothing is sent and the callback, if any, gets 7.
        if( timer.isExpired())

            dispatchReplyAsync( action, callback, BaseDevice.SendOptions.SEND_SILENT);

        else if( callback != null)

            callback.setResult( 7);
    }
    //--------------------------------------------------------------------------------------------------------------------

    public void loadItems( List<GroupItem> list){

        // Existing members are released before the list is cleared, because the cache loader hands
        // back the same list object.
        for( GroupItem item : list)
            item.release();

        list.clear();

        GlobalNetwork gn = getNetwork();

        // Without the network, the list is left empty after a stack trace is printed.
        if( gn == null) {

            new Throwable().printStackTrace();

            return;
        }

        // One route per member device of this group on the local network; a null or empty answer
        // leaves the group with no members.
        List<NetworkRouter.RouteResult> deviceResults = CoreData.getInstance().routerOf( gn).listRoutesTo( gn.getLocalDeviceId(), config.groupId, false);

        if( deviceResults != null && deviceResults.size() != 0)

            for( NetworkRouter.RouteResult result : deviceResults){

                NetworkConfig.ColorRecord item = new NetworkConfig.ColorRecord( gn.getLocalId());

                // The member's devId is the route's host id resolved with UniId.MAC_ID, while the
                // check below compares the host id resolved with null against the group id.
                item.devId = result.destAddr.resolveHostId( UniId.MAC_ID);

                item.shortId = getMode();

                item.groupIdx = -1;

                GroupItem groupItem;

                // A route whose host id equals the group's own id gets a GroupDevice pinned to
                // that route and wrapped in a DeviceItem. Every other route becomes a
                // LazyGroupItem that finds its device by devId on first use.
                if( result.destAddr.resolveHostId( null).equals( getConfigId())) {

                    GroupDevice dev = new GroupDevice( config, gn);

                    dev.pinRoute( result);

                    groupItem = new DeviceItem( item, this, dev);

                } else

                    groupItem = new LazyGroupItem( item, this, null);

                list.add( groupItem);
            }
    }
    //--------------------------------------------------------------------------------------------------------------------

    @Override
    public void dispatchAllReplyAsync(ActionBase[] actions, ActResult done, BaseDevice.SendOptions options ) {

        boolean queued = false;

        if( actions != null && actions.length > 0) {

            List<GroupItem> list = items.get();

            UnsignedConversions.IntRef pending = new UnsignedConversions.IntRef( list.size()), failures = new UnsignedConversions.IntRef( list.size());

            ActResult listener = new ActResult() {

                @Override
                public void setResult(int result) {

                    if( result == 0) failures.value--;

                    // Unlike dispatchAll, this listener takes no lock and reports through done
                    // once the last member replies: 0 if every reply was 0, else 8.
                    if( --pending.value == 0 && done != null)

                        done.setResult( failures.value == 0 ? 0 : 8);
                }
            };

            for( GroupItem gi : list) {

                // queued becomes true only if there is at least one member, so an empty group
                // schedules no network send.
                queued = true;

                gi.dispatchAllReplyAsync( actions, listener, options);
            }

            // After the member sends start, the first action is also handed to the group's network
            // on the serial pool after a delay of 200. The network is looked up again at that
            // moment, and the send is skipped if it is null.
            if( queued)

                TaskPool.getSerialPool().postDelayed( () -> {

                    GlobalNetwork localNetwork = getNetwork();

                    if( localNetwork != null)
                        localNetwork.dispatchAction( this, actions[ 0]);

                },200);
        }

        if( !queued && done != null) done.setResult( 2);
    }
    //--------------------------------------------------------------------------------------------------------------------

    public boolean dispatch( BaseProt message, int timeout) {

        if( message != null) {

            boolean result = false;

            List<GroupItem> list = items.get();

            for( int i = 0; i < list.size(); i++){

                GroupItem item = list.get( i);

                // Members whose target is not a BaseDevice, including those whose device is not
                // found yet, are skipped.
                if( item.getTarget() instanceof BaseDevice) {

                    // send to every device, true if any of them accepted
                    if( ( (BaseDevice)item.getTarget()).sendAsync( message, timeout, null, BaseDevice.SendOptions.SEND_SILENT))

                        result = true;
                }
            }

            return result;
        }

        return false;
    }

    //--------------------------------------------------------------------------------------------------------------------

    public GlobalNetwork getNetwork(){ return CoreData.getInstance().networkManager.getNetwork( networkId); }

    //--------------------------------------------------------------------------------------------------------------------

    public UniId getConfigId(){ return config.groupId; }

    //--------------------------------------------------------------------------------------------------------------------

    public String getName(){ return config.name; }

    //--------------------------------------------------------------------------------------------------------------------

    public int getMode(){ return config.shortId; }

    //--------------------------------------------------------------------------------------------------------------------

    public String getDescription() { return config.describe(); }

    //--------------------------------------------------------------------------------------------------------------------

    @Override public String toString() { return "{" + getDescription() + "}"; }

}
