/*
 * Wi-Fi subnet that is a WanNet over TimeoutComm endpoints, and only passes its settings, owner
 * and broadcast address to that constructor.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.network.NetworkConfig;

/** Wifi通信类(使用子网IP地址)
 */
public class WifiComm extends WanNet<TimeoutComm>
{
	public WifiComm(NetworkConfig.DeviceEntry baseInfo, NetManager owner, CommAddr.IpAddr bcAddr)
	{
		super(baseInfo, owner, bcAddr);
	}
}
