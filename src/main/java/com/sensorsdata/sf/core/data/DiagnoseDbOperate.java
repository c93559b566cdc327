/*
 * Stores diagnose records in one SQLite table, each row stamped with its insert time and given an
 * autoincrement id. Rows are read back either by a closed time range or by plan id and type. Both
 * reads return the matching ids and the rows as JSON array texts in time order, and deleteData
 * removes rows by the ids from that first text.
 */
package com.sensorsdata.sf.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The diagnose database: one row per diagnose record, timed when it is inserted.
 */
public class DiagnoseDbOperate extends SQLiteOpenHelper {
    private static final String DB_NAME = "sf_diagnose.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "diagnose_info";
    private static final String ID = "_id";
    private static final String USER_ID = "user_id";
    private static final String STATE = "state";
    private static final String MESSAGE = "message";
    private static final String PLAN_ID = "plan_id";
    private static final String TYPE = "type";
    private static final String JOURNEY_ID = "journey_id";
    private static final String TIMESTAMP = "timestamp";

    public DiagnoseDbOperate(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except the key and the timestamp is TEXT, so a plan id is stored and
        // matched as text, such as "7".
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + USER_ID + " TEXT, " + STATE + " TEXT, " + MESSAGE + " TEXT, " + PLAN_ID + " TEXT, "
                + TYPE + " TEXT, " + JOURNEY_ID + " TEXT, " + TIMESTAMP + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String userId, String state, String message, String planId, String type, String journeyId) {
        ContentValues values = new ContentValues();
        values.put(USER_ID, userId);
        values.put(STATE, state);
        values.put(MESSAGE, message);
        values.put(PLAN_ID, planId);
        values.put(TYPE, type);
        values.put(JOURNEY_ID, journeyId);
        // The time is taken here rather than passed in, so a row's timestamp is when it was
        // written; both the range query and the time order rely on it.
        values.put(TIMESTAMP, System.currentTimeMillis());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * @return [0] JSON array text of the ids of the rows timed from startTime to endTime, empty text
     * when none; [1] JSON array text of those rows in time order
     */
    public String[] query(long startTime, long endTime) throws JSONException {
        // Both bounds are inclusive, so a row stamped exactly at endTime is returned.
        return query(TIMESTAMP + " >= ? AND " + TIMESTAMP + " <= ?",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)});
    }

    /**
     * @return the rows of that plan id and type, as query(long, long) returns them
     */
    public String[] query(int entityId, String entityType) throws JSONException {
        // The int id is compared as text, so entityId 7 matches rows whose plan_id is "7".
        return query(PLAN_ID + " = ? AND " + TYPE + " = ?", new String[]{String.valueOf(entityId), entityType});
    }

    private String[] query(String selection, String[] selectionArgs) throws JSONException {
        JSONArray ids = new JSONArray();
        JSONArray rows = new JSONArray();
        // Ordering by timestamp and then by id keeps rows written in the same millisecond in
        // insert order. The cursor is closed by try-with-resources even when a JSON put throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, TIMESTAMP + ", " + ID)) {
            while (cursor.moveToNext()) {
                ids.put(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                JSONObject row = new JSONObject();
                row.put(USER_ID, cursor.getString(cursor.getColumnIndexOrThrow(USER_ID)));
                row.put(STATE, cursor.getString(cursor.getColumnIndexOrThrow(STATE)));
                row.put(MESSAGE, cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE)));
                row.put(PLAN_ID, cursor.getString(cursor.getColumnIndexOrThrow(PLAN_ID)));
                row.put(TYPE, cursor.getString(cursor.getColumnIndexOrThrow(TYPE)));
                row.put(JOURNEY_ID, cursor.getString(cursor.getColumnIndexOrThrow(JOURNEY_ID)));
                row.put(TIMESTAMP, cursor.getLong(cursor.getColumnIndexOrThrow(TIMESTAMP)));
                rows.put(row);
            }
        }
        // Returning empty text instead of "[]" lets a caller check a single string for the case of
        // no rows.
        if (ids.length() == 0) {
            return new String[]{"", ""};
        }
        return new String[]{ids.toString(), rows.toString()};
    }

    /**
     * Deletes the rows of these ids.
     */
    public void deleteData(JSONArray ids) throws JSONException {
        // An empty array deletes nothing and opens no database.
        if (ids.length() == 0) {
            return;
        }
        // Builds one placeholder per id, so three ids give "?, ?, ?". The ids are bound as
        // arguments instead of being joined into the SQL text.
        StringBuilder placeholders = new StringBuilder("?");
        String[] args = new String[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            if (i > 0) {
                placeholders.append(", ?");
            }
            args[i] = ids.getString(i);
        }
        getWritableDatabase().delete(TABLE, ID + " IN (" + placeholders + ")", args);
    }
}
