/*
 * Adds its own activity time and error counter to an IP connection. markActive2 records activity,
 * clears errors and sets status 4; onError counts failures and sets status 6 after too many;
 * isTimedOut combines both.
 */
package com.ws.up.base.comm;

/** 超时机制封装类：
 * 记录最后活动时间和出错次数，用于判断通信是否超时
 * */
public class TimeoutComm extends IpComm
{
	/** 超时时间 */
	public long timeoutMs = 30000;

	/** 上一次操作的时间 */
	public long lastActivity = 0;

	/** 创建基于超时限制的通信对象 */
	public TimeoutComm(CommAddr a, IoStateMachine.IoHandler h)
	{
		super(a, h);
	}
	
	/** 标识通信通道活动：更新上次通信时间 */
	public void  markActive2()
	{
		lastActivity = System.currentTimeMillis();
		errorCount = 0;
		setStatus(4);

	}

	/** 用于记录通信错误的次数 */
	private int errorCount = 0;
	
	/** 标识在使用该通信时出错了：超过5次则状态设为6 */
	public void onError()
	{
		errorCount ++;
		// The sixth error in a row sets status 6 and restarts the count; markActive2 also restarts
		// it.
		if(errorCount > 5)
		{
			errorCount = 0;
			setStatus(6);
		}
	}
	
	/** 检测通信是否超时：有未清除的错误，或距{@link #lastActivity}已超过{@link #timeoutMs} */
	public boolean isTimedOut()
	{
			// lastActivity starts at 0, so this is true until markActive2 is called, and it stays
			// true while any error is counted.
			return errorCount != 0 || System.currentTimeMillis() - lastActivity >= timeoutMs;
	}
}
