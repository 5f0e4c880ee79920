/*
 * Keeps an integer position per (netId, roomId) pair in a table named per instance, using its own
 * static SQLite helper opened with the name "data". getPosition reads one row, and savePositions
 * writes a whole list of room tab items at once.
 */
package com.oe.platform.android.p;

import android.database.Cursor;

import com.oe.platform.android.styles.sim.RoomManagerFragment;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;
import com.ws.utils.UnsignedConversions;

import java.util.List;

/**
 * 保存房间排列位置
 */
public class PositionStore
{
	public PositionStore(String tableName)
	{
		this.tableName = tableName;
		database.execute("create table if not exists " + tableName + " (" +
				"netId varchar(50) not null," +
				"roomId varchar(50) not null, " +
				"pos integer," +
				"primary key(netId,roomId))", new Object[0]);
	}

	public int getPosition(UniId netId, UniId roomId)
	{
		final UnsignedConversions.IntRef position = new UnsignedConversions.IntRef(0);
		database.rawQuery("select pos from " + tableName + " where netId=? and roomId=?",
				new Object[] {netId, roomId},
				(Cursor c) ->
				{
					// With no matching row the value stays at its initial 0, so 0 is returned both
					// for a saved position 0 and for an unknown room.
					if (c.moveToNext())
						position.value = c.getInt(c.getColumnIndex("pos"));
					c.close();
				});
		// Read right after rawQuery returns, so only what the callback has written by then is
		// returned.
		return position.value;
	}

	public void savePositions(List<RoomManagerFragment.RoomTabItem> items)
	{
		// One transaction wraps every upsert, each keyed by the item's config networkID and tagID;
		// an empty list commits nothing.
		database.beginTransaction();
		for (RoomManagerFragment.RoomTabItem item : items)
			database.execute("replace into " + tableName + " values(?,?,?)", new Object[] {item.config.networkID, item.config.tagID, item.position});
		database.commitTransaction();
	}

	private final String tableName;
	private static final OrmManager.SqliteHelper database = new OrmManager.SqliteHelper("data");
}
