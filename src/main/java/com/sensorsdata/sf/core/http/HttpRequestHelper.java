/*
 * POSTs diagnose uploads as JSON to the URL held by SFContextManger, through one shared instance
 * created on first use. The caller sees only a boolean: every failure, from building the body to a
 * reply outside 2xx, is logged and turns into false.
 */
package com.sensorsdata.sf.core.http;

import com.sensorsdata.analytics.android.sdk.SALog;
import com.sensorsdata.sf.core.SFContextManger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the SDK's requests to the server URL given at the SDK's start.
 */
public class HttpRequestHelper {
    private static volatile HttpRequestHelper httpRequestHelper;

    public static HttpRequestHelper shareInstance() {
        if (httpRequestHelper == null) {
            synchronized (HttpRequestHelper.class) {
                if (httpRequestHelper == null) {
                    httpRequestHelper = new HttpRequestHelper();
                }
            }
        }
        return httpRequestHelper;
    }

    private HttpRequestHelper() {
    }

    /**
     * POSTs {"report_type": reportType, "data": data} to the server.
     *
     * @return true only when the server accepted it with a 2xx status
     */
    public boolean uploadDiagnoseinfo(String reportType, JSONArray data) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("report_type", reportType);
            body.put("data", data);
            // The URL is read on every call, so SFContextManger.init must have run first. A null
            // URL makes the URL constructor throw, which ends in false.
            connection = (HttpURLConnection) new URL(SFContextManger.getInstance().getServerUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before getResponseCode, which sends the body and waits for the
            // server's reply.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            // Any 2xx code counts as accepted, such as 200 or 204. A 500 is logged below and falls
            // through to false.
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            SALog.printStackTrace(new IOException("diagnose upload refused with HTTP " + responseCode));
        } catch (Exception e) {
            SALog.printStackTrace(e);
        } finally {
            if (connection != null) {
                // Disconnected in finally so the connection is released on acceptance, refusal and
                // exception alike.
                connection.disconnect();
            }
        }
        return false;
    }
}
