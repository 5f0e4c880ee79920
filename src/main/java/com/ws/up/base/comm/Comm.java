/*
 * Base class for one communication endpoint: it holds the remote address, created lazily by the
 * subclass, the last signal strength and a status code. Every change to these reaches the
 * registered CommListeners. Received packets are handed to each listener on the serial task pool.
 * Subclasses supply read-sends and write-sends, creating the address, and whether a connection is
 * possible; destroy marks status 10, resets and drops all listeners.
 */
package com.ws.up.base.comm;

import com.ws.utils.ListenerList;
import com.ws.utils.TaskPool;

/**
 * 通信对象基类，支持通信对象通用功能：
 * - 发送请求
 * - 接收数据
 * - 管理状态监听者
 * */
public abstract class Comm
{
	/** 上一次的信号强度（-100000表示无效） */
	protected double rssi = -100000.0;
	
	/** 通信逻辑互斥锁 */
	private final Object lock = new Object();

    /** 发送使用的地址对象：如 蓝牙地址、或IP地址 */
	protected volatile CommAddr addr = null;

	/** 通信的状态监听者 */
	protected ListenerList<CommListener> listeners = new ListenerList<>();

	/** 通信的当前状态代码 */
	protected int status = 1;

	/** 检查rssi值是否有效 */
	public static boolean isValidRssi(double r)
	{ return r != -100000.0 && r < 0 && r > -127; }

	/** 获取主机地址 */
	public CommAddr getAddr() 
	{ 
		// Double-checked creation under lock, so createAddr runs once even if several threads ask
		// first.
		if(addr == null)
			synchronized(lock)
			{
				if(addr == null) addr = createAddr();
			}
		return addr; 
	}

	protected abstract CommAddr createAddr();
	
	/** 设置最新的信号强度，并向外层发出通知 */
	protected void setRssi(double r) 
	{ 
		// rssi and status listeners are called only on a change, and synchronously on the caller's
		// thread.
		if(rssi != r)
		{
			rssi = r; 
			listeners.forEach((l) -> l.onRssi(getAddr(), rssi)); 
		}
	}
	
	/** 设置通信状态，并向外层发出通知 */
	protected void setStatus(int newStatus)
	{ 
		if(newStatus != status)
		{
			int oldStatus = status;
			status = newStatus;
				listeners.forEach(new ListenerList.Action<CommListener>() 
				{
					@Override
					public void run(CommListener lsn) { lsn.onStatus(getAddr(), newStatus, oldStatus); }
				});
		}
	}

	/** 由通信对象获得数据反馈：会通知所有监听者  */
	public void deliver(DataPacket dp)
	{
		// Each onReceive is posted separately to the serial pool and gets the addr field as it is,
		// without getAddr's lazy creation.
		listeners.forEach((CommListener lsn) -> TaskPool.getSerialPool().post(() -> lsn.onReceive(addr, dp)));
	}
	
	/** 添加状态监听者 */
	public void addListener(CommListener listener) { listeners.add(listener); }
	
	/** 默认发送：以3000毫秒超时调用{@link #sendRead} */
	public boolean send(DataPacket dp, StateListener sl) { return sendRead(dp, sl, 3000); }

	/**
	 * 请求执行写发送
	 * @param data 要发送的数据
	 * @param stateListener 发送状态监听者
	 * @param timeout 发送请求的过期时间
	 * @return 成功提交发送请求时返回true
	 * */
	public abstract boolean sendWrite(DataPacket data, StateListener stateListener, long timeout);
	
	/** 初始化通信的内部组件 */
	public void reset()
	{
		// -10000 differs from the -100000 marker, but isValidRssi still rejects it because it is
		// not above -127; values such as -60 pass, 0 fails.
		setRssi(-10000.0);
		setStatus(1);
	}

	/** 请求执行读发送：成功提交发送请求时返回true */
	public abstract boolean sendRead(DataPacket data, StateListener stateListener, long timeout);
	
	/** 通信结果通知监听者 */
    static public class CommListener
    {
    	/** 接收到一个数据 */
        public void onReceive(CommAddr addr, DataPacket dp) {}
        
        /** 通信状态发生了变化 */
        public void onStatus(CommAddr addr, int newVal, int oldVal) {}
        
        /** 信号强度变化了 */
        public void onRssi(CommAddr addr, double newVal) {}

		/** 发送结果反馈 */
		public void onSendResult(CommAddr addr, DataPacket dp){}
	}

	/**
	 * 发送请求：封装的是{@link DataPacket}
	 */
	public static final class PendingRequest
	{
		/**
		 * Left null by the constructor; whoever handles the request sets it.
		 */
		public Runnable onDone = null;
		/** 要发送数据的对象 */
		public DataPacket data;
		/** 用于等待发送结果的监听者 */
		public StateListener target;
		/** 请求超时时间 */
		public long timeout;
		/** 请求开始时间 */
		public long startTime;
		/** 请求被执行的次数*/
		public int retryCount = 0;

		public PendingRequest(DataPacket data, StateListener target, long timeout)
		{
			this.data = data;
			this.target = target;
			this.timeout = timeout;
			// startTime is fixed at creation, so time spent in a queue counts against timeout.
			startTime = System.currentTimeMillis();
		}
	}

	/** 返回通信状态码 */
	public int getStatus() { return status; }

	/** 返回通信主机信号强度 */
	public double getRssi() { return rssi; }

	/** 返回此通信的通道状态监听者：缺省为null */
	public IoStateMachine.IoPortListener getChannelState() { return null; }

	/**
	 * 发送请求的监听者，供请求源处理发送后状态
	 */ 
	static public class StateListener 
	{
		/** 请求发送成功 */
        public void onSent(DataPacket dp, int timeCost) {}

        /** 发送处理失败 */
        public void onFailed(DataPacket dp, int retried) {}
	}
	
	/** 返回状态监听者的数量 */
	public int getQueueSize() { return listeners.size(); }
	
	/** 返回通信描述信息 */
	@Override
	public String toString() { return "hostAddr: " + getAddr() + ", rssi: " + getRssi() + ", status: " + getStatus(); }

	/** 销毁通信对象：设置状态10、重置并清空监听者 */
	public void destroy() { setStatus(10); reset(); listeners.clear(); }

	/**
	 * 移除状态监听
	 * @param l 监听者对象
	 */
	public void removeListener(CommListener l) { listeners.remove(l); }

	/** 返回当前连接是否有效 */
	public abstract boolean isConnectable();
}
