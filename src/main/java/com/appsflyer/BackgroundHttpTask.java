/*
 * Posts bodyParameters, which the caller sets before execute, as one JSON object to the first
 * address passed to execute. doInBackground returns the HTTP response code, or -1 when building,
 * sending or reading fails. The connection is disconnected either way, and the outcome is logged
 * through AFLogger.
 */
package com.appsflyer;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts bodyParameters as JSON to the given address in the background; the result is the
 * response code, or -1 when the request fails.
 */
public class BackgroundHttpTask extends AsyncTask<String, Void, Integer> {
    /**
     * Package-visible so the caller can fill it before execute.
     */
    Map<String, String> bodyParameters;
    private final Context context;

    public BackgroundHttpTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            String body = new JSONObject(bodyParameters).toString();
            // Only urls[0] is used; any further addresses are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Connecting is bounded at ten seconds.
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(body);
            out.close();
            // Reading the code completes the exchange; any status, 500 included, is returned as it
            // is, and only exceptions give -1.
            int code = connection.getResponseCode();
            AFLogger.afLog("response code from " + urls[0] + ": " + code);
            return code;
        } catch (Exception e) {
            AFLogger.afLogE("Could not send to " + urls[0], e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
