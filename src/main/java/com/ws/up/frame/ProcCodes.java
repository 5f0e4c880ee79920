/*
 * Defines single-method callback interfaces, so lambdas can implement them, that report a result
 * code and a message plus zero, one or two results, and aliases ErrorCodes.SdkCodes.OperationCodes
 * values as short public or private constants, in the order of the OperationCodes table. A static block checks at class load that the
 * _CODE_STR name table has exactly MAX_PROC_CODE entries, and throws otherwise so that class
 * initialisation fails.
 */
package com.ws.up.frame;

import com.ws.utils.ErrorCodes;

/**
 * 处理结果码及回调接口定义
 */
public class ProcCodes
{
	/**
	 * 系统处理状态回调接口
	 */
	public interface StatusCallback
	{
		/**
		 * 状态返回
		 * @param procCode 状态返回码
		 * @param message 状态说明
		 */
		public void onStatus( int procCode, String message );
	}
	/**
	 * 单结果返回接口
	 * @param <PARAM1>
	 */
	public interface ResultCallback< PARAM1 >
	{
		/**
		 * 结果返回
		 * @param procCode 状态返回码
		 * @param message  状态说明
		 * @param result   返回结果
		 */
		public void onResult( int procCode, String message, PARAM1 result );
	}
	/**
	 * 双结果返回接口
	 * @param <PARAM1>
	 * @param <PARAM2>
	 */
	public interface BiResultCallback< PARAM1, PARAM2 >
	{
		/**
		 * 结果返回
		 * @param procCode 状态返回码
		 * @param message  状态说明
		 * @param result1  第一个返回结果
		 * @param result2  第二个返回结果
		 */
		public void onResult( int procCode, String message, PARAM1 result1, PARAM2 result2 );
	}
	//execute result
	public static final int SUCC = ErrorCodes.SdkCodes.OperationCodes.ok;           //成功
	public static final int TIMEOUT = ErrorCodes.SdkCodes.OperationCodes.timeout; //等待超时
	public static final int PARAM_ERROR = ErrorCodes.SdkCodes.OperationCodes.parametersError; //参数错误
	public static final int INTERNAL_ERROR = ErrorCodes.SdkCodes.OperationCodes.errorOccurred; //内部错误
	/**
	 * The remaining private aliases are visible only inside this class; callers compare against
	 * the public ones or the ErrorCodes originals.
	 */
	public static final int UNEXPECTED_ERROR = ErrorCodes.SdkCodes.OperationCodes.illegalOperation; //未预料到的错误
	public static final int NOT_SUPPORTED = ErrorCodes.SdkCodes.OperationCodes.operationNotSupported;  //操作不支持
	public static final int NOT_EXIST = ErrorCodes.SdkCodes.OperationCodes.targetNotExist;  //操作目标不存在
	private static final int TOO_BUSY = ErrorCodes.SdkCodes.OperationCodes.systemBusy; //系统繁忙
	private static final int SUCC_PARTLY = ErrorCodes.SdkCodes.OperationCodes.partialOperationFailed; //部分成功
	private static final int TIMEOUT_PARTLY = ErrorCodes.SdkCodes.OperationCodes.partialOperationTimedOut; //部分超时
	public static final int FAILED = ErrorCodes.SdkCodes.OperationCodes.operationFailed; //失败
	public static final int REJECTED = ErrorCodes.SdkCodes.OperationCodes.operationRejected; //被拒绝
	
	private static final int MAX_PROC_CODE = 13;
	
    /**
     * Twelve names in the order of the constants above plus a trailing placeholder, thirteen in
     * all to match MAX_PROC_CODE; adding a code means growing both together or class loading
     * fails.
     */
    private static final String[] _CODE_STR =
        {
    		"Succ","Timeout","ParamError","InternalError","UnexceptedError","NotSupported","NotExist","TooBusy",
    		"SuccPartly","TimeoutPartly",
    		"Failed","Rejected","----"
        };
    
    static
    {
        if( _CODE_STR.length != MAX_PROC_CODE )
        {
            throw new IllegalArgumentException( "Please make sure CBS.CodeStr.length == MAX_PROC_CODE" );
        }
    }
}
