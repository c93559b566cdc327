/*
 * Turns a server diagnose instruction into an upload of locally stored tracking records, and keeps
 * one journey id per user and plan. processDiagnoseInfo parses the server JSON into an SfoResult
 * and passes it to uploadDiagnoseInfo. That method picks permanentTrackData or tempTrackData by
 * report type. Each of those queries the diagnose database, builds the payload and appends the
 * matching row ids to a JSONArray it is handed, and those rows are deleted only after the upload
 * reports success. getJourneyId and setJourneyIdEmpty share stored values keyed by user id and
 * plan id, and both are synchronized on the single instance.
 */
package com.sensorsdata.sf.core.diagnoseinfo;

import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.SALog;
import com.sensorsdata.sf.core.SFContextManger;
import com.sensorsdata.sf.core.diagnoseinfo.entity.Entity;
import com.sensorsdata.sf.core.http.HttpRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiagnoseManager {
    /**
     * Volatile, so the double-checked lock in getInstance never publishes a partly built instance;
     * the private constructor leaves getInstance as the only way to get one.
     */
    private static volatile DiagnoseManager diagnoseManager;

    /**
     * 使用单例模式 加载 DiagnoseManager
     *
     * @return DiagnoseManager
     */
    public static DiagnoseManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from each creating an instance.
        if (diagnoseManager == null) {
            synchronized (DiagnoseManager.class) {
                if (diagnoseManager == null) {
                    diagnoseManager = new DiagnoseManager();
                }
            }
        }
        return diagnoseManager;
    }

    private DiagnoseManager() {
    }


    /**
     * 处理 server 返回的数据
     *
     * @param sfData server 返回的数据
     */
    public void processDiagnoseInfo(String user_id, JSONObject sfData) {
        if (sfData == null || TextUtils.isEmpty(sfData.toString())) {
            return;
        }
        // Parsing errors are caught and logged, and the fields filled before the failure are still
        // uploaded. Because report_type is read first, a bad track entry later on does not stop
        // the upload from choosing a branch.
        SfoResult sfoResult = new SfoResult();
        try {
            sfoResult.user_id = user_id;
            sfoResult.report_type = sfData.optString("report_type");

            sfoResult.request_interval_ms = sfData.optLong("request_interval_ms");
            List<TrackInfo> trackInfoList = new ArrayList<>();
            JSONArray track_info = sfData.optJSONArray("track_info");
            // The list is attached only when the array has entries; with a missing or empty array
            // the field is left as SfoResult leaves it, and tempTrackData checks it for null.
            if (track_info != null && track_info.length() > 0) {
                for (int i = 0; i < track_info.length(); i++) {
                    JSONObject trackJson = track_info.getJSONObject(i);
                    TrackInfo trackInfo = new TrackInfo();
                    trackInfo.start_time = trackJson.optLong("start_time");
                    trackInfo.end_time = trackJson.optLong("end_time");
                    trackInfo.report_track_id = trackJson.optString("report_track_id");
                    trackInfoList.add(trackInfo);
                }
                sfoResult.trackInfoList = trackInfoList;
            }

            JSONArray report_permanent_entities = sfData.optJSONArray("report_permanent_entities");
            if (report_permanent_entities != null && report_permanent_entities.length() > 0) {
                List<Entity> entityList = new ArrayList<>();
                for (int i = 0; i < report_permanent_entities.length(); i++) {
                    JSONObject entityJson = report_permanent_entities.getJSONObject(i);
                    Entity entity = new Entity();
                    // A missing entity_id reads as 0 and a missing entity_type as an empty string,
                    // which is how optInt and optString default.
                    entity.entity_id = entityJson.optInt("entity_id");
                    entity.entity_type = entityJson.optString("entity_type");
                    entityList.add(entity);
                }
                sfoResult.entityList = entityList;
            }

        } catch (Exception e) {
            SALog.printStackTrace(e);
        }
        uploadDiagnoseInfo(sfoResult);
    }

    /**
     * Gives a stable id per user and plan: the first call for a pair creates a random UUID and
     * stores it, and later calls read it back. If either id is empty, nothing is read or stored
     * and the empty string is returned.
     */
    public synchronized String getJourneyId(String userId, String planId) {
        String journey_id = "";
        // The key joins user id and plan id with a dash, for example "u2-p1".
        String key = userId + "-" + planId;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(planId)) {
            journey_id = SFContextManger.getInstance().getDataOperate().getSPValue(key, "");
            if (TextUtils.isEmpty(journey_id)) {
                journey_id = UUID.randomUUID().toString();
                SFContextManger.getInstance().getDataOperate().setSPValue(key, journey_id);
            }
        }
        return journey_id;
    }

    /**
     * Removing the stored value makes the next getJourneyId call for this user and plan generate a
     * fresh UUID; the user id used is the first element of the array built from the current
     * distinct id.
     */
    public synchronized void setJourneyIdEmpty(String planId) {
        String distinctId = SFContextManger.getInstance().getDataOperate().getUserIdAndPreviousUserIds(SFContextManger.getInstance().getDistinctId())[0];
        String key = distinctId + "-" + planId;
        // The stored value is removed only when both the distinct id and the plan id are
        // non-empty.
        if (!TextUtils.isEmpty(distinctId) && !TextUtils.isEmpty(planId)) {
            SFContextManger.getInstance().getDataOperate().removeSPValue(key);
        }
    }

    /**
     * 上传 SDKData
     *
     * @param sfoResult server 映射本地的数据
     */
    private void uploadDiagnoseInfo(SfoResult sfoResult) {
        try {
            JSONArray uploadData = null;
            // Filled by the chosen helper as a side effect; holds the database row ids that are
            // deleted once the upload succeeds.
            JSONArray ids = new JSONArray();
            // The report type is matched case-insensitively, so "temp" and "TEMP" take the same
            // branch. Any other value leaves uploadData null, and then nothing is uploaded or
            // deleted.
            if (sfoResult.report_type != null && sfoResult.report_type.equalsIgnoreCase("PERMANENT")) {
                uploadData = permanentTrackData(sfoResult, ids);
            } else if (sfoResult.report_type != null && sfoResult.report_type.equalsIgnoreCase("TEMP")) {
                uploadData = tempTrackData(sfoResult, ids);
            }
            if (sfoResult.report_type != null && uploadData != null) {
                // 仅在上传成功后删除本地数据
                if (HttpRequestHelper.shareInstance().uploadDiagnoseinfo(sfoResult.report_type, uploadData)) {
                    SFContextManger.getInstance().getDataOperate().getDiagnoseDbOperate().deleteData(ids);
                }
            }
        } catch (Exception e) {
            SALog.printStackTrace(e);
        }
    }

    /**
     * 长期追踪数据上传
     *
     * @return JSONArray
     */
    private JSONArray permanentTrackData(SfoResult sfoResult, JSONArray ids) {
        JSONArray jsonArray = new JSONArray();
        try {
            List<Entity> entityList = sfoResult.entityList;
            // Each entity yields one payload object, in the same order as the server's list.
            for (int i = 0; i < entityList.size(); i++) {
                JSONObject trackData = new JSONObject();
                Entity entity = entityList.get(i);
                // query returns two JSON array texts: row ids at index 0 and detail records at
                // index 1. An empty first element means there are no rows for the entity, which
                // still produces an entry with an empty track_detail.
                String[] ret = SFContextManger.getInstance().getDataOperate().getDiagnoseDbOperate().query(entity.entity_id, entity.entity_type);
                String rowIdsText = ret[0];
                if (TextUtils.isEmpty(rowIdsText)) {
                    trackData.put("track_detail", new JSONArray());
                } else {
                    JSONArray rowIds = new JSONArray(rowIdsText);
                    JSONArray trackDetail = new JSONArray(ret[1]);
                    trackData.put("track_detail", trackDetail);
                    if (trackDetail.length() > 0) {
                        // The range comes from the first and last detail records, so details
                        // stamped 100, 250 and 400 give start 100 and end 400. With no details,
                        // both keys are left out.
                        trackData.put("start_time", trackDetail.getJSONObject(0).getLong("timestamp"));
                        trackData.put("end_time", trackDetail.getJSONObject(trackDetail.length() - 1).getLong("timestamp"));
                    }
                    // The row ids are kept for deletion only once their details are in trackData.
                    if (rowIds.length() > 0) {
                        for (int index = 0; index < rowIds.length(); index++) {
                            ids.put(rowIds.get(index));
                        }
                    }
                }
                jsonArray.put(trackData);
            }
        } catch (Exception e) {
            // An exception ends the loop, but the objects and row ids gathered so far are still
            // returned, uploaded and, on success, deleted.
            SALog.printStackTrace(e);
        }
        return jsonArray;
    }

    /**
     * 临时追踪数据上传
     *
     * @return JSONArray
     */
    private JSONArray tempTrackData(SfoResult sfoResult, JSONArray ids) {
        JSONArray jsonArray = new JSONArray();
        try {
            List<TrackInfo> trackInfoList = sfoResult.trackInfoList;
            if (trackInfoList != null) {
                for (int i = 0; i < trackInfoList.size(); i++) {
                    TrackInfo trackInfo = trackInfoList.get(i);
                    JSONObject trackData = new JSONObject();
                    trackData.put("report_track_id", trackInfo.report_track_id);
                    // Unlike the permanent path, the time range here is the one the server sent,
                    // and the database is queried with that same range.
                    trackData.put("start_time", trackInfo.start_time);
                    trackData.put("end_time", trackInfo.end_time);

                    String[] ret = SFContextManger.getInstance().getDataOperate().getDiagnoseDbOperate().query(trackInfo.start_time, trackInfo.end_time);
                    String rowIdsText = ret[0];
                    if (TextUtils.isEmpty(rowIdsText)) {
                        trackData.put("track_detail", new JSONArray());
                    } else {
                        JSONArray rowIds = new JSONArray(rowIdsText);
                        JSONArray trackDetail = new JSONArray(ret[1]);
                        trackData.put("track_detail", trackDetail);
                        if (rowIds.length() > 0) {
                            for (int index = 0; index < rowIds.length(); index++) {
                                ids.put(rowIds.get(index));
                            }
                        }
                    }
                    jsonArray.put(trackData);
                }
            }

        } catch (Exception e) {
            // As in permanentTrackData, a failure part way returns the partial payload and
            // whatever row ids were collected before it.
            SALog.printStackTrace(e);
        }
        return jsonArray;
    }
}
