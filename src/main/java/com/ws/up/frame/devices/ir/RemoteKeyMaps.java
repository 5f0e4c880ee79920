/*
 * Gathers static IR lookup data: the remote key set, three key-number maps built from key
 * ordinals, the shared code provider, and conversions between local device type numbers and
 * network device type ids. Everything here is filled during class initialisation.
 */
package com.ws.up.frame.devices.ir;

import static com.ws.up.frame.devices.ir.RemoteKeyMaps.RemoteKey.*;

import android.util.SparseIntArray;

import com.ws.up.frame.network.NetworkConfig;

public class RemoteKeyMaps {
	public static enum ErrorCode {
		Success("Nothing wrong"),
		NetNUll("Current network is null"),
		TypeNotSupport("Current network is null"),
		TooLarge("Data is larger then we need"),
		IndexOutOfBounds("The index is larger then length of code table or smaller then 0"),
		KeyNotSupport("The index is larger then length of code table"),
		ParentNotFound("Parent of this virtual remote is not found"),
		KeyOutOfBounds("The key index is larger possible. Either key map or code table is wrong"),
		ConfigNotFound("Remote config not found"),
		PayloadNotFound("Payload remote config not found");

		ErrorCode(String message) {
		}
	}

	/**
	 * The maps below are keyed by ordinal, so inserting or reordering constants changes every
	 * lookup.
	 */
	public static enum RemoteKey {

		VOL_MIN,
		CH_PLUS,
		MENU,
		CH_MIN,
		VOL_PLUS,
		POWER,
		SILENCE,
		KEY_1,
		KEY_2,
		KEY_3,
		KEY_4,
		KEY_5,
		KEY_6,
		KEY_7,
		KEY_8,
		KEY_9,
		KEY__,
		KEY_0,
		AV_TV,
		BACK,
		OK,
		UP,
		LEFT,
		RIGHT,
		DOWN,
		PLAY,
		GUIDE
	}

	/**
	 * One provider instance serves all callers, so its table caches are shared by every matcher.
	 */
	public static final CodeProvider codeProvider = new NativeIRCode();

	// PLAY 之前的按键：序号 -> 序号 + 1
	public static SparseIntArray keyOffsets = new SparseIntArray() {
		{
			// Covers every key declared before PLAY: VOL_MIN (ordinal 0) maps to 1 and DOWN
			// (ordinal 24) maps to 25, while PLAY and GUIDE get no entry.
			for (RemoteKey k: values()) {
				if (k.ordinal() < PLAY.ordinal()) {
					put(k.ordinal(), k.ordinal() + 1);
				}
			}
		}
	};

	// 按键 -> 第一套按键编号（MENU 与 CH_MIN 同为 6）
	public static SparseIntArray primaryKeyIds = new SparseIntArray() {
		{
			// KEY__, AV_TV and GUIDE are not mapped, so looking them up gives SparseIntArray's
			// default of 0.
			put(POWER.ordinal(),    1);
			put(SILENCE.ordinal(),  2);
			put(VOL_PLUS.ordinal(), 3);
			put(VOL_MIN.ordinal(),  4);
			put(CH_PLUS.ordinal(),  5);
			put(CH_MIN.ordinal(),   6);
			put(UP.ordinal(),      7);
			put(LEFT.ordinal(),    8);
			put(OK.ordinal(),      9);
			put(RIGHT.ordinal(),  10);
			put(DOWN.ordinal(),   11);
			put(PLAY.ordinal(),   12);
			put(KEY_1.ordinal(),  13);
			put(KEY_2.ordinal(),  14);
			put(KEY_3.ordinal(),  15);
			put(KEY_4.ordinal(),  16);
			put(KEY_5.ordinal(),  17);
			put(KEY_6.ordinal(),  18);
			put(KEY_7.ordinal(),  19);
			put(KEY_8.ordinal(),  20);
			put(KEY_9.ordinal(),  21);
			put(KEY_0.ordinal(),  22);
			put(BACK.ordinal(), 23);
			put(MENU.ordinal(),  6);
		}
	};

	// 按键 -> 第二套按键编号
	public static SparseIntArray secondaryKeyIds = new SparseIntArray() {
		{
			// Here every number from 1 to 23 is used once; SILENCE, KEY__, AV_TV and PLAY are
			// absent and read as 0.
			put(POWER.ordinal(),    1);
			put(KEY_1.ordinal(),  2);
			put(KEY_2.ordinal(),  3);
			put(KEY_3.ordinal(),  4);
			put(KEY_4.ordinal(),  5);
			put(KEY_5.ordinal(),  6);
			put(KEY_6.ordinal(),  7);
			put(KEY_7.ordinal(),  8);
			put(KEY_8.ordinal(),  9);
			put(KEY_9.ordinal(),  10);
			put(GUIDE.ordinal(),  11);
			put(KEY_0.ordinal(),  12);
			put(BACK.ordinal(), 13);
			put(UP.ordinal(), 14);
			put(LEFT.ordinal(), 15);
			put(OK.ordinal(), 16);
			put(RIGHT.ordinal(), 17);
			put(DOWN.ordinal(), 18);
			put(VOL_PLUS.ordinal(), 19);
			put(VOL_MIN.ordinal(), 20);
			put(CH_PLUS.ordinal(), 21);
			put(CH_MIN.ordinal(), 22);
			put(MENU.ordinal(), 23);
		}
	};


	/**
	 * Translates between the local type numbers used by the IR tables (0, 1, 2, 3, 6, 8, 10, 12)
	 * and NetworkConfig device type ids.
	 */
	public static final class NetworkKeyMapper {
		public static boolean isKnownMode(int typeId) {
			// Only types 0 to 3 pass; matchRemote turns every other type into a TYPE_NOT_SUPPORTED
			// result.
			return typeId == 2 ||
					typeId == 1 ||
					typeId == 3 ||
					typeId == 0 ;
		}

		public static boolean isModeKey(int key) {
			return key >= 1 && key <= 3;
		}

		public static boolean isVolumeKey(int key) {
			return key >= 4 && key <= 5;
		}

		public static int normalizeKey(int key) {
			// Both volume keys collapse to 1, e.g. 5 gives 1, while 3 stays 3.
			return isVolumeKey(key) ? 1 : key;
		}

		public static int fromNetworkKey(int id) {
			// Checks the ids in this order and returns the first equal one; -1 means no local type
			// corresponds.
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTv     ) return 1;
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmCond     ) return 0;
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmCamera ) return 8;
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmPrj    ) return 6;
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox ) return 3;
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmHeater) return 10;
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmIptv   ) return 2;
			if (id == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmFan) return 12;

			return -1;
		}

		public static int toNetworkKey(int key) {
			// Reverse of fromNetworkKey over the same eight numbers; any other key, such as 7,
			// gives -1.
			switch (key) {
				case 0:  return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmCond;
				case 1:  return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTv;
				case 2:  return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmIptv;
				case 3:  return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox;
				case 6:  return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmPrj;
				case 8:  return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmCamera;
				case 10: return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmHeater;
				case 12: return NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmFan;
			}
			return -1;
		}
	}
}
