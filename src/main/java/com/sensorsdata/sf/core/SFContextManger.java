package com.sensorsdata.sf.core;

import android.content.Context;

import com.sensorsdata.sf.core.data.DataOperate;
import com.sensorsdata.sf.core.data.IDataOperate;

/**
 * The SDK's start and its shared state: the local data, the server's URL and the current user.
 */
public class SFContextManger {
    /**
     * Volatile so that the double-checked lock in getInstance never hands out an instance whose
     * fields are not yet written.
     */
    private static volatile SFContextManger contextManger;
    private IDataOperate dataOperate;
    private String serverUrl;
    /**
     * Volatile so that a read on any thread sees the latest setDistinctId, not a cached older
     * user.
     */
    private volatile String distinctId;

    public static SFContextManger getInstance() {
        if (contextManger == null) {
            synchronized (SFContextManger.class) {
                if (contextManger == null) {
                    contextManger = new SFContextManger();
                }
            }
        }
        return contextManger;
    }

    private SFContextManger() {
    }

    /**
     * 初始化 SDK
     *
     * @param context the app's Context
     * @param serverUrl the URL that the diagnose records are uploaded to
     */
    public void init(Context context, String serverUrl) {
        // The application context is kept rather than the one passed in, so no Activity stays
        // reachable. Until init runs, getDataOperate and getServerUrl return null.
        this.dataOperate = new DataOperate(context.getApplicationContext());
        this.serverUrl = serverUrl;
    }

    public IDataOperate getDataOperate() {
        return dataOperate;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getDistinctId() {
        return distinctId;
    }

    /**
     * Sets the user that the app has logged in; later records belong to this user.
     */
    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }
}
