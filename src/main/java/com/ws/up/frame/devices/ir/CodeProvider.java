/*
 * Contract for fetching code tables, and index tables by type and version.
 */
package com.ws.up.frame.devices.ir;

public interface CodeProvider {
	byte[][] getCodeTable(int type);
	int[][] getIndexTable(int type, int version);
}
