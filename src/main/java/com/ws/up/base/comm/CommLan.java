/*
 * Base class for a short-range subnet such as Wi-Fi or BLE: it holds the subnet's settings and a
 * state code whose names come from LanState. setState tells LanStateListeners on the serial pool,
 * spacing notices at least 30 ms apart, and state 7 (closed) is final. stop closes the subnet and
 * drops the listeners a few seconds later. Subclasses supply the local address and build Comm
 * objects for remote addresses. Nested bean classes describe a local network, Wi-Fi link, access
 * point or BLE device for callers.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Beans;
import com.ws.utils.ListenerList;
import com.ws.utils.TaskPool;

import java.util.Objects;

/** 子网网络属性类：适用于Wifi、BLE通信等短程通信。主要作用： 
 * - 根据传入{@link NetworkConfig.DeviceEntry}参数确定组网类型
 * - 是所建立子网对象的基类
 * */
public abstract class CommLan
{
	static public class LanState
	{
		/** 返回指定状态代码的名称：超出范围时视为0 */
		public static String nameOf(int s)
		{
			// Codes outside 0–8 are named as 0, so nameOf(9) gives "UNREACHABLE".
			if(s < 0 || s > 8) s = 0;
			return stateNames[s];
		}
		
		/** 当前状态值 */
		int value;
		
		/** 用于保存状态名：对应于状态值 */
		private static final String[] stateNames = { "UNREACHABLE", "NOT_INITED", "CONNECTING", "CONNECTED", "ROAMING", "DISCONNECTING", "DISCONNECTED", "CLOSED", "INVALID" };
		static { if(stateNames.length != 9) throw new IllegalArgumentException("Please make sure LanState.MAX_STATE == statStr.length!"); }
		
		/** 返回状态码 */
		public int getValue() { return value; }
		
		/** 返回状态码的名称 */
		public String getName() { return nameOf(value); }
		
		public LanState(int newValue) { value = newValue; }
		
		public LanState(LanState src)
		{
			value = src.value;
		}
		
		@Override
		public String toString() { return getName() + "[" + value + "]"; }
	}

	public interface LanStateListener { void onLanStateChanged(CommLan lan, int newVal, int oldVal); }

	/** 扫描器回调：开始、状态变化、停止 */
	public static class LanCallback<Scanner>
	{
		public void onStarted()
		{
			// The default callbacks throw NullPointerException, so any subclass whose method gets
			// called must override it.
			throw null;
		}

		public void onChanged(Scanner o, int i, int i1)
		{
			throw null;
		}

		public void onStopped()
		{
			throw null;
		}
	}
	
	/** 子网的状态 */
	private LanState state = new LanState(1);
	
	/** 【非线程安全】：保存子网的基础信息，用于描述和识别子网 */
	protected NetworkConfig.DeviceEntry config;
	
	/** 该子网的唯一标识id（缺省为{@link UniId#MAC_ID}）*/
	protected UniId uniId = UniId.MAC_ID;
	
	/** 本地网络地址 */
	protected CommAddr addr = null;
	
	/** 子网状态监听者的集合 */
	public ListenerList<LanStateListener> lanListeners = new ListenerList<>();

	/** 上一次通知的调度时间，用于防止网络变化事件太多 */
	private long lastNotifyTime = 0;
	
	/** 创建子网对象 */
	public CommLan(NetworkConfig.DeviceEntry baseInfo)
	{
		if(baseInfo == null)
			throw new IllegalArgumentException("CommLan cannot init with a null-config!");
		config = baseInfo;
	}
	
	/** 获取当前子网的基础信息（只读） */
	public NetworkConfig.DeviceEntry getConfig()
	{
		return config;
	}
	
	/** 获取当前子网的状态（每次返回一个拷贝）*/
	public LanState getStateObj() { return new LanState(state); }
	
	/** 获取子网唯一标识id */
	public UniId getUniId()
	{
		// Returns the lanId from config, not the uniId field; null only if config is null.
		return (config != null ? config.lanId : null);
	}
	
	/** 获取本地网络地址（只读） */
	public abstract CommAddr getAddr();
	
	/** 启动当前子网 */
	public void onStart()
	{
		
	}
	
	/** 停止当前子网：状态设为7，并在3秒后清空监听者 */
	public void stop() 
	{
		// Listeners are cleared only on the first close, 3 s later, so the state-7 notice that
		// setState posts with a short delay can still reach them.
		boolean closed = (state.value == 7);
		setState(7);
		
		if(!closed)
		TaskPool.getSerialPool().postDelayed(lanListeners::clear, 3000);
	}
		
	/** 设置子网状态并通知监听者
	 * 【注意】状态7（关闭）后不再改变 */
	public void setState(int newState)
	{
		int oldState = state.value;
		// 1. 一旦关闭，无法重新打开。如果要继续使用，请重新分配对象
		if(oldState == 7) return;

		state.value = newState;

		long timeNow = System.currentTimeMillis();
		long delay;
		synchronized(this)
		{
			long t = timeNow - lastNotifyTime;
			// Example: a notice at 1000 ms gets delay 0; one at 1010 gets 20 and is due at 1030;
			// one at 1015 gets 45 and is due at 1060.
			delay = (t >= 30 ? 0 : 30 - t);
			lastNotifyTime = timeNow + delay;
		}
		// delay>0 时避免了过于频繁的事件通知
		TaskPool.getSerialPool().postDelayed(() -> lanListeners.forEach((l) -> l.onLanStateChanged(this, newState, oldState)), delay);
	}
	
	/** 返回当前子网属性的描述字符串 */
	@Override
	public String toString()
	{
		return "baseInfo: " + config + ", state: " + state;
	}
	
	/** 创建子网通信对象 */
	abstract public Comm createComm(CommAddr h);

	/** 本地WiFi信息 */
	public static class WifiInfo2 extends LanInfo
	{
		public CommAddr.MacAddr bssid;

		public WifiInfo2() { state = 2; }

		@Override
		public boolean equals(Object o)
		{
			// Equal only when the base fields match and the BSSID also matches.
			return super.equals(o) && o instanceof WifiInfo2 && Objects.equals(bssid, ((WifiInfo2)o).bssid);
		}
		
		@Override
		public int hashCode() { return Objects.hashCode(bssid) | super.hashCode(); }
		
		@Override
		public String toString()
		{
			return super.toString() + ", BSSID = " + bssid + ", hostAddr = " + hostAddr;
		}
	}

	/** 热点信息 */
	public static class ApInfo extends WifiInfo2
	{
		public String ssid;
		public String password;

		@Override
		public String toString() { return super.toString() + ", SSID = " + ssid + ", PSW = " + password; }
	}

	/** 蓝牙设备信息 */
	public static class BleInfo extends LanInfo
	{
		public UniId uniId2 = new UniId(0, 0);

		/**
		 * state 1 is the type code of this info, passed to lanTypeName by toString.
		 */
		public BleInfo(UniId gwLanId, double rssi) { state = 1; uniId2 = gwLanId; this.rssi = rssi; }
	}
	
	/** 本地网络模块信息描述 */
	public static class LanInfo extends Beans.CopyableBean<LanInfo>
	{
		/** 类别值 */
		public int state = 6;
		/** 网络的唯一标识 */
		public UniId uniId = new UniId(0, 0);
		/** 该子网是否可以到达互联网服务器 */
		public boolean svrReachable = false;
		/** 子网当前状态，名称见{@link LanState#nameOf(int)} */
		public int lanState = 1;
		/** 信号强度，其中 -100000 表示无效 */
		public double rssi = -100000.0;
		/** 主机地址 */
		public CommAddr hostAddr = null;
		/** 本地广播地址 */
		public CommAddr broadcastAddr = null;
		
		@Override
		public LanInfo clone()
		{
			LanInfo li = super.clone();
			// 深拷贝标识
			li.uniId = uniId.clone();
			li.state = state;
			li.lanState = lanState;
			li.svrReachable = svrReachable;
			return li;	
		}
		
		/** 判断对象的状态<b>state</b>和<b>uniId</b>是否<b>完全</b>相等 */
		@Override
		public boolean equals(Object obj)
		{
			// Only state and uniId count, so two infos that differ in rssi or addresses are still
			// equal; hashCode ORs the same two values.
			return obj == this || (obj != null && obj instanceof LanInfo && state == ((LanInfo) obj).state && uniId.equals(((LanInfo) obj).uniId));
		}
		
		@Override
		public int hashCode() { return state | uniId.hashCode(); }
		
		@Override
		public String toString()
		{
			return "[" + NetworkConfig.DeviceEntry.lanTypeName(state) + "" + (svrReachable ? "INTERNET" : "") + "]" + uniId + ", svrReachable:" + svrReachable +
				", rssi: " + rssi + ", state: " + LanState.nameOf(lanState) +
				", hostAddr: " + hostAddr + ", broadcastAddr: " + broadcastAddr;
		}
	}
}
