/*
 * Wraps ErrorCodes' code groups in level-named subclasses, instantiates each once in a static
 * block when the class loads, and delegates getMessage to ErrorCodes.getMessage.
 */
package com.ws.up.frame;

import com.ws.utils.ErrorCodes;

/**
 * 错误码定义
 */
public class ErrorCodeNames extends ErrorCodes
{
	public static class CodesLevelA extends CommonCodes
	{
	}
	
	public static class CodesLevelB extends ManagementCodes
	{
	}
	
	public static class CodesLevelC extends ResourceCodes
	{
	}
	
	public static class CodesLevelD extends AccessCodes
	{
	}
	
    static
    {
    	new CodesLevelA();
    	new CodesLevelB();
    	new CodesLevelB();
    	new CodesLevelC();
    	new CodesLevelD();
	}
    
    public static String getMessage( int errorCode )
    {
    	return ErrorCodes.getMessage( errorCode );
    }
}
