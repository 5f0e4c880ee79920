/*
 * Shared helpers. Static byte and JSON conversions; the colour models of the light controls
 * (UIColor in hue/saturation/brightness and 8-bit RGB, CwLevel for cool and warm white); timers that
 * gate work (ElapsedTimer is restarted by its owner, IdleTimer restarts itself on every grant);
 * caches whose entries expire and are reloaded through a loader (ExpiringCache, also named
 * ExpiringMap and TimedCache, and CachedValue, also named ExpiringValue); a delayed task
 * (PeriodicTask); a coalescing executor whose callback returns its own cool-down (UpdateExec, also
 * named Debouncer, Throttle, Throttler, Ticker and Repeater); and a Waiter. Timers read the wall
 * clock, and a timer or cache entry that never ran counts as expired. Timed work runs on
 * TaskPool's serial pool.
 */
package com.ws.utils;

import android.util.LruCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Util {

    /** The four bytes of value, lowest first (the order of Android's Wi-Fi IP address int). */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** The UTF-8 bytes of text cut or zero-padded to length bytes; null gives zeros. */
    public static byte[] toFixedBytes(String text, int length) {
        byte[] src = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(src, length);
    }

    /** length bytes of data from offset. */
    public static byte[] subBytes(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] subArray(byte[] data, int offset, int length) {
        return subBytes(data, offset, length);
    }

    public static boolean arrayEquals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Parses a JSON object text into a map (nested objects become maps, arrays lists). */
    public static Map<String, Object> parseMap(String text, String charset) throws JSONException {
        return jsonToMap(new JSONObject(text));
    }

    public static Map<String, Object> parseJsonMap(String text, String charset) throws JSONException {
        return parseMap(text, charset);
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        jsonToMap(map, json);
        return map;
    }

    public static void fillMap(Map<String, Object> map, JSONObject json) {
        jsonToMap(map, json);
    }

    /** Copies every entry of json into map; JSON null becomes null. */
    public static void jsonToMap(Map<String, Object> map, JSONObject json) {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, fromJson(json.opt(key)));
        }
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * A light colour. Hue, saturation and brightness run from 0 to 1 (hue 0 and 1 are red);
     * red, green and blue from 0 to 255. The double constructor takes HSB, the int ones RGB or a
     * packed ARGB int.
     */
    public static class UIColor {
        private final double hue, saturation, brightness;
        private final int red, green, blue;

        public UIColor(double hue, double saturation, double brightness) {
            this.hue = hue - Math.floor(hue);
            this.saturation = clamp(saturation);
            this.brightness = clamp(brightness);
            double h = this.hue * 6, v = this.brightness, s = this.saturation;
            int sector = (int) h % 6;
            double f = h - Math.floor(h), p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
            double[] rgb;
            switch (sector) {
                case 0: rgb = new double[]{v, t, p}; break;
                case 1: rgb = new double[]{q, v, p}; break;
                case 2: rgb = new double[]{p, v, t}; break;
                case 3: rgb = new double[]{p, q, v}; break;
                case 4: rgb = new double[]{t, p, v}; break;
                default: rgb = new double[]{v, p, q}; break;
            }
            red = (int) Math.round(rgb[0] * 255);
            green = (int) Math.round(rgb[1] * 255);
            blue = (int) Math.round(rgb[2] * 255);
        }

        public UIColor(int red, int green, int blue) {
            this.red = red & 0xFF;
            this.green = green & 0xFF;
            this.blue = blue & 0xFF;
            int max = Math.max(this.red, Math.max(this.green, this.blue));
            int min = Math.min(this.red, Math.min(this.green, this.blue));
            double delta = max - min, h = 0;
            if (delta > 0) {
                if (max == this.red) h = ((this.green - this.blue) / delta) / 6;
                else if (max == this.green) h = (2 + (this.blue - this.red) / delta) / 6;
                else h = (4 + (this.red - this.green) / delta) / 6;
            }
            hue = h - Math.floor(h);
            saturation = max == 0 ? 0 : delta / max;
            brightness = max / 255.0;
        }

        public UIColor(int argb) {
            this(argb >> 16, argb >> 8, argb);
        }

        public double getHue() { return hue; }
        public double getSaturation() { return saturation; }
        public double getBrightness() { return brightness; }
        public double getValue() { return brightness; }
        public double getIntensity() { return brightness; }

        /** Warmth of the colour: red / (red + blue), 0.5 when both are off. */
        public double getTemperature() {
            return red + blue == 0 ? 0.5 : red / (double) (red + blue);
        }

        public int getRed() { return red; }
        public int getGreen() { return green; }
        public int getBlue() { return blue; }

        /** Opaque ARGB int. */
        public int toArgb() { return 0xFF000000 | (red << 16) | (green << 8) | blue; }
        public int toColor() { return toArgb(); }
        public int getArgb() { return toArgb(); }
        public int toInt() { return toArgb(); }

        @Override
        public String toString() {
            return "UIColor{h=" + hue + ", s=" + saturation + ", b=" + brightness + "}";
        }
    }

    /**
     * A cool/warm white level. temperature (also warmRatio, temp) is the warm share, 0 all cool
     * (high colour temperature) to 1 all warm; brightness (also b, dim) runs from 0 to 1. The
     * channel values are warm = brightness * temperature * 255 and cold = brightness * (1 -
     * temperature) * 255; the int constructor takes those two channels back.
     */
    public static class CwLevel {
        public final double temperature, warmRatio, temp;
        public final double brightness, b, dim;

        public CwLevel(double temperature, double brightness) {
            this.temperature = this.warmRatio = this.temp = clamp(temperature);
            this.brightness = this.b = this.dim = clamp(brightness);
        }

        public CwLevel(int cold, int warm) {
            this(cold + warm == 0 ? 0 : warm / (double) (cold + warm), (cold + warm) / 255.0);
        }

        public int getCold() { return (int) Math.round(brightness * (1 - temperature) * 255); }
        public int getWarm() { return (int) Math.round(brightness * temperature * 255); }
        /** Brightness as 0 to 255. */
        public int getLevel() { return (int) Math.round(brightness * 255); }

        @Override
        public boolean equals(Object o) {
            return o instanceof CwLevel && ((CwLevel) o).temperature == temperature && ((CwLevel) o).brightness == brightness;
        }

        @Override
        public int hashCode() { return Double.hashCode(temperature) * 31 + Double.hashCode(brightness); }

        @Override
        public String toString() { return "CwLevel{temperature=" + temperature + ", brightness=" + brightness + "}"; }
    }

    /**
     * Measures time since its last restart against a timeout; until the first restart it counts
     * as expired. The owner restarts it when it acts.
     */
    public static class ElapsedTimer {
        private final long timeout;
        private long mark = 0;

        public ElapsedTimer(long timeout) { this.timeout = timeout; }

        /** Milliseconds since the last restart. */
        public synchronized long elapsed() { return System.currentTimeMillis() - mark; }

        public boolean isExpired() { return elapsed() >= timeout; }
        public boolean hasElapsed() { return isExpired(); }
        public boolean isElapsed() { return isExpired(); }
        public boolean isReady() { return isExpired(); }

        public synchronized void restart() { mark = System.currentTimeMillis(); }
        /** Holds the timer from now, like restart. */
        public void stop() { restart(); }
        /** Back to the never-started state, so it counts as expired at once. */
        public synchronized void reset() { mark = 0; }

        /** True and restarted when expired, otherwise false. */
        public synchronized boolean check() {
            if (!isExpired()) return false;
            restart();
            return true;
        }
    }

    /**
     * A gate that grants at most once per period: every check that finds the period over since
     * the last grant (or no grant yet) grants and restarts the period.
     */
    public static class IdleTimer {
        private final long period;
        private long lastGrant = 0;

        public IdleTimer(long period) { this.period = period; }

        public synchronized boolean tryAcquire() {
            long now = System.currentTimeMillis();
            if (now - lastGrant < period) return false;
            lastGrant = now;
            return true;
        }

        public boolean expired() { return tryAcquire(); }
        public boolean isExpired() { return tryAcquire(); }
        public boolean isElapsed() { return tryAcquire(); }
        public boolean isIdle() { return tryAcquire(); }
        public boolean isReady() { return tryAcquire(); }
        public boolean checkAndReset() { return tryAcquire(); }
    }

    /** Holder of an untyped updater, (key, old value, time of the old value) to new value. */
    public static class Ops {
        public interface Updater {
            Object update(Object key, Object value, long time);
        }
    }

    /**
     * A bounded map whose entries are reloaded through the loader when they grow old: an entry
     * holding a value lives for timeout ms, one holding null (nothing found) for refresh ms. The
     * loader gets the key, the previous value (null when none or dropped) and that value's store
     * time; null from the loader keeps a still valid previous value. Past maxSize the least
     * recently used entry goes.
     */
    public static class ExpiringCache<K, V> {
        public interface Loader<K, V> {
            V load(K key, V old, long time);
        }

        private static final class Entry<V> {
            final V value;
            final long time;

            Entry(V value, long time) { this.value = value; this.time = time; }
        }

        private final Loader<K, V> loader;
        private final LruCache<K, Entry<V>> entries;
        private long timeout, refresh;

        public ExpiringCache(long timeout, long refresh, int maxSize, Loader<K, V> loader) {
            this.timeout = timeout;
            this.refresh = refresh;
            this.loader = loader;
            this.entries = new LruCache<>(maxSize);
        }

        public ExpiringCache(long timeout, int maxSize, Loader<K, V> loader) {
            this(timeout, timeout, maxSize, loader);
        }

        public ExpiringCache(long timeout, Loader<K, V> loader) {
            this(timeout, Integer.MAX_VALUE, loader);
        }

        public synchronized void setTimeout(long timeout) {
            this.timeout = timeout;
            this.refresh = Math.min(refresh, timeout);
        }

        public V get(K key) {
            Entry<V> e = entries.get(key);
            long now = System.currentTimeMillis();
            long age = e == null ? Long.MAX_VALUE : now - e.time;
            if (e != null && age < (e.value != null ? timeout : refresh)) return e.value;
            V old = e != null && age < timeout ? e.value : null;
            V v = loader == null ? null : loader.load(key, old, e == null ? 0 : e.time);
            if (v == null && old != null) return old;
            entries.put(key, new Entry<>(v, now));
            return v;
        }

        public void put(K key, V value) {
            entries.put(key, new Entry<>(value, System.currentTimeMillis()));
        }

        public void remove(K key) {
            entries.remove(key);
        }

        public void evict(K key) {
            remove(key);
        }

        public void clear() {
            entries.evictAll();
        }

        /** Milliseconds since key's entry was stored, Long.MAX_VALUE when there is none. */
        public long getAge(K key) {
            Entry<V> e = entries.get(key);
            return e == null ? Long.MAX_VALUE : System.currentTimeMillis() - e.time;
        }
    }

    public static class ExpiringMap<K, V> extends ExpiringCache<K, V> {
        public ExpiringMap(long timeout, Loader<K, V> loader) { super(timeout, loader); }

        public ExpiringMap(long timeout, int maxSize, Loader<K, V> loader) { super(timeout, maxSize, loader); }
    }

    public static class TimedCache<K, V> extends ExpiringCache<K, V> {
        public interface Updater extends Ops.Updater { }

        @SuppressWarnings("unchecked")
        public TimedCache(long timeout, long refresh, int maxSize, Ops.Updater updater) {
            super(timeout, refresh, maxSize, (key, old, time) -> (V) updater.update(key, old, time));
        }

        public TimedCache(long timeout, int maxSize, Ops.Updater updater) {
            this(timeout, timeout, maxSize, updater);
        }

        public TimedCache(long timeout, Ops.Updater updater) {
            this(timeout, timeout, Integer.MAX_VALUE, updater);
        }
    }

    /**
     * One value reloaded through the loader, which gets the previous value: a value lives for
     * timeout ms, null for refresh ms. It starts with the given value, counted as expired.
     */
    public static class CachedValue<V> {
        public interface Loader<V> {
            V get(V previous);
        }

        private final long timeout, refresh;
        private final Loader<V> loader;
        private V value;
        private long stamp = 0;

        public CachedValue(V initial, long timeout, long refresh, Loader<V> loader) {
            this.value = initial;
            this.timeout = timeout;
            this.refresh = refresh;
            this.loader = loader;
        }

        public synchronized V get() {
            if (System.currentTimeMillis() - stamp >= (value != null ? timeout : refresh)) {
                value = loader.get(value);
                stamp = System.currentTimeMillis();
            }
            return value;
        }

        /** The value held now, without loading. */
        public synchronized V current() { return value; }

        /** Makes the next get load again, keeping the value for the loader. */
        public synchronized void invalidate() { stamp = 0; }

        public synchronized void clear() {
            value = null;
            stamp = 0;
        }
    }

    public static class ExpiringValue<V> extends CachedValue<V> {
        public ExpiringValue(V initial, long timeout, Loader<V> loader) { super(initial, timeout, timeout, loader); }
    }

    /**
     * Runs a task on the parallel pool after a delay (its callers' tasks may wait for work that the
     * serial pool does, such as the sync manager's uploads). trigger (also schedule, postpone) arms it
     * when idle and otherwise moves the run to delay ms from now, but never beyond maxDelay ms
     * after the first trigger of the round (maxDelay equals delay in the short form, so repeated
     * triggers then coalesce). restart and reset re-arm from now; start and triggerAfter arm with
     * their own delay. The two leading values of the callers' forms, (-1, 0) or (0, -1), are taken
     * and not used: every caller arms the task itself.
     */
    public static class PeriodicTask {
        private final long delay, maxDelay;
        private final Runnable task;
        private Runnable armed;
        private long firstTrigger;

        public PeriodicTask(long first, long repeat, long delay, long maxDelay, Runnable task) {
            this.delay = delay;
            this.maxDelay = Math.max(delay, maxDelay);
            this.task = task;
        }

        public PeriodicTask(long first, long repeat, long delay, Runnable task) {
            this(first, repeat, delay, delay, task);
        }

        private synchronized void arm(long wait, boolean fresh) {
            long now = System.currentTimeMillis();
            if (armed == null || fresh) firstTrigger = now;
            cancel();
            final Runnable[] self = new Runnable[1];
            self[0] = () -> {
                synchronized (this) {
                    if (armed != self[0]) return;
                    armed = null;
                }
                task.run();
            };
            armed = self[0];
            TaskPool.getParallelPool().schedule(armed, Math.max(0, wait));
        }

        public synchronized void trigger() {
            long now = System.currentTimeMillis();
            long start = armed == null ? now : firstTrigger;
            arm(Math.min(now + delay, start + maxDelay) - now, false);
        }

        public void schedule() { trigger(); }
        public void postpone() { trigger(); }
        public void restart() { arm(delay, true); }
        public void reset() { arm(delay, true); }
        public void start(long wait) { arm(wait, true); }
        public void triggerAfter(long wait) { arm(wait, true); }

        /** Runs the task now on the calling thread, dropping an armed run. */
        public void runNow() {
            cancel();
            task.run();
        }

        public synchronized void cancel() {
            if (armed != null) TaskPool.getParallelPool().cancel(armed);
            armed = null;
        }

        public synchronized boolean isRunning() { return armed != null; }
    }

    /** The callback of UpdateExec: gets the run count and the latest argument, returns its cool-down in ms. */
    public interface UpdateCallback<T> {
        long onUpdate(long count, T argument);
    }

    public interface Callback<T> {
        long onFire(long count, T token);
    }

    public interface RepeatCallback<T> {
        long onRepeat(long count, T user);
    }

    /**
     * Coalesces requests into runs of the callback on the serial pool. A request (update, accept,
     * post, or trigger with a delay) keeps the latest argument and asks for a run after the delay
     * but not before the cool-down that the previous run returned; requests made while a run is
     * pending join it. reset drops the pending run, the argument and the cool-down.
     */
    public static class UpdateExec<T> {
        private final UpdateCallback<T> callback;
        private T argument;
        private long count, nextAllowed, dueAt;
        private Runnable pending;

        public UpdateExec(UpdateCallback<T> callback) { this.callback = callback; }

        public synchronized void trigger(long delay) {
            if (pending != null) return;
            long wait = Math.max(delay, nextAllowed - System.currentTimeMillis());
            pending = new Runnable() {
                @Override
                public void run() {
                    T arg;
                    long n;
                    synchronized (UpdateExec.this) {
                        if (pending != this) return;
                        pending = null;
                        arg = argument;
                        n = ++count;
                    }
                    long coolDown = callback.onUpdate(n, arg);
                    synchronized (UpdateExec.this) {
                        long now = System.currentTimeMillis();
                        nextAllowed = now + coolDown;
                        if (pending != null) {
                            TaskPool.getSerialPool().cancel(pending);
                            dueAt = Math.max(dueAt, nextAllowed);
                            TaskPool.getSerialPool().schedule(pending, Math.max(0, dueAt - now));
                        }
                    }
                }
            };
            dueAt = System.currentTimeMillis() + Math.max(0, wait);
            TaskPool.getSerialPool().schedule(pending, Math.max(0, wait));
        }

        public synchronized void update(T argument) {
            this.argument = argument;
            trigger(0);
        }

        public void accept(T argument) { update(argument); }
        public void post(T argument) { update(argument); }

        public synchronized void reset() {
            if (pending != null) TaskPool.getSerialPool().cancel(pending);
            pending = null;
            argument = null;
            nextAllowed = 0;
        }
    }

    public static class Debouncer<T> extends UpdateExec<T> {
        public Debouncer(Callback<T> callback) { super(callback::onFire); }
    }

    public static class Repeater<T> extends UpdateExec<T> {
        public Repeater(RepeatCallback<T> callback) { super(callback::onRepeat); }
    }

    public static class Throttler<T> extends UpdateExec<T> {
        public Throttler(UpdateCallback<T> callback) { super(callback); }
    }

    public static class Ticker<T> extends UpdateExec<T> {
        public Ticker(UpdateCallback<T> callback) { super(callback); }
    }

    /** An UpdateExec, or, built with a period, a gate like IdleTimer. */
    public static class Throttle<T> extends UpdateExec<T> {
        private final IdleTimer gate;

        public Throttle(UpdateCallback<T> callback) {
            super(callback);
            gate = null;
        }

        public Throttle(long period) {
            super(null);
            gate = new IdleTimer(period);
        }

        public boolean tryAcquire() { return gate.tryAcquire(); }
        public boolean isElapsed() { return gate.tryAcquire(); }
    }

    /** Lets one thread wait, up to a timeout, for another to call done; done may come first. */
    public static class Waiter {
        private final CountDownLatch latch = new CountDownLatch(1);

        /**
         * Waits until done or timeoutMs; true when done was called. On a TaskExecutor's thread the
         * pool's due tasks run meanwhile: the syncs wait on the serial pool for requests that
         * HttpApiPool sends from that same pool.
         */
        public boolean start(long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (latch.getCount() > 0) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) return false;
                    if (!TaskExecutor.runDueTaskHere())
                        latch.await(TaskExecutor.isPoolThread() ? Math.min(left, 10) : left, TimeUnit.MILLISECONDS);
                }
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public void done() { latch.countDown(); }
    }
}
