/*
 * Dispatches JSON events to registered callbacks by matching the event's "uri" string against
 * routes in the order they were added. String routes match by prefix, and Pattern routes match
 * when find locates the pattern anywhere in the uri. Each matching callback runs in turn until one
 * returns false, which stops the scan.
 */
package com.ws.utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件路由
 * 根据事件中的"uri"匹配路由规则,并将事件分发到对应的回调上
 * */
public class Router
{
	/**
	 * Each key is either a String or a Pattern, and dispatch tells them apart with instanceof, so
	 * only these two types can be added.
	 */
	private ArrayList<Pair2<Object, RouteCallback>> routes = new ArrayList<Pair2<Object, RouteCallback>>();
	
	/**
	 * 路由回调
	 * 回调返回false会停止路由分发,返回true会继续向其它匹配路由进行分发
	 * **/
	public interface  RouteCallback
	{
		public boolean handle(JSONObject event);
	}
	
	/**
	 * 添加路由映射表
	 * @param path 路由路径前缀,"uri"以此开头时匹配,例如"router/test"
	 * @param callback 路由回调,当路由被分发时,callback.handle被执行
	 * **/
	public void addRoute(String path, RouteCallback callback)
	{
		if(path == null || callback == null)
		{
			throw new IllegalArgumentException("Please AddRouter with valid string-path("+path+") & callback("+callback+")!");
		}
		
		routes.add(new Pair2<Object, RouteCallback>(path, callback));
	}
	
	/**
	 * 添加路由映射表
	 * @param pattern 路由匹配的正则表达式,"uri"中能找到匹配时路由生效
	 * @param callback 路由回调,当路由被分发时,callback.handle被执行
	 * **/
	public void addRoute(Pattern pattern, RouteCallback callback)
	{
		if(pattern == null || callback == null)
		{
			throw new IllegalArgumentException("Please AddRouter with valid RegExp-path("+pattern+") & callback("+callback+")!");
		}
		
		routes.add(new Pair2<Object, RouteCallback>(pattern, callback));
	}
	
	/**
	 * 将路由请求正式发出
	 * 所有与其相关的路由任务的handle方法都有可能将会被执行
	 * 事件中没有"uri"时返回false
	 * **/
	public boolean dispatch(JSONObject data)
	{
		String path = null;
		
		try
		{path = data.getString("uri");}catch(JSONException ext){ext.printStackTrace();}
		
		if(path == null)
		{
			return false;
		}
		
		boolean normal = true;
		
		for(int i = 0; i<routes.size(); ++i)
		{
			Pair2<Object, RouteCallback> pair = routes.get(i);
			
			// Example: the String route "router/test" matches the uri "router/test/a", while a
			// Pattern "test$" matches only a uri that ends with "test".
			if(
				pair.first instanceof String ?
				path.startsWith((String)pair.first) :
				((Pattern)pair.first).matcher(path).find()
				)
			{
				if(!pair.second.handle(data))
				{
					break;
				}
			}
		}
		
		return normal;
	}

}
