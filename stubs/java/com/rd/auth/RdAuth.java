/*
 * Stand-in for the maker's licence client, which no registry serves. It always refuses: every
 * feature check answers false, whatever was passed to init, and a request for a UID push address
 * is answered with a refusal.
 */
package com.rd.auth;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class RdAuth {

    private static Context appContext;

    public static void init(Context context, String appId, String appKey) {
        appContext = context.getApplicationContext();
    }

    public static boolean enableScreenBase() {
        return false;
    }

    public static boolean enableScreenAdv() {
        return false;
    }

    public static boolean enableLiveBase() {
        return false;
    }

    public static boolean enableLiveYun() {
        return false;
    }

    /**
     * Answers on the broadcast RecSdkService waits for, with a refusal in place of an address.
     */
    public static void getUidRtmp(String request) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("code", 403);
            answer.put("message", "未授权");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("thisrdjnirtmp推流地址");
        intent.putExtra("pushrtmpdata", answer.toString());
        appContext.sendBroadcast(intent);
    }
}
