/*
 * Runs screen capture as a started service, driven by intents that carry an integer message type,
 * and reports back through broadcasts of the "com.rd.recsdk.ACTION_MSG" action. A start request
 * picks one of three targets from the save path: a local file when its parent directory exists, a
 * fixed rtmp/rtsp URL, or a push URL fetched by NativeUtil and delivered later through a one-shot
 * broadcast. RecordManager callbacks and native error codes feed a Handler, which restarts a live
 * push one second after it drops unless isStopByHand has been set. The flags m_bRecording,
 * m_bPausing and isStopByHand are shared by the command path, the listeners and the Handler.
 * Together they decide whether start, pause, resume and reconnect requests are accepted.
 */
package com.rd.recsdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.sc.base.model.CaptureInfo;
import com.rd.sc.base.record.RecordManager;
import com.rd.sc.base.utils.ErrorListener;
import com.rd.sc.base.utils.FileUtil;
import com.rd.sc.base.utils.DeviceUtil;
import com.rd.sc.base.utils.Logger;
import com.rd.sc.base.utils.NativeUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录屏服务端
 */
@TargetApi(16)
public class RecSdkService extends Service {

    /**
     * 本地视频录制
     */
    private final int RECORDER_LOCAL = 0;
    /**
     * Values for nRecorderType; any value other than RECORDER_LOCAL makes isLive() return true,
     * which turns on automatic reconnection when capture stops.
     */
    private final int RECORDER_RTMP = 1;
    private final int RECORDER_UID = 2;
    private static final String TAG = "CaptureService";
    /**
     * 截屏工具
     */
    private RecordManager capMgr;
    /**
     * 录屏配置
     */
    private RecSdkConfig config;
    /**
     * 正在录制
     */
    private boolean m_bRecording;
    /**
     * 已启动
     */
    private boolean m_bIsForegroundService;
    /**
     * 暂停中
     */
    private boolean m_bPausing;
    /**
     * 录屏前台设置
     */
    private Notification m_ncSdkService;
    /**
     * 当前录屏信息
     */
    private CaptureInfo m_ciCurrent;
    /**
     * Root权限
     */
    private boolean m_isRooted;

    /**
     * Clears isStopByHand so a new service instance allows reconnection; an IOException from
     * FileUtil.updateVideoCap is only printed and does not stop creation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            FileUtil.updateVideoCap(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        isStopByHand = false;
    }

    /**
     * Handles one command per intent: an auth bundle restarts capture directly, and otherwise the
     * "com.rd.car.messageType" extra selects notify, start, stop, pause or resume.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, is ignored and only the
        // default result is returned.
        if (null == intent) return super.onStartCommand(intent, flags, startId);
        // The auth-bundle path resets isStopByHand and restarts capMgr with m_ciCurrent, so it
        // depends on a capture having been set up earlier.
        if (null != intent.getBundleExtra("auth_bundle")) {
            isStopByHand = false;
            capMgr.setAuthBundle(intent.getBundleExtra("auth_bundle"));
            //传递信息
            capMgr.start(m_ciCurrent, stateListener, jniListener);
            return super.onStartCommand(intent, flags, startId);
        }
        //sdk 内部应用启动
        int messageType = intent.getIntExtra("com.rd.car.messageType", 0);
        if (messageType == SdkService.MSG_NOTIFY) {

            // Stored so that getNotification uses this notification, instead of building one, the
            // next time the service goes to the foreground.
            m_ncSdkService = intent.getParcelableExtra(IntentExtra.INTENT_EXTRA_NOTIFICATION);

        } else if (messageType == SdkService.MSG_START) {

            // The config must be set before doStart, because doStart, getJniRtmp and the reconnect
            // handler all read it again later.
            config = (RecSdkConfig) intent.getSerializableExtra(IntentExtra.INTENT_EXTRA_REC_CONFIG);
            //保存配置
            config.getCaptureInfo().savePrefs(this);
            doStart(config.getSavePath());
            //停止应用
        } else if (messageType == SdkService.MSG_STOP) {
            doStop(true);
            //暂停录屏
        } else if (messageType == SdkService.MSG_PAUSE) {
            // A pause is refused with message type 6 when nothing is recording or a pause is
            // already active; m_bPausing only becomes true if capMgr.pause() succeeds.
            if (!m_bRecording || m_bPausing) {
                sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_PAUSE);
            } else {
                if (capMgr.pause()) {
                    //暂停上报
                    LiveUtils.setLivePausing(liveId);
                    m_bPausing = true;
                } else {
                    m_bPausing = false;
                    sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_PAUSE);
                }
            }
            //恢复录屏
        } else if (messageType == SdkService.MSG_RESUME) {
            // A resume is refused unless recording and paused; if capMgr.resume() fails,
            // m_bPausing stays true so a later resume can be tried.
            if (!m_bRecording || !m_bPausing) {
                sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_CONTINUE);
            } else {
                if (capMgr.resume()) {
                    //上报成功，继续
                    LiveUtils.setReconnection(liveId);
                    m_bPausing = false;
                } else {
                    sendSdkMessage(6, RecSdkManager.RESULT_ERROR_CANNOT_CONTINUE);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent has to be handled above.
        return START_STICKY;
    }

    /**
     * Chooses the capture target from savePath. A path whose parent directory exists records
     * locally; "rtmp:" and "rtsp:" prefixes push to that URL; anything else asks NativeUtil for a
     * push address. Every refusal is reported as a type-6 error broadcast.
     */
    private void doStart(String savePath) {

        // Reset here only, so the type-9 "started" broadcast is sent once per start request and
        // not again after reconnects.
        isFirst = true;

        if (TextUtils.isEmpty(savePath)) {
            onError(RecSdkManager.RESULT_ERROR, "视频输出路径不能为空");
            return;
        }
        /**
         * 鉴权判断
         */
        boolean isEnable = RdAuth.enableScreenBase() || RdAuth.enableScreenAdv();
        if (isEnable) {
            /**
             * 本地视频录制
             */
            boolean isLocalRecorder = false;
            File file = new File(savePath);
            try {
                File parent = file.getParentFile();
                if (parent != null && parent.isDirectory()) {
                    isLocalRecorder = true;
                    nRecorderType = RECORDER_LOCAL;
                    startVideoCapture(config.getCaptureInfo(), savePath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!isLocalRecorder) {
                /**
                 * 网络未连接
                 */
                int nTypeNet = NetworkTypeUtils.getNetworkType(getApplicationContext());
                // 0 from NetworkTypeUtils means no active available network, so live output is
                // refused before any URL checks.
                if (nTypeNet == 0) {
                    onError(RecSdkManager.RESULT_ERROR_FOR_NET, "网络断开,无法直播!");
                } else if (savePath.startsWith("rtmp:") || savePath.startsWith("rtsp:")) {

                    /**
                     * 固定推流地址
                     */
                    if (!RdAuth.enableLiveBase() && !RdAuth.enableLiveYun()) {
                        onSignError("Url直播功能不可用,请开通");
                    } else if (savePath.length() < 8 || savePath.endsWith("/")) {
                        onError(RecSdkManager.RESULT_ERROR_FOR_RTMP_LIVE, "RTMP直播推流地址异常！" + savePath);
                    } else {
                        nRecorderType = RECORDER_RTMP;
                        startVideoCapture(config.getCaptureInfo(), savePath);
                    }
                } else {
                    /**
                     * 获取动态推流地址
                     */
                    if (!RdAuth.enableLiveYun()) {
                        onSignError("Uid直播功能不可用,请开通");
                    } else {
                        // Cleared so reports sent through LiveUtils before the push address
                        // arrives do not use the ID of an earlier live session.
                        liveId = "";
                        String title = "";
                        //注册推流地址广播
                        try {
                            // The receiver is registered before startLive so the address broadcast
                            // cannot arrive unheard; a registration failure is only printed.
                            DeviceUtil.registerLocalReceiver(getApplicationContext(), onReceiverPushRtmpReceiver, new IntentFilter(PUSH_RTMP_ACTION));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // No capture starts here; capture begins in getJniRtmp once
                        // onReceiverPushRtmpReceiver gets the JSON reply.
                        NativeUtil.startLive(getApplicationContext(), title, config.getCaptureInfo(), savePath);
                    }
                }
            }
        } else {
            onSignError("录屏功能不可用,请开通");
        }
    }

    /**
     * The message text is attached under result_msg only when it is non-empty; otherwise the
     * broadcast carries just the error code.
     */
    private void onError(int errCode, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            sendSdkMessage(6, errCode, new SdkExtra(IntentExtra.RESULT_MSG, msg));
        } else {
            sendSdkMessage(6, errCode);
        }
    }

    private void onSignError(String msg) {
        onError(RecSdkManager.RESULT_ERROR_FOR_SIGN, msg);
    }

    /**
     * 关闭服务端
     *
     * @param isBackground 是否后台
     */
    private void doStop(boolean isBackground) {

        // Set first so stopCapture resets the recording flags and reports the live end, and so any
        // reconnect already queued in mhandler does nothing when it runs.
        isStopByHand = true;

        // Nulling config is only safe because every later reader first checks isStopByHand or runs
        // after a new start request.
        config = null;
        // A push address that arrives after the stop is no longer awaited.
        try {
            getApplicationContext().unregisterReceiver(onReceiverPushRtmpReceiver);
        } catch (Exception ex) {
        }
        stopVideoCapture(isBackground);
    }

    /**
     * 直播ID
     */
    private String liveId;

    private final String PUSH_RTMP_ACTION = "thisrdjnirtmp推流地址";

    /**
     * One-shot receiver for the dynamic push address; it unregisters itself before parsing, so
     * only the first matching broadcast is used.
     */
    private BroadcastReceiver onReceiverPushRtmpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(PUSH_RTMP_ACTION)) {
                String data = intent.getStringExtra("pushrtmpdata");
                context.unregisterReceiver(onReceiverPushRtmpReceiver);

                getJniRtmp(data);
            }
        }
    };

    /**
     * 解析动态推流地址并开始直播
     */
    private void getJniRtmp(String jsonData) {
        // Expects JSON with an integer "code"; code 200 must carry "data" with "liveid" and
        // "rtmpurl", and an empty string is ignored without any error broadcast.
        if (TextUtils.isEmpty(jsonData)) return;
        try {
            JSONObject json = new JSONObject(jsonData);
            int code = json.getInt("code");
            // On success the fetched URL replaces the config save path, so reconnects in mhandler
            // push to the same address.
            if (code == 200) {
                JSONObject data = json.getJSONObject("data");
                liveId = data.getString("liveid");
                String rtmpUrl = data.getString("rtmpurl");
                config.setSavePath(rtmpUrl);
                nRecorderType = RECORDER_UID;
                startVideoCapture(config.getCaptureInfo(), config.getSavePath());
            } else {
                // On a non-200 code the service is stopped with isStopByHand set, so no
                // reconnection is tried before the UID live error is broadcast.
                doStop(false);
                Log.e("code:" + code, json.optString("message", ""));
                onError(RecSdkManager.RESULT_ERROR_FOR_UID_LIVE, "UID直播失败:" + jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            doStop(false);
            onError(RecSdkManager.RESULT_ERROR_FOR_UID_LIVE, "UID直播失败,参数为NULL");
        }
    }

    /**
     * 直播
     */
    private boolean isLive() {
        // True for both fixed-URL and UID live pushes.
        return RECORDER_LOCAL != nRecorderType;
    }

    /**
     * 消息码表
     */
    private final int MSG_ONPUSHFAILED = 101;
    private final int MSG_ONFAILED = 102;
    /**
     * 录屏结果回调
     */
    private RecordManager.RecordListener stateListener = new RecordManager.RecordListener() {
        // Sets isStopByHand before stopping so this failure is final: stopCapture resets the flags
        // and mhandler will not restart capture.
        @Override
        public void onUnsupported() {
            isStopByHand = true;
            stopVideoCapture(false);
            onError(RecSdkManager.RESULT_NOAUTH, "没有Root权限，不能开始录制");
            m_bRecording = false;
        }

        @Override
        public void onFailed() {
            // Unlike onUnsupported, this leaves isStopByHand unchanged, so the recording and
            // pausing flags are not reset by stopCapture.
            stopVideoCapture(false);
            m_bRecording = false;
            onError(RecSdkManager.RESULT_ERROR, "未知错误，不能开始录制");
        }

        @Override
        public void onSuccess() {
            // A local recording reports its file path; a live push reports a fixed text under the
            // same extra key, which SdkMessageReceiver passes to onSaveFile.
            sendSdkMessage(6, RecSdkManager.RESULT_OK, new SdkExtra(IntentExtra.INTENT_EXTRA_SAVE_FILE, isLive() ? "直播录制结束" : m_ciCurrent.getSavePath()));
            m_bRecording = false;
        }

        @Override
        public void onCaptureStopped() {
            m_bRecording = false;

            /**
             * 录屏推流中断，默认1秒后重连
             */
            boolean isLive = isLive();
            // Only live pushes that were not stopped deliberately are restarted, 1000 ms later; a
            // local recording simply ends here.
            if (!isStopByHand && isLive) {
                mhandler.sendEmptyMessageDelayed(MSG_ONPUSHFAILED, 1000);
            }

            /**
             * 本地录屏 直接结束
             */
        }

        @Override
        public void onStarted() {
            // Later onStarted calls, such as those after reconnecting, send no further "started"
            // broadcast.
            if (isFirst) {
                sendSdkMessage(9, RecSdkManager.RESULT_OK);
                isFirst = false;
            }
        }
    };

    private boolean isFirst = true;

    /**
     * 直播中断回调
     */
    private ErrorListener jniListener = new ErrorListener() {
        @Override
        public void onError(int iErrorCode) {

            // Only native codes -4 and -5 lead to the stopped-capture path and its reconnect;
            // every other code is ignored.
            switch (iErrorCode) {
                case -4:
                case -5:
                    stateListener.onCaptureStopped();
                    break;
            }
        }
    };
    /**
     * Created when the service is constructed, so reconnect messages run on the looper of that
     * thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                /**
                 * 单播中断, 重连
                 */
                case MSG_ONPUSHFAILED: {
                    // The isStopByHand check is rechecked when the delayed message runs, so a stop
                    // issued during the one-second wait cancels the restart.
                    m_bRecording = false;
                    //默认重新请求
                    if (!isStopByHand) {
                        //上报服务器
                        LiveUtils.setReconnection(liveId);
                        startVideoCapture(config.getCaptureInfo(), config.getSavePath());
                    }
                }
                break;
                /**
                 * 录屏未知失败, 重连
                 */
                case MSG_ONFAILED: {
                    // Handled the same way as MSG_ONPUSHFAILED: the failure is reported through
                    // LiveUtils and capture restarts with the stored config.
                    m_bRecording = false;
                    //默认重新请求
                    if (!isStopByHand) {
                        //上报服务器
                        LiveUtils.setReconnection(liveId);
                        startVideoCapture(config.getCaptureInfo(), config.getSavePath());
                    }
                }
                break;
            }
        }
    };

    /**
     * 录屏推流来源
     */
    private int nRecorderType = RECORDER_LOCAL;

    /**
     * Goes to the foreground once per service start, using the object hash code as the
     * notification ID, before any of the checks below.
     */
    private void startVideoCapture(CaptureInfo captureInfo, String savePath) {
        if (!m_bIsForegroundService) {
            startForeground(this.hashCode(), getNotification());
            m_bIsForegroundService = true;
        }

        /**
         * 是否正在录制
         */
        if (m_bRecording) {
            // A second start while m_bRecording is true is rejected; callbacks clear the flag when
            // capture ends, which lets reconnects pass this check.
            sendSdkMessage(6, RecSdkManager.RESULT_ERROR_DUPLICATE_RECORD);
            return;
        } else {
            /**
             * 兼容性判断
             */
            if (null == capMgr) {
                // Created lazily because stopCapture sets capMgr to null, so every start after a
                // stop gets a new RecordManager.
                capMgr = new RecordManager(this, RdAuth.enableScreenBase(), RdAuth.enableScreenAdv());
            }
            //Android 5.0 以下
            if (DeviceUtil.getDefaultSdkVersion() < 21 && !m_isRooted && !DeviceUtil.isRooted()) {
                // Below API 21, capture needs root; without it a type-4 broadcast is sent, which
                // SdkMessageReceiver passes to onStartFailed.
                sendSdkMessage(4, RecSdkManager.RESULT_ERROR);
                return;
            }
            // Caching true here means later starts skip the DeviceUtil.isRooted() probe.
            m_isRooted = true;

            // The save path is written into the CaptureInfo so a UID push URL from getJniRtmp
            // replaces the configured path.
            captureInfo.setSavePath(savePath);
            m_ciCurrent = captureInfo;
            startCapture(captureInfo, stateListener);
            m_bRecording = true;
        }
    }

    /**
     * 后台程序
     */
    private void stopVideoCapture(boolean isBackGround) {
        stopCapture(isBackGround);
    }

    /**
     * 消息类型
     */
    private static final class SdkService {

        /**
         * 开始
         */
        private static final int MSG_START = 2;
        /**
         * 停止
         */
        private static final int MSG_STOP = 3;
        /**
         * 通知
         */
        private static final int MSG_NOTIFY = 5;
        /**
         * 暂停
         */
        private static final int MSG_PAUSE = 7;
        /**
         * 恢复
         */
        private static final int MSG_RESUME = 8;
    }

    /**
     * 录屏意图
     */
    private static final class IntentExtra {
        /**
         * 成功返回文件
         */
        private static final String INTENT_EXTRA_SAVE_FILE = "intent_extra_rec_save_file";
        /**
         * 错误信息
         */
        private static final String RESULT_MSG = "result_msg";
        /**
         * 录屏配置
         */
        private final static String INTENT_EXTRA_REC_CONFIG = "intent_extra_rec_config";
        /**
         * 通知信息
         */
        private static final String INTENT_EXTRA_NOTIFICATION = "intent_extra_notification";
    }

    /**
     * True after a deliberate stop or an unsupported device; it blocks reconnects and makes
     * stopCapture reset the session state.
     */
    private boolean isStopByHand = false;

    @Override
    public void onDestroy() {
        // Stops capture with isStopByHand set, then removes queued reconnect messages so none runs
        // after the service is gone.
        doStop(false);
        stopForeground(true);
        m_bIsForegroundService = false;

        //移除重连消息
        mhandler.removeMessages(MSG_ONPUSHFAILED);
        //移除重连消息
        mhandler.removeMessages(MSG_ONFAILED);
        LiveUtils.setLiveEnd(liveId);
        super.onDestroy();
    }

    public Notification getNotification() {
        // A notification supplied through a notify message is always preferred; otherwise one is
        // built from the app icon and string resources.
        if (null != m_ncSdkService)
            return m_ncSdkService;

        String strMessage = getString(R.string.recsdk_notification_info);
        Notification notification = new Notification(getApplication().getApplicationInfo().icon, strMessage, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent act = new Intent("com.rd.recsdk.ACTION_MSG");
        // Tapping the built notification sends the same ACTION_MSG broadcast that carries results,
        // with no message type extra.
        PendingIntent intent = PendingIntent.getBroadcast(this, 0, act, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(getString(R.string.recsdk_title))
                .setContentText(strMessage).setContentIntent(intent).build();

        return notification;
    }

    public void startCapture(CaptureInfo ciType, RecordManager.RecordListener srListener) {
        capMgr.start(ciType, srListener, jniListener);
    }

    public void stopCapture(boolean isUserByHand) {
        // Passing false as isUserByHand makes capMgr stop a recording it does not save; capMgr is
        // dropped afterwards in either case.
        if (null != capMgr) {
            capMgr.stopRecorder(isUserByHand);
            capMgr = null;
        }
        // The flags and the live-end report are reset only on a deliberate stop; after a failure
        // they keep their values.
        if (isStopByHand) {
            m_bRecording = false;
            m_bPausing = false;
            LiveUtils.setLiveEnd(liveId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface; the service is controlled only through the intents handled
        // in onStartCommand.
        return null;
    }

    /**
     * 发送消息
     *
     * @param messageType
     * @param result
     * @param data
     */
    private void sendSdkMessage(int messageType, int result, SdkExtra... data) {
        // Message types in use: 4 means a start failed, 6 is a result or error, 9 means capture
        // started; SdkMessageReceiver decodes the same extra keys.
        Intent intent = new Intent("com.rd.recsdk.ACTION_MSG");
        intent.putExtra("com.rd.car.messageType", messageType);
        intent.putExtra("result", result);
        // A null varargs array is possible only when the caller passes null explicitly; with no
        // extras the loop is skipped.
        if (data != null && data.length > 0) {
            for (SdkExtra da : data) {
                intent.putExtra(da.key, da.value);
            }
        }
        sendBroadcast(intent);
    }

    protected void logd(String s) {
        Log.d(TAG, s);
    }

    protected void loge(String s) {
        Logger.error(TAG, s);
    }


    /**
     * Key and value pair copied into the broadcast intent as a string extra.
     */
    private static class SdkExtra {
        public String key;
        public String value;

        public SdkExtra(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
