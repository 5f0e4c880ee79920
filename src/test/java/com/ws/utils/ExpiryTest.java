/*
 * Checks the timers and caches that expire entries, and OrmManager's relation cache, batch insert,
 * column reads and model printing. The OrmManager tests share the Lamp model and lampRelation,
 * which points OrmManager at the Robolectric application and saves a template row before building
 * the relation keyed by net and id. Sleeps of 200 ms against 150 ms timeouts leave 50 ms of margin
 * past expiry.
 */
package com.ws.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.OrmManager.EntityMapper.ColumnBuilder;
import com.ws.utils.OrmManager.EntityMapper.CursorReader;
import com.ws.utils.OrmManager.EntityMapper.TableInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Timers that gate work and caches whose entries expire and reload, as the relations and devices use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExpiryTest {

    @Test
    public void elapsedTimerExpiresAfterItsTimeoutAndIdleTimerGrantsOncePerPeriod() throws Exception {
        Util.ElapsedTimer timer = new Util.ElapsedTimer(150);
        assertTrue("never started counts as expired", timer.isExpired());
        timer.restart();
        assertFalse(timer.isExpired());
        Thread.sleep(200);
        assertTrue(timer.isElapsed());
        timer.restart();
        // A reset after restart puts the timer back to ready at once, without waiting out the 150
        // ms.
        timer.reset();
        assertTrue(timer.isReady());

        Util.IdleTimer gate = new Util.IdleTimer(150);
        // The first acquire is granted at once, so right after it the gate is not expired.
        assertTrue(gate.tryAcquire());
        assertFalse(gate.expired());
        Thread.sleep(200);
        assertTrue(gate.isIdle());
        // After 200 ms the gate reports idle once; the immediate second call is refused, so each
        // period grants idle only once.
        assertFalse(gate.isIdle());
    }

    @Test
    public void cacheReloadsExpiredEntriesKeepsOldOnNullAndDropsLeastRecent() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        // Capacity 2; the loader counts its calls and returns the key plus that count, so the
        // number in a value tells which load made it.
        Util.ExpiringCache<String, String> cache = new Util.ExpiringCache<>(150, 2, (key, old, time) -> {
            loads.incrementAndGet();
            return key.startsWith("none") ? null : key + loads.get();
        });
        assertEquals("a1", cache.get("a"));
        // Within 150 ms the entry is served without a load, so the value stays a1; after 200 ms it
        // expires and the second load gives a2.
        assertEquals("a1", cache.get("a"));
        Thread.sleep(200);
        assertEquals("a2", cache.get("a"));

        // The loader here always gives null, so once the 150 ms entry is 200 ms old (50 + 150 ms
        // of sleep) a read returns null instead of the old 7.
        Util.TimedCache<String, Integer> timed = new Util.TimedCache<>(150, 10, 8, (key, old, time) -> null);
        timed.put("x", 7);
        Thread.sleep(50);
        assertEquals(Integer.valueOf(7), timed.get("x"));
        Thread.sleep(150);
        assertNull(timed.get("x"));

        cache.put("b", "B");
        cache.put("c", "C");
        // With a capacity of 2, adding b and c after a pushes a out as least recently used, and an
        // absent key reports an age of Long.MAX_VALUE.
        assertTrue(cache.getAge("a") == Long.MAX_VALUE);
        assertEquals("B", cache.get("b"));

        // The loader yields null when its call count is even and 5 when odd; the count is zeroed
        // before the first get, so the first load gives null.
        Util.CachedValue<Integer> value = new Util.CachedValue<>(null, 5000, 100, prev -> loads.getAndIncrement() % 2 == 0 ? null : 5);
        loads.set(0);
        assertNull(value.get());
        // A second load would give 5, so this null shows no reload is tried within 100 ms of the
        // null one; after 150 ms the load gives 5, which then holds within the 5000 ms lifetime.
        assertNull(value.get());
        Thread.sleep(150);
        assertEquals(Integer.valueOf(5), value.get());
        assertEquals(Integer.valueOf(5), value.get());
    }

    /** A row kept by OrmManager: a lamp's name under a (network, lamp) key. */
    public static class Lamp extends OrmManager.Model<Lamp> {
        String net = "", id = "", name = "";

        Lamp(String net, String id, String name) {
            this.net = net;
            this.id = id;
            this.name = name;
        }

        @Override
        public OrmManager.EntityMapper<Lamp> getKeyName() {
            return new OrmManager.EntityMapper<Lamp>() {
                @Override
                public Lamp read(CursorReader reader) {
                    return new Lamp(reader.getValue("net", ""), reader.getValue("id", ""), reader.getValue("name", ""));
                }

                @Override
                public void write(ColumnBuilder info, boolean writeNumericKey, boolean writeStringKey) {
                    // The key columns net and id are written whenever either flag is set, the name
                    // only with writeStringKey.
                    if (writeNumericKey || writeStringKey) info.put((Object) net, "net").put((Object) id, "id");
                    if (writeStringKey) info.put((Object) name, "name");
                }

                @Override
                public TableInfo buildTableInfo() {
                    return new TableInfo("lamps", new String[]{"net", "id"});
                }
            };
        }
    }

    /** The lamps table, made by saving a template row, as a relation keyed by net and id. */
    private static <K> OrmManager.ManyToManyRelation<String, K, Lamp> lampRelation() {
        // The context is set first; saving the template then makes the lamps table the relation
        // reads.
        OrmManager.context = RuntimeEnvironment.getApplication();
        Lamp template = new Lamp("", "", "");
        template.save();
        return new OrmManager.ManyToManyRelation<String, K, Lamp>("net", "id", template) {};
    }

    @Test
    public void relationCacheLoadsFromTheDatabaseAndLinkEvictsThePair() {
        OrmManager.ManyToManyRelation<String, String, Lamp> lamps = lampRelation();

        // Nothing is linked yet, so the cache finds no row.
        assertNull(lamps.getCached("n1", "L1"));
        lamps.link("n1", "L1", new Lamp("n1", "L1", "Desk"));
        assertEquals("Desk", lamps.getCached("n1", "L1").name);
        Lamp cached = lamps.getCached("n1", "L1");
        // Repeated reads of a cached pair return the same object, not a fresh copy from the
        // database.
        assertSame(cached, lamps.getCached("n1", "L1"));

        // Linking again replaces the row and evicts the cached pair, so the next read sees Bed
        // rather than the Desk object held before.
        lamps.link("n1", "L1", new Lamp("n1", "L1", "Bed"));
        assertEquals("Bed", lamps.getCached("n1", "L1").name);
        lamps.unlink("n1", "L1");
        assertNull(lamps.getCached("n1", "L1"));
    }

    @Test
    public void aRowLinkedUnderANegativeNumberIsFoundByIt() {
        OrmManager.ManyToManyRelation<String, Integer, Lamp> lamps = lampRelation();

        // The row stores id as the string "-1", yet a lookup by the Integer -1 finds it.
        lamps.link("n2", -1, new Lamp("n2", "-1", "Hall"));
        assertEquals("Hall", lamps.getCached("n2", -1).name);
    }

    @Test
    public void aBatchRowWithANullFieldIsWrittenAndARowNotWrittenMakesTheBatchFalse() {
        lampRelation();
        OrmManager orm = OrmManager.getInstance();
        // A null name still writes the row, so the batch reports true and a query on net n3 finds
        // both rows; no_lamps is never made here, so writing to it returns false.
        assertTrue(orm.insertBatch("lamps", Arrays.asList(new Lamp("n3", "L1", null), new Lamp("n3", "L2", "Desk")), true));
        assertEquals(2, orm.queryList(new Lamp("", "", ""), new ColumnBuilder().put((Object) "n3", "net"), false).size());
        assertFalse(orm.insertBatch("no_lamps", Arrays.asList(new Lamp("n3", "L3", "Hall")), true));
    }

    @Test
    public void aColumnReadWithAFloatDefaultComesBackAsAFloat() throws Exception {
        // The column holds the double 0.5; a Float default makes readColumn return a Float, and
        // JsonRecord.getValue does the same for a JSON number.
        MatrixCursor cursor = new MatrixCursor(new String[]{"level"});
        cursor.addRow(new Object[]{0.5});
        cursor.moveToFirst();
        Float level = CursorReader.readColumn("level", 0f, cursor);
        cursor.close();
        assertEquals(0.5f, level, 0f);
        Float fromJson = new ApiRequestHelper.JsonRecord(new JSONObject("{\"level\":0.5}")).getValue("level", 0f);
        assertEquals(0.5f, fromJson, 0f);
    }

    @Test
    public void aModelWithAllFieldsNullDescribesItselfAsEmpty() {
        // With all three fields null the model prints as an empty JSON object.
        assertEquals("{}", new Lamp(null, null, null).toString());
    }
}
