/*
 * Converts AddrToSvrMapper state changes into reported CBS states and, on the main looper,
 * dispatches them to owner.stateListeners.
 */
package com.ws.up.frame;

import android.os.Handler;
import android.os.Looper;

import com.ws.up.base.comm.AddrToSvrMapper;

class StateDispatcher extends AddrToSvrMapper.StateListener
{
	final CoreData owner;
	
	StateDispatcher( CoreData owner )
	{
		this.owner = owner;
	}
	
	@Override
	public void onStateChanged( int newState )
	{
		new Handler( Looper.getMainLooper() ).post( () -> {
			
			int cbsState = -1;
			
			//转换为上报的状态值，其它状态不上报
			switch( newState )
			{
			case 0:
				cbsState = 2;
				break;
			case 1:
				cbsState = 1;
				break;
			case 2:
				// State 2 reports 3 only when logged out; unmapped states stay -1 and are dropped.
				if( owner.isLoggedIn() )
					return;
				cbsState = 3;
				break;
			case 3:
				cbsState = 0;
				break;
			}
			
			if( (cbsState != -1) )
			{
				// Copied because cbsState is reassigned, and lambdas may only capture effectively
				// final locals.
				final int fCbsState = cbsState;
				
				owner.stateListeners.dispatch( listener -> {
					listener.onCbsStateChanged( fCbsState );
				} );
			}
		} );
	}
}
