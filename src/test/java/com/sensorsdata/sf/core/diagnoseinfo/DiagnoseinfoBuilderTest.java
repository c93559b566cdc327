/*
 * Checks the stored rows that each DiagnoseinfoBuilder call is expected to produce, read back with
 * rows() in time order. Global records carry no plan or journey id. Plan records carry the plan id
 * and a journey id that all checks of one plan share until campaign_finish ends it. Other tests
 * cover the previous user ids of a user switch, a record dropped for a bad trigger count, and a
 * missing plan stored under id zero.
 */
package com.sensorsdata.sf.core.diagnoseinfo;

import static com.sensorsdata.sf.core.diagnoseinfo.DiagnoseTests.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.sensorsdata.sf.core.SFContextManger;
import com.sensorsdata.sf.core.data.DataOperate;
import com.sensorsdata.sf.core.entity.GlobalData;
import com.sensorsdata.sf.core.entity.GlobalIntervalWindow;
import com.sensorsdata.sf.core.entity.GlobalPopupLimit;
import com.sensorsdata.sf.core.entity.LimitWindow;
import com.sensorsdata.sf.core.entity.Matcher;
import com.sensorsdata.sf.core.entity.PopupPlan;
import com.sensorsdata.sf.core.entity.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseinfoBuilderTest {
    @Before
    public void start() {
        // None of these tests asks for an upload, so the URL only serves the SDK's start.
        DiagnoseTests.start("http://127.0.0.1:9/", "u1");
    }

    /**
     * A fixture plan with fixed windows. Only planId varies, which the journey tests use to tell
     * plans apart.
     */
    static PopupPlan plan(long planId) {
        PopupPlan plan = new PopupPlan();
        plan.planId = planId;
        plan.status = "ACTIVE";
        plan.expireAt = 1000L;
        plan.absolutePriority = 2;
        plan.convertWindow = new Window(10, 20, 0);
        plan.planIntervalWindow = new Window(30, 40, 1);
        plan.planReEntryWindow = new LimitWindow(50, 60, 3, 3);
        return plan;
    }

    /**
     * The count is text, as params holds it. A value that is not a number is used below to check
     * that a record is dropped.
     */
    static Matcher matcher(String count) {
        Matcher matcher = new Matcher();
        matcher.params = Collections.singletonList(count);
        matcher.eventWindow = new Window(70, 80, 1);
        return matcher;
    }

    private static JSONObject message(JSONObject row) throws Exception {
        return new JSONObject(row.getString("message"));
    }

    @Test
    public void globalRecordsHaveNoPlanAndSkipAnEmptyConfig() throws Exception {
        DiagnoseinfoBuilder.sdk_init();
        // Three config calls are made but only one row is expected: the empty and null configs are
        // skipped, and the stored config is Base64 text of the JSON given.
        DiagnoseinfoBuilder.fetch_remote_campaign_config("{\"plans\":[]}");
        DiagnoseinfoBuilder.fetch_remote_campaign_config("");
        DiagnoseinfoBuilder.fetch_remote_campaign_config(null);
        DiagnoseinfoBuilder.local_data_read_write();
        DiagnoseinfoBuilder.local_db_data_read_write(new IllegalStateException("disk full"));
        DiagnoseinfoBuilder.local_db_data_read_write(null);

        JSONArray rows = rows();
        // Five rows: sdk_init, one config, and three local read/write records.
        assertEquals(5, rows.length());
        String[] states = {"SDK_INIT", "FETCH_REMOTE_CAMPAIGN_CONFIG", "LOCAL_DATA_READ_WRITE", "LOCAL_DATA_READ_WRITE", "LOCAL_DATA_READ_WRITE"};
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            assertEquals(states[i], row.getString("state"));
            assertEquals("u1", row.getString("user_id"));
            assertEquals("GLOBAL", row.getString("type"));
            assertEquals("", row.getString("plan_id"));
            assertEquals("", row.getString("journey_id"));
        }
        String config = message(rows.getJSONObject(1)).getString("config");
        assertEquals("{\"plans\":[]}", new String(Base64.decode(config, Base64.DEFAULT)));
        // The exception's message is stored, while a null exception gives an empty message object.
        assertEquals("disk full", message(rows.getJSONObject(3)).getString("message"));
        assertEquals(0, message(rows.getJSONObject(4)).length());
    }

    @Test
    public void userSwitchRecordsThePreviousUsers() throws Exception {
        DiagnoseinfoBuilder.user_switch();
        // the user is read when the record is written, so the first one is written before the switch
        DiagnoseTests.drain();
        SFContextManger.getInstance().setDistinctId("u2");
        DiagnoseinfoBuilder.user_switch();

        JSONArray rows = rows();
        JSONObject first = message(rows.getJSONObject(0));
        assertEquals("u1", first.getString("current_user_id"));
        // The first switch finds no earlier user, so its message has no previous_user_ids key.
        assertFalse(first.has("previous_user_ids"));
        JSONObject second = message(rows.getJSONObject(1));
        assertEquals("USER_SWITCH", rows.getJSONObject(1).getString("state"));
        assertEquals("u2", second.getString("current_user_id"));
        // By now DataOperate holds u1 as the last id, so the switch to u2 moves u1 into the
        // previous ids, giving ["u1"].
        assertEquals("[\"u1\"]", second.getJSONArray("previous_user_ids").toString());
    }

    @Test
    public void planChecksShareTheJourneyOfTheirUserAndPlan() throws Exception {
        // The global display record holds two timestamps for u1 and one for u2. The test expects
        // u1's two as current_campaign_count.
        SFContextManger.getInstance().getDataOperate().setSPValue(DataOperate.KEY_GLOBAL_POPUP_LIMIT, "{\"u1\":[100,200],\"u2\":[300]}");
        GlobalData globalData = new GlobalData();
        // lastPlanId 6 is expected back as last_campaign_id in the global interval record.
        globalData.globalIntervalWindow = new GlobalIntervalWindow(90, 95, 1, 6);
        globalData.globalPopupLimit = new GlobalPopupLimit();
        globalData.globalPopupLimit.limits = Arrays.asList(new LimitWindow(0, 1, 0, 5));
        PopupPlan plan = plan(7);
        JSONObject event = new JSONObject().put("event", "buy").put("_track_id", "t9");

        DiagnoseinfoBuilder.filtered_NotAudience(plan);
        DiagnoseinfoBuilder.filtered_NotActive(plan);
        DiagnoseinfoBuilder.filtered_NotExpired(plan);
        DiagnoseinfoBuilder.convert_window_check(plan);
        DiagnoseinfoBuilder.global_interval_window_check(globalData, plan);
        DiagnoseinfoBuilder.interval_window_check(plan);
        DiagnoseinfoBuilder.trigger_window_check(event, matcher("3"), plan);
        DiagnoseinfoBuilder.trigger_window_check_properties(event, matcher("3"), plan);
        DiagnoseinfoBuilder.global_limit_window_check(globalData, plan);
        DiagnoseinfoBuilder.reenter_limit_window_check(plan);
        DiagnoseinfoBuilder.priority_check(plan, plan(8));
        DiagnoseinfoBuilder.filtered_NotAudience(plan(8));

        JSONArray rows = rows();
        String[] states = {"FILTERED", "FILTERED", "FILTERED", "CONVERT_WINDOW_CHECK", "GLOBAL_INTERVAL_WINDOW_CHECK",
                "INTERVAL_WINDOW_CHECK", "TRIGGER_WINDOW_CHECK", "TRIGGER_WINDOW_CHECK", "GLOBAL_LIMIT_WINDOW_CHECK",
                "REENTER_LIMIT_WINDOW_CHECK", "PRIORITY_CHECK"};
        // Eleven plan-7 records plus one for plan 8.
        assertEquals(states.length + 1, rows.length());
        String journeyId = rows.getJSONObject(0).getString("journey_id");
        assertFalse(journeyId.isEmpty());
        for (int i = 0; i < states.length; i++) {
            JSONObject row = rows.getJSONObject(i);
            assertEquals(states[i], row.getString("state"));
            assertEquals("7", row.getString("plan_id"));
            assertEquals("PLAN", row.getString("type"));
            assertEquals(journeyId, row.getString("journey_id"));
        }
        // Plan 8 gets a journey of its own, even though its record is written right after plan
        // 7's.
        assertNotEquals(journeyId, rows.getJSONObject(states.length).getString("journey_id"));

        assertEquals("6", message(rows.getJSONObject(4)).getString("last_campaign_id"));
        JSONObject trigger = message(rows.getJSONObject(6));
        // The matcher's text "3" is expected back as the number 3.
        assertEquals(3, trigger.getInt("campaign_count"));
        assertEquals("buy", trigger.getString("event"));
        // The event's _track_id is expected as track_id in the properties record.
        assertEquals("t9", message(rows.getJSONObject(7)).getString("track_id"));
        JSONObject globalLimit = message(rows.getJSONObject(8));
        assertEquals(2, globalLimit.getInt("current_campaign_count"));
        assertEquals(1, globalLimit.getInt("global_limit_count"));
        assertEquals(3, message(rows.getJSONObject(9)).getInt("reEnter_limit_count"));
        // The second plan given to priority_check is expected as trigger_campaign_id.
        assertEquals("8", message(rows.getJSONObject(10)).getString("trigger_campaign_id"));
    }

    @Test
    public void campaignFinishEndsTheJourneyAfterJoiningIt() throws Exception {
        DiagnoseinfoBuilder.filtered_NotAudience(plan(7));
        // campaign_finish takes the plan id as text and joins the open journey of plan 7 before
        // ending it, so the next plan-7 record starts a new journey.
        DiagnoseinfoBuilder.campaign_finish("7");
        DiagnoseinfoBuilder.filtered_NotAudience(plan(7));

        JSONArray rows = rows();
        assertEquals("CAMPAIGN_FINISH", rows.getJSONObject(1).getString("state"));
        assertEquals("7", rows.getJSONObject(1).getString("plan_id"));
        String journeyId = rows.getJSONObject(0).getString("journey_id");
        assertEquals(journeyId, rows.getJSONObject(1).getString("journey_id"));
        assertNotEquals(journeyId, rows.getJSONObject(2).getString("journey_id"));
    }

    @Test
    public void aTriggerCountThatIsNotANumberDropsOnlyThatRecord() throws Exception {
        // "often" is not a number, so this record is expected to be dropped, while the next call
        // still stores its own record.
        DiagnoseinfoBuilder.trigger_window_check(null, matcher("often"), plan(7));
        DiagnoseinfoBuilder.trigger_window_check(null, matcher("2"), plan(7));

        JSONArray rows = rows();
        assertEquals(1, rows.length());
        assertEquals(2, message(rows.getJSONObject(0)).getInt("campaign_count"));
    }

    @Test
    public void aMissingPlanIsStoredUnderPlanIdZero() throws Exception {
        // With no plan, both the row and its message are expected to use 0 as the plan id.
        DiagnoseinfoBuilder.filtered_NotAudience(null);

        JSONArray rows = rows();
        assertEquals(1, rows.length());
        assertEquals("0", rows.getJSONObject(0).getString("plan_id"));
        assertEquals("0", message(rows.getJSONObject(0)).getString("campaign_id"));
    }
}
