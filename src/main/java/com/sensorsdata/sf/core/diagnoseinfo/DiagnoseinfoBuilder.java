/*
 * Records diagnostic rows for the popup campaign flow. Each public static method takes whatever
 * state the caller has, queues a task on the Dispatcher singleton and returns at once. That task
 * later builds a JSON detail object, resolves the current user id and writes one row through the
 * data layer's diagnose table. Global rows carry an empty plan id and journey id, while plan rows
 * carry the plan id as text and the journey id DiagnoseManager holds for that user and plan. Any
 * failure inside a task is logged and swallowed, so no row is written.
 */
package com.sensorsdata.sf.core.diagnoseinfo;

import android.text.TextUtils;
import android.util.Base64;

import com.sensorsdata.analytics.android.sdk.SALog;
import com.sensorsdata.sf.core.SFContextManger;
import com.sensorsdata.sf.core.data.IDataOperate;
import com.sensorsdata.sf.core.entity.GlobalData;
import com.sensorsdata.sf.core.entity.Matcher;
import com.sensorsdata.sf.core.entity.PopupPlan;
import com.sensorsdata.sf.core.http.internal.Dispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own. Because each task body runs later, fields of the objects passed in
 * (plans, windows, matchers, global data) are read when the task runs, not when the method is
 * called. A caller that changes those objects in between changes what gets recorded.
 */
public class DiagnoseinfoBuilder {
    /**
     * Writes a global SDK_INIT row whose detail is only a fixed message; it takes no input.
     */
    public static void sdk_init() {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("message", "failed reason");
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    // The distinct id is resolved through the data layer into an array whose first
                    // slot is the user id the row is filed under; user_switch also reads the
                    // second slot.
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    // Global rows pass empty strings for plan id and journey id, so they are tied
                    // to no campaign.
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.SDK_INIT.toString(), jsonObject.toString(), "", DiagnoseConstant.DiagnoseType.GLOBAL.name(), "");
                } catch (Exception e) {
                    // Catching here keeps a data layer failure from escaping the dispatcher task;
                    // the row is dropped and only a stack trace is logged.
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Records the campaign config text as fetched, as a global FETCH_REMOTE_CAMPAIGN_CONFIG row.
     */
    public static void fetch_remote_campaign_config(String data) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                // The emptiness check runs inside the task, so null or empty data is still queued
                // but writes nothing, not even a row without config.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "fetched campaign config");
                    // The config is stored Base64-encoded inside the JSON detail. getBytes uses
                    // the platform default charset, and Base64.DEFAULT wraps long output and ends
                    // with a line break, so "abc" is stored as "YWJj" followed by a newline.
                    jsonObject.put("config", Base64.encodeToString(data.getBytes(), Base64.DEFAULT));
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.FETCH_REMOTE_CAMPAIGN_CONFIG.toString(), jsonObject.toString(), "", DiagnoseConstant.DiagnoseType.GLOBAL.name(), "");
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a plan row in the FILTERED state for a plan whose audience check failed.
     */
    public static void filtered_NotAudience(PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not audience");
                    // A null plan falls back to id 0, so the row is filed under "0" and the
                    // journey lookup also uses "0".
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    // Unlike the other filtered methods, campaign_id is written even for a null
                    // plan, where it holds "0".
                    jsonObject.put("campaign_id", "" + planId);
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    // The journey id is looked up by user id and plan id text, so rows for the
                    // same plan and user share it until campaign_finish clears it.
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.FILTERED.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a FILTERED plan row for an inactive plan, with the plan's status in the detail.
     */
    public static void filtered_NotActive(PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not active");
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    // campaign_id and status are added only for a real plan; for a null plan the
                    // detail holds just the message, while the row is still filed under "0".
                    if (popupPlan != null) {
                        jsonObject.put("campaign_id", "" + planId);
                        jsonObject.put("status", popupPlan.status);
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.FILTERED.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a FILTERED plan row for an expired plan, storing expireAt under "expired". The three
     * filtered methods share one state, so the message is what tells their rows apart.
     */
    public static void filtered_NotExpired(PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "expired campaign");
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    if (popupPlan != null) {
                        jsonObject.put("campaign_id", "" + planId);
                        jsonObject.put("expired", popupPlan.expireAt);
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.FILTERED.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a CONVERT_WINDOW_CHECK plan row with the plan's convert window bounds.
     */
    public static void convert_window_check(PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not converted");
                    long planId;
                    // The plan id is taken only when the plan and its convert window both exist. A
                    // plan without a convert window is filed under "0", the same as a null plan:
                    // for example, plan 42 with no window gives a row with plan id "0" and no
                    // window fields.
                    if (popupPlan != null && popupPlan.convertWindow != null) {
                        planId = popupPlan.planId;
                        jsonObject.put("window_start", popupPlan.convertWindow.getStartTime());
                        jsonObject.put("window_end", popupPlan.convertWindow.getEndTime());
                    } else {
                        planId = 0;
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.CONVERT_WINDOW_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a GLOBAL_INTERVAL_WINDOW_CHECK plan row. The plan supplies only the id the row is
     * filed under, while the window data comes from the global data.
     */
    public static void global_interval_window_check(GlobalData globalData, PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not meet time interval");
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    // All window fields and the last plan id come from globalIntervalWindow. Null
                    // global data or a null window leaves only the message, and this detail never
                    // gets a campaign_id key.
                    if (globalData != null && globalData.globalIntervalWindow != null) {
                        jsonObject.put("last_campaign_start_time", globalData.globalIntervalWindow.getEndTime());
                        jsonObject.put("last_campaign_id", ""+globalData.globalIntervalWindow.lastPlanId);
                        jsonObject.put("window_start", globalData.globalIntervalWindow.getStartTime());
                        jsonObject.put("window_end", globalData.globalIntervalWindow.getEndTime());
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.GLOBAL_INTERVAL_WINDOW_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes an INTERVAL_WINDOW_CHECK plan row from the plan's own interval window rather than the
     * global one.
     */
    public static void interval_window_check(PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not meet time interval");
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    // campaign_id is added for any real plan, and the window fields only when that
                    // plan also has an interval window.
                    if (popupPlan != null) {
                        jsonObject.put("campaign_id", "" + planId);
                        if (popupPlan.planIntervalWindow != null) {
                            jsonObject.put("last_campaign_start_time", popupPlan.planIntervalWindow.getEndTime());
                            jsonObject.put("window_start", popupPlan.planIntervalWindow.getStartTime());
                            jsonObject.put("window_end", popupPlan.planIntervalWindow.getEndTime());
                        }
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.INTERVAL_WINDOW_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a TRIGGER_WINDOW_CHECK plan row when the triggering event count has not been reached.
     * The detail holds the target count from the matcher and the current count and bounds of its
     * event window.
     */
    public static void trigger_window_check(JSONObject event, Matcher matcher, PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not meet trigger count");
                    if (event != null) {
                        // optString returns "" when the event has no "event" key, so the key is
                        // stored with an empty value rather than left out.
                        jsonObject.put("event", event.optString("event"));
                    }
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    if (popupPlan != null)
                        jsonObject.put("campaign_id", "" + planId);
                    // The first matcher param must parse as an integer: "3" stores 3. A null
                    // matcher, an empty params list or non-numeric text throws, and the catch
                    // below drops the whole row.
                    jsonObject.put("campaign_count", Integer.parseInt(matcher.params.get(0)));
                    if (matcher.eventWindow != null) {
                        // The current count and window bounds are added only when the matcher has
                        // an event window.
                        jsonObject.put("current_count", matcher.eventWindow.getCount());
                        jsonObject.put("window_start", matcher.eventWindow.getStartTime());
                        jsonObject.put("window_end", matcher.eventWindow.getEndTime());
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.TRIGGER_WINDOW_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a row in the same TRIGGER_WINDOW_CHECK state as trigger_window_check, for an event
     * that failed the property check. The message and the track_id key tell the two apart. Here a
     * null matcher is allowed and only drops the window fields.
     */
    public static void trigger_window_check_properties(JSONObject event, Matcher matcher, PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not meet properties check");
                    if (event != null) {
                        jsonObject.put("event", event.optString("event"));
                        // track_id comes from the event's "_track_id" key, and is "" when that key
                        // is absent.
                        jsonObject.put("track_id", event.optString("_track_id"));
                    }
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    if (popupPlan != null)
                        jsonObject.put("campaign_id", "" + planId);
                    if (matcher != null && matcher.eventWindow != null) {
                        jsonObject.put("window_start", matcher.eventWindow.getStartTime());
                        jsonObject.put("window_end", matcher.eventWindow.getEndTime());
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.TRIGGER_WINDOW_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a GLOBAL_LIMIT_WINDOW_CHECK plan row. It combines the configured global limits with
     * the current user's stored popup record and the global interval window.
     */
    public static void global_limit_window_check(GlobalData globalData, PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not meet global limit count");
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    if (popupPlan != null)
                        jsonObject.put("campaign_id", "" + planId);
                    if (globalData != null && globalData.globalPopupLimit != null && globalData.globalPopupLimit.limits != null) {
                        // global_limit_count is the number of entries in the configured limits
                        // list, not a count taken from the stored record.
                        jsonObject.put("global_limit_count", globalData.globalPopupLimit.limits.size());
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    // The stored record is JSON object text keyed by user id, whose value is an
                    // array. For the current user, its length becomes current_campaign_count and
                    // the array itself is stored as the timestamps: a record with two entries
                    // under this user gives a count of 2. An empty record or no entry for the user
                    // omits both keys, and malformed text throws and drops the row.
                    String currentRecord = SFContextManger.getInstance().getDataOperate().getGlobalPopupLimit();
                    if (!TextUtils.isEmpty(currentRecord)) {
                        JSONArray currentUserArray = new JSONObject(currentRecord).optJSONArray(userId);
                        if (currentUserArray != null) {
                            jsonObject.put("current_campaign_count", currentUserArray.length());
                            jsonObject.put("current_campaign_timestamp", currentUserArray);
                        }
                    }
                    // The window bounds come from the global interval window, the same window
                    // global_interval_window_check records.
                    if (globalData != null && globalData.globalIntervalWindow != null) {
                        jsonObject.put("window_start", globalData.globalIntervalWindow.getStartTime());
                        jsonObject.put("window_end", globalData.globalIntervalWindow.getEndTime());
                    }
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.GLOBAL_LIMIT_WINDOW_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a REENTER_LIMIT_WINDOW_CHECK plan row from the plan's re-entry window: the limit, the
     * current count and the window bounds.
     */
    public static void reenter_limit_window_check(PopupPlan popupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "not meet reEnter limit count");
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    if (popupPlan != null) {
                        jsonObject.put("campaign_id", "" + planId);
                        // The four re-entry fields are added only when the plan has a re-entry
                        // window; otherwise a real plan records just its campaign_id.
                        if (popupPlan.planReEntryWindow != null) {
                            jsonObject.put("reEnter_limit_count", popupPlan.planReEntryWindow.limit);
                            jsonObject.put("current_campaign_count", popupPlan.planReEntryWindow.getCount());
                            jsonObject.put("window_start", popupPlan.planReEntryWindow.getStartTime());
                            jsonObject.put("window_end", popupPlan.planReEntryWindow.getEndTime());
                        }
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.REENTER_LIMIT_WINDOW_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a PRIORITY_CHECK plan row for a plan that lost to the currently triggered plan,
     * storing both absolute priorities.
     */
    public static void priority_check(PopupPlan popupPlan, PopupPlan currentTriggerPopupPlan) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "lower priority");
                    long planId = popupPlan != null ? popupPlan.planId : 0;
                    if (popupPlan != null) {
                        jsonObject.put("priority", popupPlan.absolutePriority);
                        jsonObject.put("campaign_id", "" + planId);
                        // The triggered plan's fields are added only when both plans are present,
                        // so a null popupPlan leaves even a non-null triggered plan out of the
                        // detail.
                        if (currentTriggerPopupPlan != null) {
                            jsonObject.put("trigger_campaign_id", "" + currentTriggerPopupPlan.planId);
                            jsonObject.put("trigger_campaign_priority", currentTriggerPopupPlan.absolutePriority);
                        }
                    }
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.PRIORITY_CHECK.name(), jsonObject.toString(), "" + planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a CAMPAIGN_FINISH row for a plan id given as text, then clears that plan's journey
     * id.
     */
    public static void campaign_finish(String planId) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "campaign finished");
                    // String concatenation turns a null planId into "null" for the detail and the
                    // journey lookup, while the insert below receives planId itself.
                    jsonObject.put("campaign_id", "" + planId);
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    String journeyId = DiagnoseManager.getInstance().getJourneyId(userId, "" + planId);
                    // The row is written before the journey id is cleared, so the finish row
                    // carries the journey it closes.
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.CAMPAIGN_FINISH.name(), jsonObject.toString(), planId, DiagnoseConstant.DiagnoseType.PLAN.name(), journeyId);
                    // Clearing happens in the same task after the insert, so if the insert throws,
                    // the journey id is left in place.
                    DiagnoseManager.getInstance().setJourneyIdEmpty("" + planId);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a global LOCAL_DATA_READ_WRITE row with a fixed message saying local data was
     * cleaned.
     */
    public static void local_data_read_write() {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "local data had been cleaned");
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.LOCAL_DATA_READ_WRITE.name(), jsonObject.toString(), "", DiagnoseConstant.DiagnoseType.GLOBAL.name(), "");
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a row in the same global LOCAL_DATA_READ_WRITE state as local_data_read_write, but
     * the message is the given exception's message.
     */
    public static void local_db_data_read_write(Exception exception) {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // A null exception leaves no message key. org.json's put with a null value
                    // removes the key, so an exception whose getMessage is null also yields the
                    // detail "{}".
                    if (exception != null)
                        jsonObject.put("message", exception.getMessage());
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    String userId = userIdStrings[0];
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.LOCAL_DATA_READ_WRITE.name(), jsonObject.toString(), "", DiagnoseConstant.DiagnoseType.GLOBAL.name(), "");
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Writes a global USER_SWITCH row listing the current user id and, when present, the previous
     * user ids.
     */
    public static void user_switch() {
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "user switch");
                    // 插入数据
                    IDataOperate dataOperate = SFContextManger.getInstance().getDataOperate();
                    String[] userIdStrings = dataOperate.getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId());
                    // The current user id is both stored in the detail and used as the row's owner
                    // below.
                    jsonObject.put("current_user_id", userIdStrings[0]);
                    if (!TextUtils.isEmpty(userIdStrings[1])) {
                        // The second slot is parsed as JSON array text. An empty value omits
                        // previous_user_ids, and malformed text throws, so no row is written.
                        jsonObject.put("previous_user_ids", new JSONArray(userIdStrings[1]));
                    }
                    String userId = userIdStrings[0];
                    dataOperate.getDiagnoseDbOperate().insert(userId, DiagnoseConstant.DiagnoseState.USER_SWITCH.toString(), jsonObject.toString(), "", DiagnoseConstant.DiagnoseType.GLOBAL.name(), "");
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
        });
    }
}
