/*
 * Re-broadcasts every network event it receives as a NetworkListener to the listeners held in
 * owner.networkListeners, so code registered with CoreData sees the same event stream as the
 * networks CoreData attaches this forwarder to. Each override captures its arguments in a lambda and hands it to dispatch, whose
 * delivery rules then apply to every registered listener. No event is filtered, reordered or
 * altered here, and the class keeps no state beyond the owner reference.
 */
package com.ws.up.frame;

import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.BaseLowInfo;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;

class NetworkEventForwarder implements NetworkEventDispatcher.NetworkListener 
{
	/**
	 * Shared CoreData instance whose networkListeners collection receives every forwarded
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
	public void onSync()
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onSync();
		} );
	}
	
	/**
	 * isRequestNotResponse is passed through untouched, so full and partial updates both reach
	 * listeners through this one method and listeners must test the flag themselves.
	 */
	@Override
	public void onLowInfoUpdate( final BaseLowInfo request, final boolean isRequestNotResponse )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onLowInfoUpdate( request, isRequestNotResponse );
		} );
	}
	
	@Override
	public void onNetworkAdded( final GlobalNetwork network )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onNetworkAdded( network );
		} );
	}
	
	/**
	 * Argument order stays oldNetwork then newNetwork; swapping them here would invert every
	 * listener's view of the switch.
	 */
	@Override
	public void onNetworkReplaced( final GlobalNetwork oldNetwork, final GlobalNetwork newNetwork )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onNetworkReplaced( oldNetwork, newNetwork );
		} );
	}
	
	@Override
	public void onRunItemAdded( final GlobalNetwork network, final NetworkConfig.CreateRunItem item )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onRunItemAdded( network, item );
		} );
	}
	
	@Override
	public void onDeviceAdded( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig config )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onDeviceAdded( network, config );
		} );
	}
	
	/**
	 * updateFlags is forwarded as received; this class never decodes it, so its bit meanings are
	 * defined by the sender and the listeners.
	 */
	@Override
	public void onDeviceStatusChanged( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig config, final int updateFlags )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onDeviceStatusChanged( network, config, updateFlags );
		} );
	}
	
	/**
	 * The same TlvMap object is handed to each listener inside the lambda, so a change one
	 * listener makes to it is visible to listeners called after it.
	 */
	@Override
	public void onDeviceTlvsChanged( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig config, final TlvMap tlvMap )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onDeviceTlvsChanged( network, config, tlvMap );
		} );
	}
	
	@Override
	public void onCreateItemAdded( final GlobalNetwork network, final NetworkConfig.CreateItem item )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onCreateItemAdded( network, item );
		} );
	}
	
	/**
	 * It carries updateFlags like the other change events, forwarded unchanged.
	 */
	@Override
	public void onStatusConfigChanged( final GlobalNetwork network, final NetworkConfig.NetworkStatusConfig config, final int updateFlags )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onStatusConfigChanged( network, config, updateFlags );
		} );
	}
	
	@Override
	public void onContentAdded( final GlobalNetwork network, final NetworkConfig.ContentTrans contentTrans )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onContentAdded( network, contentTrans );
		} );
	}
	
	/**
	 * The change value is forwarded with no range check; any rule on it is left to the listeners.
	 */
	@Override
	public void onContentChanged( final GlobalNetwork network, final NetworkConfig.ContentTrans contentTrans, final int pos )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onContentChanged( network, contentTrans, pos );
		} );
	}
	
	@Override
	public void onLinkChanged( final GlobalNetwork network, final NetworkConfig.NetworkLinkConfig link, final int updateFlags )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onLinkChanged( network, link, updateFlags );
		} );
	}
	
	@Override
	public void onColorAdded( final GlobalNetwork network, final NetworkConfig.ColorRecord colorRecord )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onColorAdded( network, colorRecord );
		} );
	}
	
	@Override
	public void onEntryAdded( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onEntryAdded( network, entry );
		} );
	}
	
	/**
	 * Paired with onEntryLanRemoved: this event passes the new LanInfo, while the removal passes
	 * the old one.
	 */
	@Override
	public void onEntryLanChanged( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry, final CommLan.LanInfo newInfo )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onEntryLanChanged( network, entry, newInfo );
		} );
	}
	
	/**
	 * onAddressChanged and onTripleChanged share one shape, a config object plus updateFlags, both passed
	 * through unchanged.
	 */
	@Override
	public void onAddressChanged( final GlobalNetwork network, final NetworkConfig.NetworkAddressConfig setup, final int updateFlags )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onAddressChanged( network, setup, updateFlags );
		} );
	}
	
	@Override
	public void onTripleChanged( final GlobalNetwork network, final NetworkConfig.NetworkTripleConfig triple, final int updateFlags )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onTripleChanged( network, triple, updateFlags );
		} );
	}
	
	/**
	 * Forwards the message together with its NetworkMessage.MessageStatus without inspecting
	 * either.
	 */
	@Override
	public void onMessageStatusChanged( final GlobalNetwork network, final NetworkConfig.NetworkMessage message, final NetworkConfig.NetworkMessage.MessageStatus status )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onMessageStatusChanged( network, message, status );
		} );
	}
	
	/**
	 * onNetworkRemoved and onNetworkReset are separate events delivered through separate listener methods; this
	 * class does not merge or order them.
	 */
	@Override
	public void onNetworkRemoved( final GlobalNetwork network )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onNetworkRemoved( network );
		} );
	}
	
	/**
	 * Removal events mirror the add events above one for one, each forwarded with the removed
	 * object itself.
	 */
	@Override
	public void onRunItemRemoved( final GlobalNetwork network, final NetworkConfig.CreateRunItem createRunItem )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onRunItemRemoved( network, createRunItem );
		} );
	}
	
	@Override
	public void onDeviceRemoved( final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig devConfig )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onDeviceRemoved( network, devConfig );
		} );
	}
	
	@Override
	public void onCreateItemRemoved( final GlobalNetwork network, final NetworkConfig.CreateItem item )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onCreateItemRemoved( network, item );
		} );
	}
	
	@Override
	public void onContentRemoved( final GlobalNetwork network, final NetworkConfig.ContentTrans contentTrans )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onContentRemoved( network, contentTrans );
		} );
	}
	
	@Override
	public void onColorRemoved( final GlobalNetwork network, final NetworkConfig.ColorRecord colorRecord )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onColorRemoved( network, colorRecord );
		} );
	}
	
	@Override
	public void onEntryRemoved( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onEntryRemoved( network, entry );
		} );
	}
	
	@Override
	public void onEntryLanRemoved( final GlobalNetwork network, final NetworkConfig.DeviceEntry entry, final CommLan.LanInfo oldInfo )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onEntryLanRemoved( network, entry, oldInfo );
		} );
	}
	
	/**
	 * Like onNetworkAdded, onNetworkRemoved and onNetworkReset, it carries only the GlobalNetwork as payload.
	 */
	@Override
	public void onNetworkUpdated( final GlobalNetwork network )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onNetworkUpdated( network );
		} );
	}
	
	/**
	 * Change events for run and create items sit beside their add and remove events, and all three
	 * reach listeners through distinct methods.
	 */
	@Override
	public void onRunItemUpdated( final GlobalNetwork network, final NetworkConfig.CreateRunItem createRunItem )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onRunItemUpdated( network, createRunItem );
		} );
	}
	
	@Override
	public void onCreateItemUpdated( final GlobalNetwork network, final NetworkConfig.CreateItem item )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onCreateItemUpdated( network, item );
		} );
	}
	 
	@Override
	public void onNetworkReset( final GlobalNetwork network )
	{
		owner.networkListeners.dispatch( listener -> {
			listener.onNetworkReset( network );
		} );
	}
}
