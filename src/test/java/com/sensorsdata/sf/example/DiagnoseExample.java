/*
 * Runs the SDK end to end on the Robolectric application context. It initialises the context
 * manager with a server URL and a distinct id, then records a series of diagnose events for one
 * plan. It waits until a task queued on the Dispatcher has run, then reads the stored row count.
 * It asks the diagnose manager to process a report request for the same user and prints the count
 * again for comparison.
 */
package com.sensorsdata.sf.example;

import com.sensorsdata.sf.core.SFContextManger;
import com.sensorsdata.sf.core.data.DiagnoseDbOperate;
import com.sensorsdata.sf.core.diagnoseinfo.DiagnoseManager;
import com.sensorsdata.sf.core.diagnoseinfo.DiagnoseinfoBuilder;
import com.sensorsdata.sf.core.entity.PopupPlan;
import com.sensorsdata.sf.core.entity.Window;
import com.sensorsdata.sf.core.http.internal.Dispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

/**
 * The SDK in use, as an app uses it, on the Context that Robolectric gives. An example, not a test:
 * the plain test run leaves it out, and the README's command runs it against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseExample {
    @Test
    public void run() throws Exception {
        // The diagnose.server system property overrides the URL. Without it, the SDK is pointed at
        // port 8106 on the loopback address.
        String serverUrl = System.getProperty("diagnose.server", "http://127.0.0.1:8106/diagnose");
        SFContextManger.getInstance().init(RuntimeEnvironment.getApplication(), serverUrl);
        // This id is the same string later passed to processDiagnoseInfo, so the report request
        // names the user the events were recorded under.
        SFContextManger.getInstance().setDistinctId("user-1");
        long startTime = System.currentTimeMillis();

        DiagnoseinfoBuilder.sdk_init();
        DiagnoseinfoBuilder.fetch_remote_campaign_config("{\"plans\":[{\"plan_id\":42}]}");
        DiagnoseinfoBuilder.user_switch();
        PopupPlan plan = new PopupPlan();
        plan.planId = 42;
        plan.absolutePriority = 1;
        // The window spans the 60000 ms that end at startTime.
        plan.planIntervalWindow = new Window(startTime - 60000, startTime, 1);
        PopupPlan higherPlan = new PopupPlan();
        higherPlan.planId = 43;
        // The two plans carry different absolutePriority values, 1 and 5, for priority_check to
        // compare.
        higherPlan.absolutePriority = 5;
        DiagnoseinfoBuilder.interval_window_check(plan);
        DiagnoseinfoBuilder.priority_check(plan, higherPlan);
        DiagnoseinfoBuilder.campaign_finish("42");
        CountDownLatch written = new CountDownLatch(1);
        // The latch counts down only when the Dispatcher runs this Runnable. The await below
        // blocks until then, so the first count is taken after that task.
        Dispatcher.getInstance().enqueue(written::countDown);
        written.await();

        DiagnoseDbOperate db = SFContextManger.getInstance().getDataOperate().getDiagnoseDbOperate();
        System.out.println("rows stored before the upload: " + count(db));
        // The track covers the period from just before the first recorded event until now.
        JSONObject track = new JSONObject().put("start_time", startTime)
                .put("end_time", System.currentTimeMillis()).put("report_track_id", "example");
        DiagnoseManager.getInstance().processDiagnoseInfo("user-1",
                new JSONObject().put("report_type", "TEMP").put("track_info", new JSONArray().put(track)));
        System.out.println("rows stored after the upload: " + count(db));
    }

    private static int count(DiagnoseDbOperate db) throws Exception {
        // Element 0 of the query result is read as JSON array text. An empty string is counted as
        // zero rows, because org.json's JSONArray rejects empty input.
        String ids = db.query(0, Long.MAX_VALUE)[0];
        return ids.isEmpty() ? 0 : new JSONArray(ids).length();
    }
}
