/*
 * Connects to one IP address through two IoStateMachine channels, one for read-sends and one for
 * write-sends, that share the caller's IoHandler. Sends go straight to a channel without a queue,
 * and only while the handler is present and enabled. The handler is asked on connect and told on
 * disconnect. Status is 4 on construction and after markActive, and checkTimeout sets 6 once
 * nothing has been active for 30 s.
 */
package com.ws.up.base.comm;


/** 互联网通信：地址必须是IP地址 */
public class IpComm extends BaseNetDetector
{
	/** 保存网络数据处理器 */
	private IoStateMachine.IoHandler handler = null;

	/** 通信状态变化监听者 */
	private IoStateMachine.IoPortListener channelState = null;

	/** 最后一次数据传递时间 */
	private long lastActiveTime = 0;

	/** 创建TCP/IP通信对象 */
	public IpComm(CommAddr a, IoStateMachine.IoHandler h)
	{
		if(h == null || a == null)
			throw new RuntimeException("remote address & port can not be null!");
		addr = a;
		handler = h;

		readChannel = new CommChannel(true, handler, this);
		writeChannel = new CommChannel(false, handler, this);
		// The anonymous listener over both channels is what getChannelState hands out.
		channelState = new IoStateMachine.IoPortListener(readChannel, writeChannel)
		{

		};
		// The address type is checked after the channels are built, so a non-IP address throws
		// only after they exist.
		if(!(addr.getAddrImp() instanceof CommAddr.IpAddr))
			throw new RuntimeException("Remote address(" + addr + ") is not an ip address!");
		
		setStatus(4);
	}

	private static class CommChannel extends IoStateMachine
	{
		public CommChannel(boolean read, IoStateMachine.IoHandler handler, IpComm cm)
		{
			super(read, handler, cm);
		}
	}

	/** 读通信通道 */
	private CommChannel readChannel = null;

	/** 写通信通道 */
	private CommChannel writeChannel = null;

	/** 直接发送数据：不加入发送队列 */
	@Override
	public boolean sendWrite(DataPacket dp, StateListener r, long timeout)
	{
		return handler != null && handler.isEnabled() && writeChannel.send(dp, r, timeout);
	}

	@Override
	public void reset()
	{
		// The handler's onDisconnect result is ignored here; both channels then complete their
		// current request with code 2 before the base reset sets status 1.
		canRetry();
		readChannel.completeRequest(null, 2);
		writeChannel.completeRequest(null, 2);

		super.reset();
	}

	@Override
	public boolean sendRead(DataPacket dp, StateListener r, long timeout)
	{
		return handler != null && handler.isEnabled() && readChannel.send(dp, r, timeout);
	}

	@Override
	public void destroy()
	{
		// reset runs while the handler is still set, so onDisconnect reaches it; super.destroy
		// runs reset again, and by then canRetry returns true without a handler.
		reset();
		handler = null;
        
		readChannel.release();
		writeChannel.release();
		
		channelState = null;
		
		super.destroy();
	}

	@Override
	public boolean isConnectable()
	{
		return handler != null && handler.onConnect(this);
	}

	@Override
	protected CommAddr createAddr() { return addr; }

	@Override
	public IoStateMachine.IoPortListener getChannelState() { return channelState; }

	@Override
	@Deprecated
	protected void onQueueChanged() {}

	/** 通知保存的网络处理器断开：如 指定对象的{@link IoStateMachine.IoHandler#onDisconnect}方法被调用；没有处理器时返回true */
	public boolean canRetry()
	{
		return handler == null || handler.onDisconnect(this);
	}

	/** 更新最后活动时间 */
	public void markActive()
	{
	    lastActiveTime = System.currentTimeMillis();
	    setStatus(4);
	}

	/** 检测通信是否超时：距最后活动时间超过30秒且状态不是6时，将状态设置为6 */
	public void checkTimeout()
	{
		// lastActiveTime starts at 0, so a call before any markActive sets status 6 right away;
		// after markActive, status 6 comes only when 30000 ms have passed.
		if(System.currentTimeMillis() - lastActiveTime < 30000 || super.getStatus() == 6) return;

		setStatus(6);
	}
}
