/*
 * Records sync attempts and successes and decides from them whether another sync is due. The
 * settings are persisted through ISaveRestore, along with the timestamps and counters when
 * syncType is 3 or above. Callers ask isSyncDue, then report the outcome with recordSuccess or
 * recordFailure, both of which set lastTry.
 */
package com.ws.utils;

import java.util.Map;

public class SyncStamps implements ISaveRestore {
    public int syncFailedTimes = 0;
    public int syncSuccTimes = 0;
    public long lastTry = 0;
    public long lastSuccess = 0;
    /**
     * Minimum wait after any attempt, 15 s by default; perGapValue defaults to 1 h, and the gate
     * timer is built with 15 min.
     */
    public long tryGap = 15000;
    public long perGapValue = 3600000;
    public int syncType = 0;
    Util.IdleTimer gate = new Util.IdleTimer(900000L);

    private boolean checkSyncDue() {
        if (System.currentTimeMillis() - this.lastTry < this.tryGap) {
            return false;
        }
        // Until the first success, a sync is due as soon as tryGap has passed; after that, only
        // syncType 3 or 4 can become due again, and other types wait for reset.
        if (this.syncSuccTimes == 0) {
            return true;
        }
        switch (this.syncType) {
            case 3:
                return new DayOfYear(this.lastSuccess).getDayOfYear() != new DayOfYear().getDayOfYear();
            case 4:
                // Measured from the last attempt, not the last success: with the 1 h default, an
                // attempt at 10:00 makes a sync due again at 11:00.
                return System.currentTimeMillis() - this.lastTry >= this.perGapValue;
            default:
                return false;
        }
    }

    @Override
    public Object restore(Map<String, Object> map) {
        this.syncType = ISRUtil.getInt(Integer.valueOf(this.syncType), "syncType", map);
        this.tryGap = ISRUtil.getLong(Long.valueOf(this.tryGap), "tryGap", map);
        this.perGapValue = ISRUtil.getLong(Long.valueOf(this.perGapValue), "perGapValue", map);
        // syncType is read first, so this check uses the stored type; for lower types, the
        // timestamps and counters keep their in-memory values.
        if (this.syncType >= 3) {
            this.lastTry = ISRUtil.getLong(Long.valueOf(this.lastTry), "lastTry", map);
            this.lastSuccess = ISRUtil.getLong(Long.valueOf(this.lastSuccess), "lastSucc", map);
            this.syncSuccTimes = ISRUtil.getInt(Integer.valueOf(this.syncSuccTimes), "syncSuccTimes", map);
            this.syncFailedTimes = ISRUtil.getInt(Integer.valueOf(this.syncFailedTimes), "syncFailedTimes", map);
        }
        return this;
    }

    public void resetIfDue() {
        // Applies only to syncType 0; clearing the counters and lastTry makes the next isSyncDue
        // return true.
        if (this.syncType == 0 && this.gate.isElapsed()) {
            reset();
        }
    }

    /**
     * Leaves syncType and the gap settings untouched.
     */
    public void reset() {
        this.syncFailedTimes = 0;
        this.syncSuccTimes = 0;
        this.lastSuccess = 0;
        this.lastTry = 0;
    }

    @Override
    public void save(Map<String, Object> map) {
        ISRUtil.putInt(Integer.valueOf(this.syncType), "syncType", map);
        ISRUtil.putLong(Long.valueOf(this.tryGap), "tryGap", map);
        ISRUtil.putLong(Long.valueOf(this.perGapValue), "perGapValue", map);
        if (this.syncType >= 3) {
            ISRUtil.putLong(Long.valueOf(this.lastTry), "lastTry", map);
            ISRUtil.putLong(Long.valueOf(this.lastSuccess), "lastSucc", map);
            ISRUtil.putInt(Integer.valueOf(this.syncSuccTimes), "syncSuccTimes", map);
            ISRUtil.putInt(Integer.valueOf(this.syncFailedTimes), "syncFailedTimes", map);
        }
    }

    public void recordFailure() {
        this.lastTry = System.currentTimeMillis();
        this.syncFailedTimes++;
    }

    public boolean isSyncDue() {
        return checkSyncDue();
    }

    public void recordSuccess() {
        this.lastTry = System.currentTimeMillis();
        this.lastSuccess = this.lastTry;
        this.syncSuccTimes++;
    }
}
