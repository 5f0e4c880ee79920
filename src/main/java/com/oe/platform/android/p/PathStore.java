/*
 * Stores one text path per (netId, roomId) pair in a table named per instance, through a static
 * SQLite helper opened with the name "data". The constructor creates the table if it is missing.
 * loadPath and savePath each run their SQL inside a Runnable handed to UiUtils.runOnMainThread, so
 * a loaded path arrives only through the callback.
 */
package com.oe.platform.android.p;

import android.database.Cursor;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.w.StringCallback;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;

/**
 * 按网络和房间保存路径
 */
public class PathStore
{
	public PathStore(String tableName)
	{
		this.tableName = tableName;
		database.execute("create table if not exists " + tableName + " (" +
				"netId varchar(50) not null," +
				"roomId varchar(50) not null, " +
				"path text not null," +
				"primary key(netId,roomId))", new Object[0]);
	}

	public void loadPath(final UniId netId, final UniId roomId, final StringCallback callback)
	{
		UiUtils.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					database.rawQuery("select path from " + tableName + " where netId=? and roomId=?",
							new Object[] {netId, roomId},
							(Cursor c) ->
							{
								// Reports null when no row matches; the cursor is closed after the
								// callback returns.
								callback.onText(c.moveToNext() ? c.getString(c.getColumnIndex("path")) : null);
								c.close();
							});
				}
				catch (Exception ignored){
					// Any exception from the query also reaches the callback as null, so a failure
					// looks the same as a missing row.
					callback.onText(null);
				}
			}
		});
	}

	public void savePath(final UniId netId, final UniId roomId, final String path)
	{
		UiUtils.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				// replace into overwrites the row with the same key, so saving twice keeps only
				// the latest path.
				database.execute("replace into " + tableName + " values(?,?,?)", new Object[] {netId, roomId, path});
			}
		});
	}

	private final String tableName;
	private static final OrmManager.SqliteHelper database = new OrmManager.SqliteHelper("data");
}
