/*
 * Base for a network manager that hands each DataPacket to the Comm found for its address and does
 * nothing while the manager is disabled. It passes subnet state changes and per-endpoint events on
 * to its own listener lists. It keeps its own state code, starting at -1 so the first real state
 * always causes a notice. Subclasses create and find Comm objects and subnets and decide whether
 * the manager is enabled.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.ListenerList;

/** 基础网络通信管理器，它将：
 * <ul>
 *   <li>管理子网</li>
 *   <li>查找地址对应的通信对象并发送请求</li>
 * </ul> 
 */
public abstract class CommManager implements PacketSink
{
	public static class CommManagerListener
	{
		public void onChanged(int val) {}
		/**
		 * lanListener calls this on every listener, and the default throws NullPointerException,
		 * so listeners must override it.
		 */
		public void onLanChanged(CommLan lan, int newVal, int oldVal) { throw null; }
		public void onManagerChanged(CommManager manager, int newState, int oldState){}
	}

	protected int state = -1;
	/** 网络管理器状态监听者 */
	protected ListenerList<CommManagerListener> listeners = new ListenerList<>();

	/** 侦听子网状态的变化 (用于对外通知) */
	protected CommLan.LanStateListener lanListener = (lan, newVal, oldVal) ->
		listeners.forEach((lsn) -> lsn.onLanChanged(lan, newVal, oldVal));
	
	/** 获取封装的配置信息 */
	public abstract NetDetector getCommConfig();
	
	/** 网络事件通知监听 **/
	public final ListenerList<NetListener> commEvents = new ListenerList<>();

	/** 其实是对Comm的listeners进行了封装 */
	public final ListenerList<Comm.CommListener> commListeners = new ListenerList<>();

	/** 将通信对象的事件转发到{@link #commListeners} */
	protected final Comm.CommListener commListener = new Comm.CommListener()
	{
		@Override
		public void onRssi(CommAddr addr, double newVal) { commListeners.forEach(l -> l.onRssi(addr, newVal)); }
		
		@Override
		public void onStatus(CommAddr addr, int newVal, int oldVal) { commListeners.forEach(l -> l.onStatus(addr, newVal, oldVal)); }

		@Override
		public void onReceive(CommAddr addr, DataPacket dp) { commListeners.forEach(l -> l.onReceive(addr, dp)); }

		@Override
		public void onSendResult(CommAddr addr, DataPacket dp) { commListeners.forEach(l -> l.onSendResult(addr, dp)); }
	};
	
	/** 设置当前状态并通知 */
	protected void setState(int newState)
	{
		if(newState != state)
		{
			int oldState = state;
			state = newState;
			// Passes the field, which already holds newState, so listeners get the same values as
			// in setStateChanged.
			listeners.forEach(l -> l.onManagerChanged(this, state, oldState));
		}
	}
	
	/** 设置当前状态并通知新状态 */
	protected void setStateChanged(int newState)
	{
		if(newState != state)
		{
			int oldState = state;
			state = newState;
			getClass().getSimpleName();
			listeners.forEach((l) -> l.onManagerChanged(this, newState, oldState));
		}
	}
	
	/** 查找地址对应的通信对象并以3000毫秒超时发送
	 *  @return 成功提交发送请求时返回true，否则false */
	@Override
	public boolean send(DataPacket dp, Comm.StateListener exitListener)
	{
		if(!isEnabled()) return false;
		Comm c = findComm(dp.addr);
		// A null result from findComm or a disabled manager gives false; a found Comm gets a
		// read-send with a 3000 ms timeout.
		return c != null && c.sendRead(dp, exitListener, 3000);
	}
	
	/** 投递数据包给其地址{@link DataPacket#addr}所对应的通信对象 */
	@Override
	public /*final*/ void deliver(DataPacket dp)
	{
		// Incomplete packets are dropped without notice; the send has no listener and a timeout of
		// -1.
		if(dp == null || dp.dest == null || dp.addr == null || !isEnabled()) return;
		Comm c = findComm(dp.addr);
		if(c != null) c.sendRead(dp, null, -1);
	}
	
	/** 查找地址对应的通信对象并以3000毫秒超时写发送 */
	@Override
	public boolean sendRead(DataPacket dp, Comm.StateListener sl)
	{
		if(!isEnabled()) return false;
		Comm c = findComm(dp.addr);
		// Despite the method's name, this routes to the Comm's sendWrite with a 3000 ms timeout.
		return c != null && c.sendWrite(dp, sl, 3000);
	}
	
	/** 添加CommManager状态监听者 */
	public void addListener(CommManagerListener listener) { listeners.add(listener); }
	public void removeListener(CommManagerListener listener) { listeners.remove(listener); }

	/** 按网络配置启用 */
	public abstract boolean enable(NetworkConfig.DeviceEntry config);

	/** 根据地址创建通信对象 */
	public abstract Comm getComm(CommAddr addr);
	
	/** 查找地址匹配的通信对象
	 * @param addr 通信对象对外接收信息的地址 */
	public abstract Comm findComm(CommAddr addr);

	/** 获取与标识匹配的LAN对象 */
	public abstract CommLan getLan(UniId uniId);

	/** 根据网络配置获得一个CommLan对象 */
	public abstract CommLan getLanByConfig(NetworkConfig.DeviceEntry info);

	/** @return 返回管理器状态 */
	public int getState() { return state; }

	protected abstract boolean isEnabled();
}
