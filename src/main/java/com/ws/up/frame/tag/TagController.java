/*
 * Fans every action out to all device sessions listed under one tag of a GlobalNetwork, acting
 * itself as a MessageProcessor. The member list comes from network.getSubItems for the tag and
 * keeps only sessions that exist and are devices. It is cached and rebuilt only when the 30-second
 * timer reports it has elapsed. Synchronous calls go through dispatch and dispatchAll, while async
 * calls and notify go through forward and forwardNoResult. Each loops over the same cached list
 * and passes the caller's callback to every device, so one callback may be invoked once per
 * device.
 */
package com.ws.up.frame.tag;

import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all devices that are mapped under a specific Tag/NetworkAddressConfig
 * and forwards actions to each of them.
 */
public class TagController implements MessageProcessor
{
public GlobalNetwork                   network;
public NetworkConfig.NetworkAddressConfig tag;
/**
 * Swapped for a newly built list rather than changed in place, so a loop still running over the
 * old list is unaffected.
 */
private List<MessageProcessor>         controllers = new ArrayList<>();
private Util.ElapsedTimer              refreshTimer = new Util.ElapsedTimer(30000);

public TagController(GlobalNetwork network, NetworkConfig.NetworkAddressConfig tag)
{
    // Both are required because getControllers reads network and tag.tagID on every refresh.
    if ((tag == null) || (network == null))
        throw new IllegalArgumentException("Cannot create TagController from null Tag/GlobalNetwork!");

    this.network  = network;
    this.tag      = tag;

} // TagController constructor

// MessageProcessor interface ======================================================================
@Override
public int ensureConnected(ActionBase action) { dispatch(action, null, false); return 0; }

/**
 * Passes false, so each device receives dispatchAllReply with a null callback. The return value is
 * always 0.
 */
@Override
public int dispatchAll(ActionBase[] actions) { dispatchAll(actions, null, false); return 0; }

//==================================================================================================
protected List<MessageProcessor> getControllers()
{
    // The active device list is rebuilt at most every 30 seconds.
    if (!refreshTimer.hasElapsed()) return controllers;

    // Targets without a session, or whose session is not a device, are skipped.
    List<MessageProcessor>  handlers = new ArrayList<>();
    for(NetworkConfig.NetworkTripleConfig triple: network.getSubItems(tag.tagID))
    {
        MessageProcessor session = network.getSession(triple.targetID);
        if ((session != null) && session instanceof BaseDevice && NetworkConfig.DeviceTypes.isPlainDevice((BaseDevice) session))
            handlers.add(session);
    }
    controllers = handlers;
    return controllers;
}

@Override
public void dispatchReply(ActionBase action, ActResult cb) { dispatch(action, cb, false); }

@Override
public void dispatchReplyAsync(ActionBase act, ActResult cb, BaseDevice.SendOptions options)
{
    forward(act, cb, options);
}

protected void dispatch(ActionBase act, ActResult cb, boolean ensure_connected)
{
    List<MessageProcessor> items = getControllers();
    // ensure_connected chooses ensureConnected or dispatchReply for each device. Every caller in
    // this class passes false.
    if (ensure_connected) for(MessageProcessor i: items) i.ensureConnected(act);
    else                  for(MessageProcessor i: items) i.dispatchReply(act, cb);

} // dispatch

//-----------------------------------------------
@Override
public void dispatchAllReply(ActionBase acts[], ActResult cb) { dispatchAll(acts, cb, false); }

@Override
public void dispatchAllReplyAsync(ActionBase acts[], ActResult cb, BaseDevice.SendOptions options)
{
    forward(acts, cb, options);
}

protected void dispatchAll(ActionBase acts[], ActResult cb, boolean ensure_connected)
{
    List<MessageProcessor> items = getControllers();
    // With ensure_connected false, each device gets dispatchAllReply with the caller's callback.
    if (ensure_connected) for(MessageProcessor i: items) i.dispatchAll(acts);
    else                  for(MessageProcessor i: items) i.dispatchAllReply(acts, cb);

} // dispatchAll

//-----------------------------------------------
@Override
public void notify(ActionBase act, ActResult cb) { forwardNoResult(act, cb); }

/**
 * The list is fetched once per call, and may be rebuilt here if the timer has elapsed.
 */
protected void forward(ActionBase act, ActResult cb, BaseDevice.SendOptions options)
{
    for(MessageProcessor i: getControllers())
        i.dispatchReplyAsync(act, cb, options);
}

protected void forward(ActionBase acts[], ActResult cb, BaseDevice.SendOptions options)
{
    for(MessageProcessor i: getControllers())
        i.dispatchAllReplyAsync(acts, cb, options);
}

protected void forwardNoResult(ActionBase act, ActResult cb)
{
    for(MessageProcessor i: getControllers())
        i.notify(act, cb);
}

//==================================================================================================
@Override
public String toString() { return "TagController: { tag: " + tag + " }"; }

//==================================================================================================
} // class TagController
