/*
 * Relays gateway network and device-config events to owner.gatewayListeners, one dispatch per
 * event, leaving gateway events not overridden here to the no-op base class; only device
 * connection does more than forward.
 */
package com.ws.up.frame;

import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;

class NetworkListener extends NetworkEventDispatcher.NoOpGatewayListener
{
	final CoreData owner;
	
	NetworkListener( CoreData owner )
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public void onGatewayAdded( final GlobalNetwork network )
	{	
		owner.gatewayListeners.dispatch( listener -> {
			listener.onGatewayAdded( network );
		} );
	}
	
	@Override
	public void onDeviceGatewayAdded( final NetworkConfig.DeviceBaseConfig devConfig )
	{	
		owner.gatewayListeners.dispatch( listener -> {
			listener.onDeviceGatewayAdded( devConfig );
		} );
	}
	
	@Override
	public void onDeviceGatewayAdded( final NetworkConfig.DeviceBaseConfig devConfig, final DeviceLowInfo lowInfo )
	{
		// The device context is reloaded before the check, so it is fresh even when listeners are
		// not told.
		owner.vendors.getConfig( devConfig.devId, true );
		
		// Listeners hear of the connection only for devices the vendor configuration knows, or for
		// any device when SysConfig.supportNotValidDev is set.
		if( owner.vendors.isReady( devConfig.devId ) || SysConfig.supportNotValidDev )
		{
			owner.gatewayListeners.dispatch( listener -> {
				listener.onDeviceGatewayAdded( devConfig, lowInfo );
	        } );
		}
	}
	
	@Override
	public void onGatewayRemoved( final GlobalNetwork network )
	{	
		owner.gatewayListeners.dispatch( listener -> {
			listener.onGatewayRemoved( network );
		} );
	}
}
