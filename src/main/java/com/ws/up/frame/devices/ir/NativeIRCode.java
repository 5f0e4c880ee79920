/*
 * Serves IR code tables and index tables from the native library through JNI, caching each result
 * in memory so repeated lookups with the same arguments skip the native call and return the same
 * array.
 */
package com.ws.up.frame.devices.ir;

import android.util.SparseArray;

import java.util.HashMap;

public class NativeIRCode implements CodeProvider {

	// Load native library
	static {
		System.loadLibrary("native-lib");
	}

	// JNI接口
	private static native byte[][] getCodes(int type);
	private static native int[][] getIndexes(int type, int version);

	private SparseArray<byte[][]> codeCache = new SparseArray<>();
	private HashMap<String , int[][]> indexCache = new HashMap<>();

	@Override
	public byte[][] getCodeTable(int type) {
		byte[][] ret = codeCache.get(type);

		if (ret == null) {
			ret = getCodes(type);
			// A null result is not cached, so the native call is tried again on the next lookup.
			if (ret != null) {
				codeCache.put(type, ret);
			}
		}

		return ret;
	}


	@Override
	public int[][] getIndexTable(int type, @SuppressWarnings("SameParameterValue") int version) {
		String t = type + "_" + version;
		int[][] ret = indexCache.get(t);

		if (ret == null) {
			ret = getIndexes(type, version);
			if (ret != null) {
				indexCache.put(t, ret);
			}
		}

		return ret;
	}
}
