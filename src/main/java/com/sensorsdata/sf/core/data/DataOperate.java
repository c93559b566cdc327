/*
 * Keeps the SDK's small settings as strings in one private SharedPreferences file and hands out
 * the single DiagnoseDbOperate made with the same context. User ids are tracked across two keys,
 * the last distinct id seen and a JSON array text of the ids it replaced, and
 * getUserIdAndPreviousUserIds reads and updates both together. The global display record is just
 * one more string key, read back by getGlobalPopupLimit with empty text as its default.
 */
package com.sensorsdata.sf.core.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.SALog;

import org.json.JSONArray;

/**
 * IDataOperate over the SDK's SharedPreferences and its diagnose database.
 */
public class DataOperate implements IDataOperate {
    private static final String SP_NAME = "com.sensorsdata.sf";
    private static final String KEY_LAST_USER_ID = "last_user_id";
    private static final String KEY_PREVIOUS_USER_IDS = "previous_user_ids";
    /**
     * Public so that code outside this class can write the global display record under the same
     * key that getGlobalPopupLimit reads.
     */
    public static final String KEY_GLOBAL_POPUP_LIMIT = "global_popup_limit";

    private final SharedPreferences sharedPreferences;
    private final DiagnoseDbOperate diagnoseDbOperate;

    public DataOperate(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        this.diagnoseDbOperate = new DiagnoseDbOperate(context);
    }

    @Override
    public String getSPValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    @Override
    public void setSPValue(String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a getSPValue
        // right after this call already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    @Override
    public void removeSPValue(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    /**
     * A distinct id that differs from the last one seen moves the last one into the previous ids.
     */
    @Override
    public synchronized String[] getUserIdAndPreviousUserIds(String distinctId) {
        // Synchronized because two keys are read, changed and written as one step. For example,
        // with last "u1" and no previous ids, distinctId "u2" stores previous ["u1"] and last "u2"
        // and returns {"u2", "[\"u1\"]"}; a second call with "u2" changes nothing.
        String previousUserIds = getSPValue(KEY_PREVIOUS_USER_IDS, "");
        String lastUserId = getSPValue(KEY_LAST_USER_ID, "");
        // An empty or null distinctId stores nothing and is returned as it came, next to the
        // stored previous ids.
        if (!TextUtils.isEmpty(distinctId) && !distinctId.equals(lastUserId)) {
            if (!TextUtils.isEmpty(lastUserId)) {
                try {
                    JSONArray ids = TextUtils.isEmpty(previousUserIds) ? new JSONArray() : new JSONArray(previousUserIds);
                    previousUserIds = ids.put(lastUserId).toString();
                    setSPValue(KEY_PREVIOUS_USER_IDS, previousUserIds);
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
            }
            setSPValue(KEY_LAST_USER_ID, distinctId);
        }
        return new String[]{distinctId, previousUserIds};
    }

    @Override
    public String getGlobalPopupLimit() {
        return getSPValue(KEY_GLOBAL_POPUP_LIMIT, "");
    }

    @Override
    public DiagnoseDbOperate getDiagnoseDbOperate() {
        return diagnoseDbOperate;
    }
}
