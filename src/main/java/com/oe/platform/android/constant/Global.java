/*
 * Process-wide static state shared by the app's screens. Targets live in one list that add,
 * remove, clear and copy each lock on; add and remove then notify every TargetListener in
 * targetListeners outside the lock, and getTargets hands out copies. An int-keyed extras map and a
 * one-value pending slot pass objects from a caller that puts them to one that takes them. The
 * language index is read lazily from the "config" preferences, and setLanguage writes it back and
 * pushes the matching locale into resources.
 */
package com.oe.platform.android.constant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;

import com.oe.platform.android.entity.Target;
import com.oe.platform.android.entity.WeatherInfo;
import com.oe.platform.android.image.IconLoader;
import com.oe.platform.android.p.PathStore;
import com.oe.platform.android.util.CategoryList;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.ListenerList;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Global {
	public static PathStore roomCoverStore = new PathStore("roomCover");

	public static IconLoader imageLoader = new IconLoader();

	public static boolean defaultOff = false;
	public static boolean secondDefaultOff = false;
	public static boolean defaultOn = true;
	/** The Bluetooth tip of the title bars; closing it turns it off for this run. */
	public static boolean bluetoothTipEnabled = true;
	/** Leaves out the Bluetooth check after a long time in the background. */
	public static boolean skipBluetoothCheck = false;
	/** Read by SimMainFragment's tab switch (refresh the network when !flagC && flagE); nothing sets them. */
	public static boolean flagC = false;
	public static boolean flagE = false;
	/** Demo and local modes: a tapped switch shows its new state at once, without waiting for the report. Off. */
	public static boolean isDemoMode = false;
	public static boolean isLocalMode = false;

	/**
	 * Private, so changes go through the methods below; addTarget, removeTarget, clearTargets and
	 * getTargets synchronize on this list itself.
	 */
	private static ArrayList<Target> targets = new ArrayList<Target>();
	/**
	 * putExtra replaces any earlier value under the same key, and removeExtra returns it once and
	 * drops it, giving null for a key never put or already taken.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Object> extras = new HashMap<Integer, Object>();
	public static long lastUpdateUtc = 0;
	public static ListenerList<TargetListener> targetListeners = new ListenerList<>();

	/**
	 * Created by the first setPendingValue and reused after that; while it is null,
	 * takePendingValue returns null.
	 */
	private static UnsignedConversions.ObjectRef<Object> pendingHolder = null;

	public static void putExtra(int key, Object value) {
		extras.put(key, value);
	}

	public static Object removeExtra(int key) {
		return extras.remove(key);
	}

	public static void addTarget(Target target) {
		synchronized (targets) {
			// Duplicates are judged by Target.equals, so an equal target already in the list is
			// not added a second time.
			if (!targets.contains(target)) {
				targets.add(target);
			}
		}
		// Runs after the lock is released and whether or not the target was new, so listeners also
		// hear about a target that was already present.
		targetListeners.forEach(listener -> listener.onTargetAdded(target));
	}

	public static void setPendingValue(Object value) {
		if (pendingHolder == null) {
			pendingHolder = new UnsignedConversions.ObjectRef<Object>(value);
		} else {
			pendingHolder.value = value;
		}
	}

	/**
	 * Empties the list without notifying targetListeners, unlike removeTarget.
	 */
	public static void clearTargets() {
		synchronized (targets) {
			targets.clear();
		}
	}

	public static ArrayList<Target> getTargets() {
		synchronized (targets) {
			// The copy is taken under the lock, so the caller gets a snapshot it can iterate or
			// change without touching the stored list.
			return new ArrayList<>(targets);
		}
	}

	public static void removeTarget(Target target) {
		boolean removed;
		synchronized (targets) {
			removed = targets.remove(target);
		}
		// onTargetRemoved fires only when the list actually held the target.
		if (removed) {
			targetListeners.forEach(listener -> listener.onTargetRemoved(target));
		}
	}

	public static Object takePendingValue() {
		if (pendingHolder == null) {
			return null;
		} else {
			// Take-once: after setPendingValue(x), the first call returns x and clears the slot,
			// and the next returns null.
			Object ret = pendingHolder.value;
			pendingHolder.value = null;
			return ret;
		}
	}

	public static boolean hasTargets() {
		return !targets.isEmpty();
	}

	/**
	 * -1 means not read yet; getLanguage loads the preference on first use and caches it here.
	 */
	private static int languageIndex = -1;
	public final static HashMap<Integer, LanguageOption> languageOptions = new HashMap<>();

	static {
		// Option 0 captures the default locale at the time Global is initialised, so later
		// Locale.setDefault calls in applyLocale do not change it.
		languageOptions.put(0, new LanguageOption(0, Locale.getDefault(), R.string.follow_sys));
		languageOptions.put(1, new LanguageOption(1, Locale.SIMPLIFIED_CHINESE, R.string.chinese));
		languageOptions.put(2, new LanguageOption(2, Locale.ENGLISH, R.string.english));
	}

	public static int getLanguage() {
		if (languageIndex == -1) {
			// Falls back to 0, the follow-system option, when no preference has been saved.
			languageIndex = UiUtils.getPrefInt("config", "appLanguage", 0);
		}
		return languageIndex;
	}

	public static void setLanguage(int languageIndex, Context context) {
		// The cache must change before applyLocale runs, because applyLocale reads languageIndex
		// to choose the locale.
		Global.languageIndex = languageIndex;
		UiUtils.putPrefInt("config", "appLanguage", languageIndex);
		applyLocale(context);
		// Both the given context's resources and the application's are updated, so either resolves
		// strings in the new language before the categories reload.
		applyLocale(context.getApplicationContext());
		CategoryList.reloadCategories();
	}

	private static void applyLocale(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// The index must be a key of languageOptions (0, 1 or 2); for any other value get returns
		// null and the locale read throws.
		config.locale = languageOptions.get(languageIndex).locale;
		Locale.setDefault(config.locale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	public static class LanguageOption implements Comparable<LanguageOption> {
		public final int languageId;
		public final Locale locale;
		public final int labelRes;

		public LanguageOption(int languageId, Locale locale, int labelRes) {
			this.languageId = languageId;
			this.locale = locale;
			this.labelRes = labelRes;
		}

		@Override
		public int compareTo(LanguageOption o) {
			// Orders options by id; the subtraction cannot overflow for the ids 0 to 2 used here.
			return languageId - o.languageId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || LanguageOption.class != o.getClass()) return false;
			LanguageOption that = (LanguageOption) o;
			// Only the id counts, matching hashCode, so two options with the same id are equal
			// whatever their locale or label.
			return languageId == that.languageId;
		}

		@Override
		public int hashCode() {
			return languageId;
		}
	}

	/**
	 * Each entry holds the Chinese text at index 0 and the English text at index 1; codes such as
	 * 36 to 52 have no entry, so get returns null for them.
	 */
	public static HashMap<Integer, String[]> weatherTexts = new HashMap<Integer, String[]>() {

		{
			put(0, new String[]{"晴", "Clear"});
			put(1, new String[]{"多云", "Partly cloudy"});
			put(2, new String[]{"阴", "Cloudy"});
			put(3, new String[]{"阵雨", "Shower"});
			put(4, new String[]{"雷阵雨", "Thunderstorm"});
			put(5, new String[]{"雷阵雨并伴有冰雹", "Thunderstorms with hail"});
			put(6, new String[]{"雨夹雪", "Sleet"});
			put(7, new String[]{"小雨", "Drizzle"});
			put(8, new String[]{"中雨", "Moderate rain"});
			put(9, new String[]{"大雨", "Heavy rain"});
			put(10, new String[]{"暴雨", "Rainstorm"});
			put(11, new String[]{"大暴雨", "Heavy rain"});
			put(12, new String[]{"特大暴雨", "Heavy rain"});
			put(13, new String[]{"阵雪", "Snow shower"});
			put(14, new String[]{"小雪", "Snow"});
			put(15, new String[]{"中雪", "Snow"});
			put(16, new String[]{"大雪", "Heavy snow"});
			put(17, new String[]{"暴雪", "Heavy snow"});
			put(18, new String[]{"雾", "Fog"});
			put(19, new String[]{"冻雨", "Freezing rain"});
			put(20, new String[]{"沙尘暴", "Sandstorm"});
			put(21, new String[]{"小雨-中雨", "Rain - moderate rain"});
			put(22, new String[]{"中雨-大雨", "Moderate rain - heavy rain"});
			put(23, new String[]{"大雨-暴雨", "Moderate rain - heavy rain"});
			put(24, new String[]{"暴雨-大暴雨", "Moderate rain - heavy rain"});
			put(25, new String[]{"大暴雨-特大暴雨", "Moderate rain - heavy rain"});
			put(26, new String[]{"小雪-中雪", "Snow - heavy snow"});
			put(27, new String[]{"中雪-大雪", "Snow - heavy snow"});
			put(28, new String[]{"大雪-暴雪", "Snow - heavy snow"});
			put(29, new String[]{"浮沉", "Dust"});
			put(30, new String[]{"扬沙", "Jansha"});
			put(31, new String[]{"强沙尘暴", "Sandstorm"});
			put(32, new String[]{"飑", "Tornado"});
			put(33, new String[]{"龙卷风", "Tornado"});
			put(34, new String[]{"若高吹雪", "Snow"});
			put(35, new String[]{"轻雾", "Light fog"});
			put(53, new String[]{"霾", "Haze"});
			put(99, new String[]{"未知", "Unknown"});
		}

	};

	public static class WeatherReading {
		/**
		 * The constructor overwrites value, unit, level and description, so these initial values
		 * never survive; high and low stay 0.
		 */
		public double value = Float.MIN_VALUE;
		public String unit;
		public int level = 99;
		public String description = "- -";
		public double high = 0;
		public double low = 0;

		public WeatherReading(String description, double value, String unit, int level) {
			this.value = value;
			this.unit = unit;
			this.level = level;
			this.description = description;
		}
	}

	/**
	 * Built with the wall-clock time at which Global is initialised, which is its first use rather
	 * than process start.
	 */
	public static final Util.ElapsedTimer startTime = new Util.ElapsedTimer(System.currentTimeMillis());

	public static interface TargetListener {
		void onTargetAdded(Target target);

		void onTargetRemoved(Target target);
	}

	/**
	 * Placeholder reading; its level 99 is the weatherTexts key of the unknown entry.
	 */
	public static final WeatherReading emptyWeather = new WeatherReading("- -", Double.MIN_VALUE, "℃", 99);
	public static WeatherInfo weatherInfo = null;
}
