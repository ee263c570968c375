/*
 * Stand-in for the maker's HTTP response callback, which no registry serves. LiveUtils answers
 * through it; every callback runs on the looper given to the constructor, in the order start,
 * then success or failure, then finish.
 */
package com.rd.auth;

import android.os.Handler;
import android.os.Looper;

public class AsyncHttpResponseHandler {

    private final Handler handler;

    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public void onStart() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error) {
    }

    public void onFinish() {
    }

    void sendStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    /** A null error delivers the body to onSuccess, any other to onFailure. */
    void sendResult(final String body, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    onSuccess(body);
                } else {
                    onFailure(error);
                }
                onFinish();
            }
        });
    }
}
