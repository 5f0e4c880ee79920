/*
 * Re-broadcasts every network event it receives as a NetworkEventListener to the listeners held in
 * owner.networkEventListeners, so code registered with CoreData sees the same event stream as this
 * forwarder. Each override captures its arguments in a lambda and hands it to dispatch, whose
 * delivery rules then apply to every registered listener. No event is filtered, reordered or
 * altered here, and the class keeps no state beyond the owner reference.
 */
package com.ws.up.frame;

import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.SendRequest;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;

class NetworkEventForwarder implements NetworkEventDispatcher.NetworkEventListener 
{
	/**
	 * Shared CoreData instance whose networkEventListeners collection receives every forwarded
	 * event; set once in the constructor.
	 */
	final CoreData owner;
	
	NetworkEventForwarder( CoreData owner )
	{
		this.owner = owner;
	}
	
	/**
	 * The only event without a GlobalNetwork argument; the no-argument call is passed on as is.
	 */
	@Override
	public void onReset()
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onReset();
		} );
	}
	
	/**
	 * isRequestNotResponse is passed through untouched, so requests and responses both reach
	 * listeners through this one method and listeners must test the flag themselves.
	 */
	@Override
	public void onRequest( final SendRequest request, final boolean isRequestNotResponse )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onRequest( request, isRequestNotResponse );
		} );
	}
	
	@Override
	public void onLoaded( final GlobalNetwork network )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onLoaded( network );
		} );
	}
	
	/**
	 * Argument order stays newNetwork then oldNetwork; swapping them here would invert every
	 * listener's view of the switch.
	 */
	@Override
	public void onSwitched( final GlobalNetwork newNetwork, final GlobalNetwork oldNetwork )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onSwitched( newNetwork, oldNetwork );
		} );
	}
	
	@Override
	public void onRunItemAdded( final GlobalNetwork network, final NetworkConfig.CreateRunItem item )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onRunItemAdded( network, item );
		} );
	}
	
	@Override
	public void onConfigAdded( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig config )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onConfigAdded( network, config );
		} );
	}
	
	/**
	 * updateFlags is forwarded as received; this class never decodes it, so its bit meanings are
	 * defined by the sender and the listeners.
	 */
	@Override
	public void onConfigUpdated( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig config, final int updateFlags )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onConfigUpdated( network, config, updateFlags );
		} );
	}
	
	/**
	 * The same TlvMap object is handed to each listener inside the lambda, so a change one
	 * listener makes to it is visible to listeners called after it.
	 */
	@Override
	public void onConfigTlvsUpdated( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig config, final TlvMap tlvMap )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onConfigTlvsUpdated( network, config, tlvMap );
		} );
	}
	
	@Override
	public void onCreateItemAdded( final GlobalNetwork network, final NetworkConfig.CreateItem item )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onCreateItemAdded( network, item );
		} );
	}
	
	/**
	 * Despite the Added name it carries updateFlags like the set events, forwarded unchanged.
	 */
	@Override
	public void onStatusAdded( final GlobalNetwork network, final NetworkConfig.NetworkStatusConfig config, final int updateFlags )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onStatusAdded( network, config, updateFlags );
		} );
	}
	
	@Override
	public void onContentSet( final GlobalNetwork network, final NetworkConfig.ContentTrans contentTrans )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onContentSet( network, contentTrans );
		} );
	}
	
	/**
	 * pos is forwarded with no range check; any bounds rule on it is left to the listeners.
	 */
	@Override
	public void onContentSetAt( final GlobalNetwork network, final NetworkConfig.ContentTrans contentTrans, final int pos )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onContentSetAt( network, contentTrans, pos );
		} );
	}
	
	@Override
	public void onLinkSet( final GlobalNetwork network, final NetworkConfig.NetworkLinkConfig link, final int updateFlags )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onLinkSet( network, link, updateFlags );
		} );
	}
	
	@Override
	public void onColorSet( final GlobalNetwork network, final NetworkConfig.ColorRecord colorRecord )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onColorSet( network, colorRecord );
		} );
	}
	
	@Override
	public void onEntrySet( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onEntrySet( network, entry );
		} );
	}
	
	/**
	 * Paired with onEntryLanRemoved: this event passes the new LanInfo, while the removal passes
	 * the old one.
	 */
	@Override
	public void onEntryLanSet( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry, final CommLan.LanInfo newInfo )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onEntryLanSet( network, entry, newInfo );
		} );
	}
	
	/**
	 * onAddressSet and onTripleSet share one shape, a config object plus updateFlags, both passed
	 * through unchanged.
	 */
	@Override
	public void onAddressSet( final GlobalNetwork network, final NetworkConfig.NetworkAddressConfig setup, final int updateFlags )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onAddressSet( network, setup, updateFlags );
		} );
	}
	
	@Override
	public void onTripleSet( final GlobalNetwork network, final NetworkConfig.NetworkTripleConfig triple, final int updateFlags )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onTripleSet( network, triple, updateFlags );
		} );
	}
	
	/**
	 * Forwards the message together with its NetworkMessage.MessageStatus without inspecting
	 * either.
	 */
	@Override
	public void onMessageStatus( final GlobalNetwork network, final NetworkConfig.NetworkMessage message, final NetworkConfig.NetworkMessage.MessageStatus status )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onMessageStatus( network, message, status );
		} );
	}
	
	/**
	 * onStopped and onClosed are separate events delivered through separate listener methods; this
	 * class does not merge or order them.
	 */
	@Override
	public void onStopped( final GlobalNetwork network )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onStopped( network );
		} );
	}
	
	/**
	 * Removal events mirror the add events above one for one, each forwarded with the removed
	 * object itself.
	 */
	@Override
	public void onRunItemRemoved( final GlobalNetwork network, final NetworkConfig.CreateRunItem createRunItem )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onRunItemRemoved( network, createRunItem );
		} );
	}
	
	@Override
	public void onConfigRemoved( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig devConfig )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onConfigRemoved( network, devConfig );
		} );
	}
	
	@Override
	public void onCreateItemRemoved( final GlobalNetwork network, final NetworkConfig.CreateItem item )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onCreateItemRemoved( network, item );
		} );
	}
	
	@Override
	public void onContentRemoved( final GlobalNetwork network, final NetworkConfig.ContentTrans contentTrans )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onContentRemoved( network, contentTrans );
		} );
	}
	
	@Override
	public void onColorRemoved( final GlobalNetwork network, final NetworkConfig.ColorRecord colorRecord )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onColorRemoved( network, colorRecord );
		} );
	}
	
	@Override
	public void onEntryRemoved( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onEntryRemoved( network, entry );
		} );
	}
	
	@Override
	public void onEntryLanRemoved( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry, final CommLan.LanInfo oldInfo )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onEntryLanRemoved( network, entry, oldInfo );
		} );
	}
	
	/**
	 * Like onLoaded, onStopped and onClosed, it carries only the GlobalNetwork as payload.
	 */
	@Override
	public void onSynced( final GlobalNetwork network )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onSynced( network );
		} );
	}
	
	/**
	 * Change events for run and create items sit beside their add and remove events, and all three
	 * reach listeners through distinct methods.
	 */
	@Override
	public void onRunItemChanged( final GlobalNetwork network, final NetworkConfig.CreateRunItem createRunItem )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onRunItemChanged( network, createRunItem );
		} );
	}
	
	@Override
	public void onCreateItemChanged( final GlobalNetwork network, final NetworkConfig.CreateItem item )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onCreateItemChanged( network, item );
		} );
	}
	 
	@Override
	public void onClosed( final GlobalNetwork network )
	{
		owner.networkEventListeners.dispatch( listener -> {
			listener.onClosed( network );
		} );
	}
}
