/*
 * Decodes the ACTION_MSG broadcasts sent by RecSdkService and turns them into four callbacks for a
 * subclass. The message type chooses the callback, and a type-6 result splits into saved file or
 * error.
 */
package com.rd.recsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 消息接收类
 */
abstract class SdkMessageReceiver extends BroadcastReceiver {

    private static final String TAG = SdkMessageReceiver.class.getSimpleName();

    /**
     * Final so subclasses cannot skip the action check or change how message types map to
     * callbacks; unknown types are dropped.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.rd.recsdk.ACTION_MSG".equals(intent.getAction())) {
            int messageType = intent.getIntExtra("com.rd.car.messageType", 0);
            switch (messageType) {
                case 9: {
                    onStarted();
                }
                break;
                case 4:
                    // A missing result extra defaults to RESULT_ERROR, so an incomplete broadcast
                    // is still treated as a failure.
                    int result = intent.getIntExtra("result", RecSdkManager.RESULT_ERROR);
                    onStartFailed(result);
                    break;
                case 6:
                    result = intent.getIntExtra("result", RecSdkManager.RESULT_ERROR);
                    // Only RESULT_OK reaches onSaveFile; for a live push its argument is the fixed
                    // status text rather than a file path.
                    if (result == RecSdkManager.RESULT_OK) {
                        String saveFile = intent.getStringExtra("intent_extra_rec_save_file");
                        onSaveFile(saveFile);
                    } else {
                        onError(result, intent.getStringExtra("result_msg"));
                    }
                    break;
            }
        }

    }

    /**
     * 错误信息
     */
    protected abstract void onError(int result, String errorMsg);

    /**
     * 成功信息
     */
    protected abstract void onSaveFile(String saveFile);

    /**
     * 启动失败
     */
    protected abstract void onStartFailed(int result);

    /**
     * 录屏开始
     */
    protected abstract void onStarted();
}
