/*
 * Stand-in for the maker's live-service client, which no registry serves. It makes real HTTP GET
 * requests on a background thread to the server named by the system property "live.server"
 * (default http://127.0.0.1:8080, this machine), each carrying the appId and appKey kept by
 * initApp.
 */
package com.rd.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LiveUtils {

    private static String appId = "";
    private static String appKey = "";

    public static void initApp(Context context, String id, String key) {
        appId = id;
        appKey = key;
    }

    public static void getUserinfo(AsyncHttpResponseHandler handler, String uid) {
        get("/userinfo", "uid", uid, handler);
    }

    public static void getliveuser(AsyncHttpResponseHandler handler) {
        get("/liveuser", null, null, handler);
    }

    public static void getinfo(AsyncHttpResponseHandler handler, String streamId) {
        get("/info", "streamid", streamId, handler);
    }

    public static void setLivePausing(String liveId) {
        report("/pausing", liveId);
    }

    public static void setReconnection(String liveId) {
        report("/reconnection", liveId);
    }

    public static void setLiveEnd(String liveId) {
        report("/end", liveId);
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** Reports are sent only for a known live id, and their answer is ignored. */
    private static void report(String path, String liveId) {
        if (!TextUtils.isEmpty(liveId)) {
            get(path, "liveid", liveId, null);
        }
    }

    private static void get(String path, String name, String value,
                            final AsyncHttpResponseHandler handler) {
        final String address = System.getProperty("live.server", "http://127.0.0.1:8080") + path
                + "?appid=" + encode(appId) + "&appkey=" + encode(appKey)
                + (name == null ? "" : "&" + name + "=" + encode(value));
        if (handler != null) {
            handler.sendStart();
        }
        new Thread() {
            @Override
            public void run() {
                String body = null;
                Throwable error = null;
                try {
                    body = fetch(address);
                } catch (IOException e) {
                    error = e;
                }
                if (handler != null) {
                    handler.sendResult(body, error);
                }
            }
        }.start();
    }

    /** The body of a 2xx answer; any other status is an error. */
    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + address);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
