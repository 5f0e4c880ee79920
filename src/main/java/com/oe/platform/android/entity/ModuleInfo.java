/*
 * Registry of navigation modules keyed by string. Each entry ties a BaseFragment subclass to a
 * normal drawable, a pressed drawable and a label string, and carries a sequence used for
 * ordering. The map is filled once when the class loads. Its entries are single shared instances
 * with public mutable fields, so a sequence set on an entry taken from infos is seen by every
 * other reader of that entry.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.styles.sim.BbsFragment;
import com.oe.platform.android.styles.sim.DataCenterFragment;
import com.oe.platform.android.styles.sim.GroupListFragment;
import com.oe.platform.android.styles.sim.InformationFragment;
import com.oe.platform.android.styles.sim.MoreFragment;
import com.oe.platform.android.styles.sim.PadSimHomeFragment;
import com.oe.platform.android.styles.sim.RoomManagerFragment;
import com.oe.platform.android.styles.sim.SettingFragment;
import com.oe.platform.android.styles.sim.SimBrowserFragment;
import com.oe.platform.android.styles.sim.SimDeviceFragment;
import com.oe.platform.android.styles.sim.SimDeviceListFragment;
import com.oe.platform.android.styles.sim.SimHomeFragment;
import com.oe.platform.android.styles.sim.SimNetlistFragment;
import com.oe.platform.android.styles.sim.SimProjectConfigFragment;
import com.oe.platform.android.styles.sim.SimRecentFragment;
import com.oe.platform.android.styles.sim.SimSecurityFragment;
import com.oe.platform.android.styles.sim.TimerListFragment;
import com.oe.platform.android.white.neutral.R;

import java.util.HashMap;

public class ModuleInfo implements Comparable<ModuleInfo> {
	/**
	 * Seventeen keys; "home" and "homeForPad" share drawables and label but point at different
	 * fragment classes, so a caller picks the key, not the look.
	 */
	public static final HashMap<String, ModuleInfo> infos = new HashMap<String, ModuleInfo>() {
		{
			put("home", new ModuleInfo(SimHomeFragment.class, R.drawable.home_normal, R.drawable.home_pressed, R.string.home));
			put("homeForPad", new ModuleInfo(PadSimHomeFragment.class, R.drawable.home_normal, R.drawable.home_pressed, R.string.home));
			put("recent", new ModuleInfo(SimRecentFragment.class, R.drawable.sim_recent_normal, R.drawable.sim_recent_pressed, R.string.recent));
			put("device", new ModuleInfo(SimDeviceListFragment.class, R.drawable.sim_device_normal, R.drawable.sim_device_pressed, R.string.devices));
			put("group", new ModuleInfo(GroupListFragment.class, R.drawable.sim_group_normal, R.drawable.sim_group_pressed, R.string.groups));
			put("project", new ModuleInfo(SimProjectConfigFragment.class, R.drawable.project_normal, R.drawable.project_selected, R.string.configure));
			put("network", new ModuleInfo(SimNetlistFragment.class, R.drawable.network_settings_normal, R.drawable.network_settings_selected, R.string.network));
			put("setting", new ModuleInfo(SettingFragment.class, R.drawable.sim_setting_normal, R.drawable.sim_more_ic_setting, R.string.settings));
			put("scene", new ModuleInfo(SimDeviceFragment.class, R.drawable.sim_scene_normal, R.drawable.sim_scene_pressed, R.string.scene));
			put("room", new ModuleInfo(RoomManagerFragment.class, R.drawable.sim_room_normal, R.drawable.sim_room_pressed, R.string.room));
			put("timer", new ModuleInfo(TimerListFragment.class, R.drawable.sim_timer_normal, R.drawable.sim_timer_pressed, R.string.timer));
			put("more", new ModuleInfo(MoreFragment.class, R.drawable.sim_more_normal, R.drawable.sim_more_pressed, R.string.more));
			put("store", new ModuleInfo(SimBrowserFragment.class, R.drawable.sim_store_normal, R.drawable.sim_store_pressed, R.string.store));
			put("bbs", new ModuleInfo(BbsFragment.class, R.drawable.bbs_normal, R.drawable.bbs_pressed, R.string.oe_bbs));
			put("information", new ModuleInfo(InformationFragment.class, R.drawable.sim_information_normal, R.drawable.sim_information_pressed, R.string.information));
			put("security", new ModuleInfo(SimSecurityFragment.class, R.drawable.security_normal, R.drawable.security_selected, R.string.security));
			put("statistic", new ModuleInfo(DataCenterFragment.class, R.drawable.statistic_normal, R.drawable.statistic_selected, R.string.data));
		}
	};
	/**
	 * The fragment class the entry stands for.
	 */
	public Class<? extends BaseFragment> clazz;
	/**
	 * Drawable ids for the unselected (normal) and selected (pressed) tab states.
	 */
	public int normal;
	public int pressed;
	/**
	 * String resource id of the module's label.
	 */
	public int text;
	/**
	 * Starts at 0, so every entry compares equal until a sequence is assigned.
	 */
	public int sequence = 0;

	/**
	 * Leaves sequence at 0; callers set it afterwards when they need an order.
	 */
	public ModuleInfo(Class<? extends BaseFragment> clazz, int normal, int pressed, int text) {
		this.clazz = clazz;
		this.normal = normal;
		this.pressed = pressed;
		this.text = text;
	}

	@Override
	public int compareTo(ModuleInfo another) {
		// Sorts ascending by sequence: 2 against 5 gives -3, so the 2 comes first;
		// Collections.sort is stable, so entries with equal sequence keep their input order.
		return sequence - another.sequence;
	}

}
