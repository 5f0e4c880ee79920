/*
 * The icon sets a user picks from (navigation, devices, scenes, timers, alarms, rooms, lights,
 * panels, sensors; allIcons is the general set followed by the scene and room icons). A stored
 * icon is the index into its array, so the order of each array is what matters; the drawables are
 * plain placeholders.
 */
package com.oe.platform.android.constant;

import com.oe.platform.android.white.neutral.R;

/**
 * Every array is filled once, in the static initializer, when the class is first used; the fields
 * are neither final nor copied, so writing an element changes the icon for every reader.
 */
public class IconResIds {
	/**
	 * Twelve entries in order, nav_01 at index 0 through nav_12 at index 11.
	 */
	public static int[] navIcons;
	public static int[] deviceIcons;
	public static int[] sceneIcons;
	public static int[] timerIcons;
	public static int[] alarmIcons;
	public static int[] roomIcons;
	public static int[] allIcons;
	public static int[] lightIcons;
	public static int[] panelIcons;
	public static int[] sensorIcons;

	static {
		navIcons = new int[]{R.drawable.icon_pick_nav_01, R.drawable.icon_pick_nav_02,
				R.drawable.icon_pick_nav_03, R.drawable.icon_pick_nav_04,
				R.drawable.icon_pick_nav_05, R.drawable.icon_pick_nav_06,
				R.drawable.icon_pick_nav_07, R.drawable.icon_pick_nav_08,
				R.drawable.icon_pick_nav_09, R.drawable.icon_pick_nav_10,
				R.drawable.icon_pick_nav_11, R.drawable.icon_pick_nav_12};
		// Fifteen entries, device_01 at index 0 through device_15 at index 14; sensorIcons reuses
		// several of these drawables at other positions.
		deviceIcons = new int[]{R.drawable.icon_pick_device_01, R.drawable.icon_pick_device_02,
				R.drawable.icon_pick_device_03, R.drawable.icon_pick_device_04,
				R.drawable.icon_pick_device_05, R.drawable.icon_pick_device_06,
				R.drawable.icon_pick_device_07, R.drawable.icon_pick_device_08,
				R.drawable.icon_pick_device_09, R.drawable.icon_pick_device_10,
				R.drawable.icon_pick_device_11, R.drawable.icon_pick_device_12,
				R.drawable.icon_pick_device_13, R.drawable.icon_pick_device_14,
				R.drawable.icon_pick_device_15};
		// Thirteen entries, scene_01 at index 0 through scene_13 at index 12; the same drawables
		// reappear in allIcons shifted by 12.
		sceneIcons = new int[]{R.drawable.icon_pick_scene_01, R.drawable.icon_pick_scene_02,
				R.drawable.icon_pick_scene_03, R.drawable.icon_pick_scene_04,
				R.drawable.icon_pick_scene_05, R.drawable.icon_pick_scene_06,
				R.drawable.icon_pick_scene_07, R.drawable.icon_pick_scene_08,
				R.drawable.icon_pick_scene_09, R.drawable.icon_pick_scene_10,
				R.drawable.icon_pick_scene_11, R.drawable.icon_pick_scene_12,
				R.drawable.icon_pick_scene_13};
		// Seven timer drawables, indices 0 to 6.
		timerIcons = new int[]{R.drawable.icon_pick_timer_01, R.drawable.icon_pick_timer_02,
				R.drawable.icon_pick_timer_03, R.drawable.icon_pick_timer_04,
				R.drawable.icon_pick_timer_05, R.drawable.icon_pick_timer_06,
				R.drawable.icon_pick_timer_07};
		// Six alarm drawables, indices 0 to 5.
		alarmIcons = new int[]{R.drawable.icon_pick_alarm_01, R.drawable.icon_pick_alarm_02,
				R.drawable.icon_pick_alarm_03, R.drawable.icon_pick_alarm_04,
				R.drawable.icon_pick_alarm_05, R.drawable.icon_pick_alarm_06};
		// Seventeen entries, indices 0 to 16, with room_17 at index 16.
		roomIcons = new int[]{R.drawable.icon_pick_room_01, R.drawable.icon_pick_room_02,
				R.drawable.icon_pick_room_03, R.drawable.icon_pick_room_04,
				R.drawable.icon_pick_room_05, R.drawable.icon_pick_room_06,
				R.drawable.icon_pick_room_07, R.drawable.icon_pick_room_08,
				R.drawable.icon_pick_scene_01, R.drawable.icon_pick_room_10,
				R.drawable.icon_pick_room_11, R.drawable.icon_pick_room_12,
				R.drawable.icon_pick_room_13, R.drawable.icon_pick_room_14,
				R.drawable.icon_pick_room_15, R.drawable.icon_pick_room_16,
				R.drawable.icon_pick_room_17};
		// Forty-one entries in three runs: general_01..12 at indices 0 to 11, scene_01..13 at 12
		// to 24 (so sceneIcons[i] equals allIcons[12 + i]; for example, scene_13 is at 24), then
		// sixteen room drawables at 25 to 40, room_01..08 followed by room_10..17.
		allIcons = new int[]{R.drawable.icon_pick_general_01, R.drawable.icon_pick_general_02,
				R.drawable.icon_pick_general_03, R.drawable.icon_pick_general_04,
				R.drawable.icon_pick_general_05, R.drawable.icon_pick_general_06,
				R.drawable.icon_pick_general_07, R.drawable.icon_pick_general_08,
				R.drawable.icon_pick_general_09, R.drawable.icon_pick_general_10,
				R.drawable.icon_pick_general_11, R.drawable.icon_pick_general_12,
				R.drawable.icon_pick_scene_01, R.drawable.icon_pick_scene_02,
				R.drawable.icon_pick_scene_03, R.drawable.icon_pick_scene_04,
				R.drawable.icon_pick_scene_05, R.drawable.icon_pick_scene_06,
				R.drawable.icon_pick_scene_07, R.drawable.icon_pick_scene_08,
				R.drawable.icon_pick_scene_09, R.drawable.icon_pick_scene_10,
				R.drawable.icon_pick_scene_11, R.drawable.icon_pick_scene_12,
				R.drawable.icon_pick_scene_13, R.drawable.icon_pick_room_01,
				R.drawable.icon_pick_room_02, R.drawable.icon_pick_room_03,
				R.drawable.icon_pick_room_04, R.drawable.icon_pick_room_05,
				R.drawable.icon_pick_room_06, R.drawable.icon_pick_room_07,
				R.drawable.icon_pick_room_08, R.drawable.icon_pick_room_10,
				R.drawable.icon_pick_room_11, R.drawable.icon_pick_room_12,
				R.drawable.icon_pick_room_13, R.drawable.icon_pick_room_14,
				R.drawable.icon_pick_room_15, R.drawable.icon_pick_room_16,
				R.drawable.icon_pick_room_17};
		// Six light drawables, indices 0 to 5.
		lightIcons = new int[]{R.drawable.icon_pick_light_01, R.drawable.icon_pick_light_02,
				R.drawable.icon_pick_light_03, R.drawable.icon_pick_light_04,
				R.drawable.icon_pick_light_05, R.drawable.icon_pick_light_06};
		// Four panel drawables, indices 0 to 3.
		panelIcons = new int[]{R.drawable.icon_pick_panel_01, R.drawable.icon_pick_panel_02,
				R.drawable.icon_pick_panel_03, R.drawable.icon_pick_panel_04};
		// Fourteen entries; each sensor_NN drawable sits at index NN minus 1 (sensor_04 at 3,
		// sensor_09 at 8, sensor_11 at 10, sensor_14 at 13), and the other slots reuse device
		// drawables, starting with device_13 at index 0.
		sensorIcons = new int[]{R.drawable.icon_pick_device_13, R.drawable.icon_pick_device_01,
				R.drawable.icon_pick_device_02, R.drawable.icon_pick_sensor_04,
				R.drawable.icon_pick_device_03, R.drawable.icon_pick_device_04,
				R.drawable.icon_pick_device_06, R.drawable.icon_pick_device_05,
				R.drawable.icon_pick_sensor_09, R.drawable.icon_pick_device_07,
				R.drawable.icon_pick_sensor_11, R.drawable.icon_pick_device_12,
				R.drawable.icon_pick_device_11, R.drawable.icon_pick_sensor_14};
	}
}
