/*
 * Wraps android.util.Log and, once open has created a log file and enabled is set, also appends
 * each record to that file on a background HandlerThread. open needs OrmManager.context and the
 * external storage write permission. It creates a new file named by the current millisecond time
 * and replaces any earlier stream and thread. writeRecord builds its Handler lazily on that
 * thread's Looper and queues every write there, so file output stays in order and off the caller's
 * thread.
 */
package com.ws.utils.logging;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.ws.utils.OrmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public final class Logger
{
	/**
	 * Gates only the file copy; Log output happens regardless.
	 */
	public static boolean enabled = false;
	
	private static FileOutputStream fileStream;
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
	private static HandlerThread thread = new HandlerThread("");
	private static Handler handler;
	
	public static final void open()
	{
		try
		{
			if(OrmManager.context == null)
			{
				return;
			}
			
			// 没有文件系统的读写权限,不开启运行日志记录
			if(PermissionChecker.checkSelfPermission(OrmManager.context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
			{
				return;
			}
			
			final File logDir = new File(Environment.getExternalStorageDirectory()+File.separator+"1oelog");
						
			if(!logDir.exists())
			{
				logDir.mkdirs();
			}
			
			final File logFile = new File(logDir+File.separator+System.currentTimeMillis()+".log");
			
			logFile.createNewFile();
			
			// close runs after the new file exists; it flushes and closes any earlier stream and
			// quits the old thread before both are replaced.
			close();
			
			fileStream = new FileOutputStream(logFile);
			thread = new HandlerThread("");
			thread.start();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}		
	}
	
	public static final void close()
	{
		try
		{
			if(fileStream != null)
			{
				fileStream.flush();
				fileStream.close();
			}
		}
		catch(Exception e)
		{
		}		
		
		try
		{
			if(thread != null)
			{
				thread.quit();
			}
		}
		catch(Exception e)
		{
		}
		
		// Clearing handler makes the next writeRecord bind a fresh Handler to whichever thread
		// open started.
		handler = null;
	}
	
	private static final void writeRecord(final int priority, final String tag, final String msg, final Throwable throwable)
	{
		if(!enabled)
		{
			return;
		}
		
		if(fileStream == null)
		{
			return;
		}

		if(handler == null)
		{
			// getLooper returns null when the thread is not running, and the record is then
			// dropped.
			final Looper looper = thread.getLooper();
			
			if(looper == null)
			{
				return;
			}
			
			handler = new Handler(looper);
		}
		
		handler.post(() ->
		{
			try
			{
				final StringBuilder builder =
					new StringBuilder(
						timeFormat.format(System.currentTimeMillis())
					)
					.append(", priority: ")
					.append(priority)
					.append(", tag: ")
					.append(tag)
					.append(", msg: ")
					.append(msg)
					;
				
				if(throwable != null)
				{
					builder.append("Throwable").append(throwable);
				}
				
				builder.append("\n\n");
				
				// Write errors are swallowed, so a failed record never reaches the caller.
				fileStream.write(builder.toString().getBytes());
			}
			catch(Exception e)
			{
			}
		});
	}
	
	public static final int println(final int priority, final String tag, final String msg)
	{
		writeRecord(priority, tag, msg, null);
		
		// 按段输出过长的消息
		final int segmentLength = 2000+1-tag.length();
		
		int result = 0;
			
		String message = msg;

		while(message.length() > segmentLength)
		{
			result +=
				Log.println(
					priority,
					tag, 
					message.substring(0, segmentLength)
				);
			
			message = message.substring(segmentLength);
		}
		
		// Returns the sum of the Log.println results for every chunk.
		return result + Log.println(priority, tag, message);
	}
	
	public static final int e(final String tag, final String msg, final Throwable t)
	{
		// Unlike the other levels, this passes the throwable to both the file record and Log.e,
		// and it does not split the message into chunks.
		writeRecord(Log.ERROR, tag, msg, t);
		
		return Log.e(tag, msg, t);
	}
	
	public static final int v(final String tag, final String msg)
	{
		return println(Log.VERBOSE, tag, msg);
	}
	
	public static final int d(final String tag, final String msg)
	{
		return println(Log.DEBUG, tag, msg);
	}
	
	public static final int i(final String tag, final String msg)
	{
		return println(Log.INFO, tag, msg);
	}
	
	public static final int w(final String tag, final String msg)
	{
		return println(Log.WARN, tag, msg);
	}
	
	public static final int e(final String tag, final String msg)
	{
		return println(Log.ERROR, tag, msg);
	}

	public static final int verbose(final String tag, final String msg)
	{
		return v(tag, msg);
	}
	
	public static final int debug(final String tag, final String msg)
	{
		return d(tag, msg);
	}
	
	public static final int info(final String tag, final String msg)
	{
		return i(tag, msg);
	}
	
	public static final int warn(final String tag, final String msg)
	{
		return w(tag, msg);
	}
	
	public static final int error(final String tag, final String msg)
	{
		return e(tag, msg);
	}
	
	public static final int errorWithThrowable(final String tag, final String msg, final Throwable t)
	{
		return e(tag, msg, t);
	}
}
