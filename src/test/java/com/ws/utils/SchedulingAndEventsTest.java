/*
 * Covers repeating and cancelled tasks on the parallel pool, PeriodicTask coalescing, a
 * serial-pool task waiting on a later one, Debouncer and Waiter, Counter listener dispatch, cloud
 * reply and JSON parsing, and a file upload retried after a 408 from a local HttpServer. Waits are
 * polled in bounded loops or on latches where a slow machine could hold the pools back, with fixed
 * sleeps only where an absence of runs is checked.
 */
package com.ws.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.ws.utils.http.HttpClient;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;
import com.ws.utils.http.HttpResponse;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Scheduling on the pools, delayed and coalesced tasks, listener dispatch and the JSON replies of the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SchedulingAndEventsTest {

    @Test
    public void repeatingTaskRunsUntilCancelledAndDelayedTaskCoalesces() throws Exception {
        AtomicInteger ticks = new AtomicInteger();
        // The Runnable is kept in one variable because cancel finds the task by this instance; a
        // second ticks::incrementAndGet would make a different object.
        Runnable tick = ticks::incrementAndGet;
        assertTrue(TaskPool.getParallelPool().schedule(tick, 0, 20));
        // polled, not slept: a loaded machine can hold the pool's thread
        for (int i = 0; i < 250 && ticks.get() < 3; i++) Thread.sleep(20);
        assertTrue(ticks.get() >= 3);
        Schedulers.getParallelPool().cancel(tick);
        // The first 100 ms let a run already under way finish; the next 100 ms, five 20 ms
        // periods, must add no tick.
        Thread.sleep(100);
        int seen = ticks.get();
        Thread.sleep(100);
        assertEquals(seen, ticks.get());

        AtomicInteger runs = new AtomicInteger();
        // Two triggers 50 ms apart fall in one 1500 ms round and are expected to produce one run;
        // the 1600 ms sleep after the first run outlasts the round, after which the task is no
        // longer running.
        Util.PeriodicTask task = new Util.PeriodicTask(-1L, 0L, 1500L, runs::incrementAndGet);
        task.trigger();
        Thread.sleep(50);
        task.trigger();
        assertTrue(task.isRunning());
        for (int i = 0; i < 250 && runs.get() == 0; i++) Thread.sleep(20);
        Thread.sleep(1600);
        assertEquals("two triggers in one round run once", 1, runs.get());
        assertFalse(task.isRunning());
        // This trigger is cancelled before it runs, and runNow adds exactly one run, bringing the
        // count to 2.
        task.trigger();
        task.cancel();
        task.runNow();
        Thread.sleep(1600);
        assertEquals(2, runs.get());
    }

    /** A serial task that waits for a later task of its own pool (a sync for its requests) gets it, not its timeout. */
    @Test
    public void aSerialTaskWaitingForALaterOneIsNotHeldToItsTimeout() throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        long[] waited = {-1};
        // The outer task posts the inner one to the same serial pool and blocks on the Waiter; the
        // inner must run within 2 s, not after the 15 s timeout, and waited stays -1 if start
        // times out.
        TaskPool.getSerialPool().post(() -> {
            Util.Waiter waiter = new Util.Waiter();
            TaskPool.getSerialPool().post(waiter::done);
            long start = System.currentTimeMillis();
            if (waiter.start(15000)) waited[0] = System.currentTimeMillis() - start;
            finished.countDown();
        });
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertTrue("waited " + waited[0] + " ms", waited[0] >= 0 && waited[0] < 2000);
    }

    @Test
    public void updateExecHandsTheLatestArgumentOnceCoolDownAllows() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch one = new CountDownLatch(1), two = new CountDownLatch(2);
        // The action gets a call count and the latest argument and returns 300 ms, the cool-down
        // before the next call.
        Util.Debouncer<String> exec = new Util.Debouncer<>((count, token) -> {
            seen.add(count + ":" + token);
            one.countDown();
            two.countDown();
            return 300L;
        });
        exec.accept("a");
        assertTrue(one.await(1, TimeUnit.SECONDS));
        // b and c both arrive within the cool-down after a, so only the latest, c, is passed, as
        // call 2.
        exec.accept("b");
        exec.accept("c");
        assertTrue(two.await(1, TimeUnit.SECONDS));
        assertEquals("[1:a, 2:c]", seen.toString());

        Util.Waiter waiter = new Util.Waiter();
        // done before start makes start return true at once; a Waiter never done returns false
        // after its 10 ms.
        waiter.done();
        assertTrue(waiter.start(10));
        assertFalse(new Util.Waiter().start(10));
    }

    @Test
    public void counterTellsEveryListenerEvenWhenOneThrows() {
        // tryApply allows a change only while the result stays at most 1.
        Counter counter = new Counter(0) {
            @Override
            protected boolean tryApply(long current, long delta) {
                return current + delta <= 1;
            }
        };
        List<String> changes = new ArrayList<>();
        // The throwing listener is added first, so the good one shows that later listeners are
        // still told after a throw.
        counter.listeners.add(new Counter.ValueListener() {
            @Override
            public void onChange(long newValue, long oldValue) {
                throw new IllegalStateException("bad listener");
            }
        });
        Counter.ValueListener good = new Counter.ValueListener() {
            @Override
            public void onChange(long newValue, long oldValue) {
                changes.add(oldValue + "->" + newValue);
            }
        };
        counter.listeners.add(good);
        // good is added twice, but changes gets one entry per change, so a listener is told once
        // however often it is added.
        counter.listeners.add(good);
        counter.acquire();
        // The second acquire would make 2, which tryApply refuses, so the value stays 1 and no
        // listener is told.
        counter.acquire();
        assertEquals(1, counter.getValue());
        assertEquals("[0->1]", changes.toString());
        // One remove takes good out fully: the release that follows adds no entry.
        counter.listeners.remove(good);
        counter.release();
        assertEquals(1, changes.size());
    }

    @Test
    public void cloudReplyCodesAndJsonListsAreParsed() throws Exception {
        // A zero rspCode gives code 0 and, with no reason in the reply, the reason "success".
        HttpApiPool.ApiResponse ok = new HttpApiPool.ApiResponse("{\"rspCode\":0,\"data\":{\"ids\":[1,2]}}");
        assertEquals(0, ok.code);
        assertEquals("success", ok.reason);
        // The recode key is read as the code too, with the reason taken from the reply; text that
        // is not JSON gives code -1.
        HttpApiPool.ApiResponse failed = new HttpApiPool.ApiResponse("{\"recode\":31000,\"reason\":\"gone\"}");
        assertEquals(31000, failed.code);
        assertEquals("gone", failed.reason);
        assertEquals(-1, new HttpApiPool.ApiResponse("not json").code);

        // Items that are not objects (the 5) and items the mapper turns to null (empty n) are left
        // out, giving [a, b].
        List<String> names = JsonUtil.parseArray(new JSONArray("[{\"n\":\"a\"},5,{\"n\":\"\"},{\"n\":\"b\"}]"),
                obj -> obj.optString("n").isEmpty() ? null : obj.optString("n"));
        assertEquals("[a, b]", names.toString());
        // A JSON null comes back as Java null, not as a string.
        assertNull(Util.parseMap("{\"k\":null}", "UTF-8").get("k"));
    }

    @Test
    public void aProgressUploadAnsweredWithRequestTimeoutIsSentAgainWhole() throws Exception {
        List<Integer> received = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            received.add(exchange.getRequestBody().readAllBytes().length);
            // The first request is answered 408 Request Timeout and any later one 200, each with
            // no body (length -1).
            exchange.sendResponseHeaders(received.size() == 1 ? 408 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            File log = File.createTempFile("lamp", ".log");
            Files.write(log.toPath(), "lamp log".getBytes());
            HttpRequest upload = new HttpRequest(HttpMethod.POST, "http://127.0.0.1:" + server.getAddress().getPort() + "/log", null);
            upload.files = new HashMap<>();
            upload.files.put("file", log);
            // The replies have no body, so JSON parsing is turned off.
            upload.parseJson = false;
            CompletableFuture<Integer> status = new CompletableFuture<>();
            HttpManager.getInstance().send(upload, new HttpClient.ProgressCallback() {
                @Override public void onResponse(HttpResponse response) { status.complete(response.statusCode); }
                @Override public void onProgress(HttpClient.Progress progress) { }
            });
            // Status 200 means the upload was sent a second time after the 408, and equal byte
            // counts show the whole body was resent, not the rest after the first attempt.
            assertEquals(200, (int) status.get(10, TimeUnit.SECONDS));
            assertEquals(received.get(0), received.get(1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
