/*
 * Helpers the diagnose tests share: starting the SDK with a server URL and a user, waiting for
 * queued writes, and reading back every stored row in time order.
 */
package com.sensorsdata.sf.core.diagnoseinfo;

import static org.junit.Assert.assertTrue;

import com.sensorsdata.sf.core.SFContextManger;
import com.sensorsdata.sf.core.http.internal.Dispatcher;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the diagnose tests share: the SDK's start, and reading back the stored rows.
 */
final class DiagnoseTests {
    private DiagnoseTests() {
    }

    static void start(String serverUrl, String distinctId) {
        SFContextManger.getInstance().init(RuntimeEnvironment.getApplication(), serverUrl);
        SFContextManger.getInstance().setDistinctId(distinctId);
    }

    /**
     * Waits until the records enqueued so far are written.
     */
    static void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Dispatcher runs tasks in order on one thread, so this latch opens only after every
        // earlier task has run. A wait longer than ten seconds fails the test.
        Dispatcher.getInstance().enqueue(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    static JSONArray rows() throws Exception {
        drain();
        // The range 0 to Long.MAX_VALUE covers every timestamp. Empty text means no rows and gives
        // an empty array.
        String[] ret = SFContextManger.getInstance().getDataOperate().getDiagnoseDbOperate().query(0, Long.MAX_VALUE);
        return ret[1].isEmpty() ? new JSONArray() : new JSONArray(ret[1]);
    }
}
