/*
 * Each run refreshes owner.monitor and, 20 seconds later on the serial TaskPool, closes the
 * CoreData singleton's gateway if the task's five-minute idle timer has expired.
 */
package com.ws.up.frame;

import com.ws.utils.TaskPool;
import com.ws.utils.Util;

/**
 * Idle检查工作
 */
class IdleCheckTask implements Runnable
{
	final CoreData owner;
	
	IdleCheckTask( CoreData owner )
	{
		this.owner = owner;
		
		idleTimer = new Util.IdleTimer( 300000L ); //5分钟
	}
	
	@Override
	public void run()
	{
		owner.comms.getCommConfig().startDetect();
		
		TaskPool.getSerialPool().schedule( () -> {
			if( idleTimer.isExpired() ) //如果空闲
			{
				CoreData.getInstance().comms.getCommConfig().stopDetect(); //执行关闭工作
			}
			
		}, 20000L );
	}
	
	private Util.IdleTimer idleTimer;
}
