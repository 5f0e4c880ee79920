package com.ws.up.frame.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ws.up.base.comm.Comm;
import com.ws.up.base.comm.DataPacket;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** The repeats of a device send (what a scene's or a page's action rests on) and its failure report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendRetryTest {

    @Test
    public void aRefusedSendIsRepeatedAsItsRetriesSayThenReportedFailed() throws Exception {
        AtomicInteger sends = new AtomicInteger();
        BaseDevice device = new BaseDevice(new NetworkConfig.DeviceBaseConfig(UniId.create(1)), null) {
            @Override
            public boolean send(DataPacket p, Comm.StateListener s) {
                sends.incrementAndGet();
                return false;
            }
        };
        CountDownLatch failed = new CountDownLatch(1);
        AtomicInteger status = new AtomicInteger(-1);
        assertTrue(device.sendWithRetry(new DataPacket(null), new Comm.StateListener() {
            @Override
            public void onFailed(DataPacket packet, int code) {
                status.set(code);
                failed.countDown();
            }
        }, 0, new DataPacket(null), null, BaseDevice.SendOptions.SEND_RELIABLE));
        // three sends 1.5 s apart, the report on the fourth run: polled, as a slow machine may hold the pool
        assertTrue("no failure reported", failed.await(30, TimeUnit.SECONDS));
        assertEquals(3, sends.get());
        assertEquals(3, status.get());
    }

    /**
     * A page reads the same parameters again (same reply id) soon after an answered read: the earlier wait's 3 s
     * timeout must not end the new wait, whose answer would then be dropped.
     */
    @Test
    public void aReplyWaitEndsOnItsOwnTimeoutOnly() throws Exception {
        CoreData.appContext = RuntimeEnvironment.getApplication();
        BaseDevice device = new BaseDevice(new NetworkConfig.DeviceBaseConfig(UniId.create(1)), null);
        device.sendAndWait(new DataPacket(null), null, 0x45);
        synchronized (device.pendingRequests) {
            device.pendingRequests.remove(0x45); // its answer came, as handleFrame takes it
        }
        Thread.sleep(1500);
        long start = System.currentTimeMillis();
        CountDownLatch ended = new CountDownLatch(1);
        AtomicLong after = new AtomicLong();
        device.sendAndWait(new DataPacket(null), new Comm.StateListener() {
            @Override
            public void onSent(DataPacket reply, int status) {
                after.set(System.currentTimeMillis() - start);
                ended.countDown();
            }
        }, 0x45);
        assertTrue("the wait never timed out", ended.await(30, TimeUnit.SECONDS));
        assertTrue("ended after " + after.get() + " ms", after.get() >= 2900);
    }
}
