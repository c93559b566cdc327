/*
 * Runs DiagnoseManager against a local HTTP server that records each request body and answers with
 * a chosen status. The tests check that a TEMP instruction uploads the rows in its time range and
 * a PERMANENT one uploads the rows of its plans, each then deleting only those rows. They also
 * check that a refused upload, an unknown type, a null instruction or an unreachable server leaves
 * the rows in place.
 */
package com.sensorsdata.sf.core.diagnoseinfo;

import static com.sensorsdata.sf.core.diagnoseinfo.DiagnoseTests.drain;
import static com.sensorsdata.sf.core.diagnoseinfo.DiagnoseTests.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseManagerTest {
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test's thread, hence a thread-safe list and a
     * volatile status.
     */
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the server
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The body is recorded before the status is sent, so once the client has read its
                // status, the upload is already in the list.
                uploads.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        DiagnoseTests.start("http://127.0.0.1:" + server.getAddress().getPort() + "/diagnose", "u1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static JSONObject temp(long startTime, long endTime) throws Exception {
        JSONObject track = new JSONObject().put("start_time", startTime).put("end_time", endTime).put("report_track_id", "r1");
        return new JSONObject().put("report_type", "TEMP").put("track_info", new JSONArray().put(track));
    }

    @Test
    public void tempUploadsAndDeletesTheRowsInItsRange() throws Exception {
        DiagnoseinfoBuilder.sdk_init();
        drain();
        // endTime is taken after the first record is written and before the second, and the sleep
        // keeps the second record's time above it, so only SDK_INIT falls in the range 0 to
        // endTime.
        long endTime = System.currentTimeMillis();
        Thread.sleep(5);
        DiagnoseinfoBuilder.local_data_read_write();
        drain();

        // The test expects one upload whose track keeps the requested id and end time and carries
        // the single record in track_detail, leaving only the later record stored.
        DiagnoseManager.getInstance().processDiagnoseInfo("u1", temp(0, endTime));

        assertEquals(1, uploads.size());
        assertEquals("TEMP", uploads.get(0).getString("report_type"));
        JSONObject track = uploads.get(0).getJSONArray("data").getJSONObject(0);
        assertEquals("r1", track.getString("report_track_id"));
        assertEquals(endTime, track.getLong("end_time"));
        JSONArray detail = track.getJSONArray("track_detail");
        assertEquals(1, detail.length());
        assertEquals("SDK_INIT", detail.getJSONObject(0).getString("state"));
        JSONArray left = rows();
        assertEquals(1, left.length());
        assertEquals("LOCAL_DATA_READ_WRITE", left.getJSONObject(0).getString("state"));
    }

    @Test
    public void permanentUploadsAndDeletesTheRowsOfItsPlans() throws Exception {
        DiagnoseinfoBuilder.filtered_NotAudience(DiagnoseinfoBuilderTest.plan(7));
        drain();
        // The sleep makes the campaign_finish record strictly later, so the track's start and end
        // times, taken from the first and last plan-7 rows, differ.
        Thread.sleep(5);
        DiagnoseinfoBuilder.campaign_finish("7");
        DiagnoseinfoBuilder.filtered_NotAudience(DiagnoseinfoBuilderTest.plan(8));
        // rows() drains the queue first, so before holds all three records in time order, with the
        // two plan-7 rows first.
        JSONArray before = rows();
        JSONObject entity = new JSONObject().put("entity_id", 7).put("entity_type", "PLAN");

        // Only plan 7 is requested, so the test expects its two rows uploaded and deleted, and
        // plan 8's row kept.
        DiagnoseManager.getInstance().processDiagnoseInfo("u1",
                new JSONObject().put("report_type", "PERMANENT").put("report_permanent_entities", new JSONArray().put(entity)));

        assertEquals("PERMANENT", uploads.get(0).getString("report_type"));
        JSONObject track = uploads.get(0).getJSONArray("data").getJSONObject(0);
        assertEquals(2, track.getJSONArray("track_detail").length());
        assertEquals(before.getJSONObject(0).getLong("timestamp"), track.getLong("start_time"));
        assertEquals(before.getJSONObject(1).getLong("timestamp"), track.getLong("end_time"));
        assertTrue(track.getLong("start_time") < track.getLong("end_time"));
        JSONArray left = rows();
        assertEquals(1, left.length());
        assertEquals("8", left.getJSONObject(0).getString("plan_id"));
    }

    @Test
    public void nothingIsDeletedUnlessTheServerAcceptsAnUpload() throws Exception {
        DiagnoseinfoBuilder.sdk_init();
        drain();
        // With status 500 the upload reaches the server but is refused, so the row must stay.
        status = 500;
        DiagnoseManager.getInstance().processDiagnoseInfo("u1", temp(0, Long.MAX_VALUE));
        assertEquals(1, uploads.size());
        assertEquals(1, rows().length());

        status = 200;
        // An unknown report type and a null instruction are both expected to send nothing and
        // delete nothing.
        DiagnoseManager.getInstance().processDiagnoseInfo("u1", temp(0, Long.MAX_VALUE).put("report_type", "DAILY"));
        DiagnoseManager.getInstance().processDiagnoseInfo("u1", null);
        assertEquals(1, uploads.size());
        assertEquals(1, rows().length());

        // With the server stopped the connection fails, and the row is still expected to stay.
        server.stop(0);
        DiagnoseManager.getInstance().processDiagnoseInfo("u1", temp(0, Long.MAX_VALUE));
        assertEquals(1, rows().length());
    }
}
