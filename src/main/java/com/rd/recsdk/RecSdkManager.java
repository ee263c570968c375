/*
 * A static front end for screen recording that talks to RecSdkService only through Intents and
 * hears back through a local broadcast. initilize loads native libraries, sets up auth, starts the
 * service with message type 1 and registers messageReceiver; every later call except exit and the
 * query helpers throws IllegalStateException until that has run. startRec stores the listener, and
 * messageReceiver passes each service event on to it. Start, end, pause, continue and notification
 * are each sent to the service as an Intent with a message type. exit stops the service and clears
 * the shared static state, so initilize can run again. getLivingUid and getLivingList make HTTP
 * queries through LiveUtils and report back through their own callbacks.
 */
package com.rd.recsdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.rd.auth.AsyncHttpResponseHandler;
import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.sc.base.utils.DeviceUtil;
import com.rd.sc.base.utils.Logger;
import com.rd.sc.base.utils.NativeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类提供了录制SDK所有对外调用方法，调用方法前需要进行初始化：{@link #initilize(Context, String, String, boolean)}
 * <br>标准调用步骤：
 * 
 *<br>1.必须首先调用{@link #initilize(Context, String, String, boolean)}完成SDK初始化，否则其他方法抛出异常
 *<br>2.(可选)调用{@link #requestRootPermission(Context)}静默获取ROOT权限
 *<br>3.(可选)调用{@link #setNotification(Context, Notification)}将录制SDK运行在前台服务中
 *<br>4.(可选)调用{@link #getLivingUid(String, ILivingListener)}及{@link #getLivingList(ILivingCallBack)}获取直播中Id
 *<br>5.调用{@link #startRec(Context, RecSdkConfig, RecSdkMessageListener)}发起录制
 *<br> 5.1此处可通过{@link RecSdkMessageListener#onRequestRootFail()}获取ROOT失败
 *<br> 5.2此处可通过{@link RecSdkMessageListener#onRecordFailed(int, String)}获取录制错误
 *<br>6.调用{@link #pauseRec(Context)}暂停录制，调用{@link #continueRec(Context)}恢复录制
 *<br>7.调用{@link #endRec(Context)}结束录制
 *<br>8.在应用退出前调用{@link #exit(Context)}退出录制SDK
 */
public class RecSdkManager
{
	/** 理论不存在*/
	public static final int	AT_INVALID			= -1;

	/** uid和url接口能用*/
	public static final int	AT_URL_OR_UID		= 1;
	/** 只有uid能用*/
	public static final int	AT_UID				= 2;
	/** 只有url能用*/
	public static final int	AT_URL				= 3;

	/** 成功标志  */
	public static final int	RESULT_OK							= 0;
	
	/** 失败标志*/
	public static final int RESULT_ERROR						= -1;

	/** UID已经在直播	*/
	public static final int	RESULT_ERROR_DUPLICATE_RECORD		= -2;

	/** 不能暂停*/
	public static final int	RESULT_ERROR_CANNOT_PAUSE			= -3;
	/** 不能恢复*/
	public static final int	RESULT_ERROR_CANNOT_CONTINUE		= -4;
	/** 没有权限  */
	public static final int	RESULT_NOAUTH						= -5;

	/** 摄像头直播到本地失败	*/
	public static final int	RESULT_ERROR_FOR_LOCAL				= -6;

	/** 目前不可用 */
	public static final int	RESULT_ERROR_FOR_RTMP_LIVE			= -7;

	/** 摄像头直播到LivingYun失败*/
	public static final int	RESULT_ERROR_FOR_UID_LIVE			= -8;
	
	/** 签名校验失败 */
	public static final int RESULT_ERROR_FOR_SIGN				= -9;
	
	/** 网络问题*/
	public static final int RESULT_ERROR_FOR_NET				= -10;
	
	
	/** debug录制SDK版本 */
	private static final String	DEBUG_REC_SDK_VERSION	= "1.0.0(beta)";

	/** 发版录制SDK版本, 未被替换时使用debug版本*/
	private static final String	RELEASE_REC_SDK_VERSION	= "%RD_REC_SDK_VERSION%";

	/** 录制SDK版本*/
	private static final String	PRODUCT_INFO			= "Android_RdRecSDK-"
														+ (RELEASE_REC_SDK_VERSION.indexOf("RD_REC_SDK_VERSION") >= 0 ? DEBUG_REC_SDK_VERSION
																: RELEASE_REC_SDK_VERSION);

	/** REC SDK 是否已经初始化 */
	private static boolean				m_bInitialized;

	/** REC SDK 调试模式开关*/
	private static boolean				m_bDebugable;

	/**
	 * Set by startRec and cleared by exit. There is only one slot, so a second startRec replaces
	 * the first listener, and the receiver's callbacks read whichever listener is current.
	 */
	private static RecSdkMessageListener recordListener;

	/**
	 * REC初始化，需要首先调用该方法。
	 * <br>[注意]：APPKEY长度超过32时，SDK内部会自动截取前32位
	 * @param context
	 *            :必填，上下文
	 * @param appId
	 *            :必填，appid
	 * @param appKey
	 *            :必填，appkey
	 * @param debug
	 *            : 必填，如果是发布版本，请使用false
	 * */

	public static void initilize(Context context, String appId, String appKey, boolean debug)
	{
		// Repeated calls do nothing, even with a different appId, appKey or debug flag, until exit
		// clears the flag.
		if (m_bInitialized == false)
		{
			// 加载lib中所有so库
			NativeUtil.loadLibraries();
			// RdAuth gets the key before it is cut to 32 characters. For a 40-character key,
			// RdAuth sees all 40 and LiveUtils only the first 32.
			RdAuth.init(context, appId, appKey);
			// A null appKey throws NullPointerException here.
			if (appKey.length() > 32) {
				appKey = appKey.substring(0, 32);
			}
			LiveUtils.initApp(context, appId, appKey);
			
			
			m_bDebugable = debug;
			// 日志级别: 调试模式为1, 否则为5
			Logger.setLogLevel(m_bDebugable ? 1 : 5);

			// The application context is used so that the service and the receiver are not tied to
			// the caller's Activity.
			context = context.getApplicationContext();
			Intent iStart = new Intent(context, RecSdkService.class);
			// 消息类型1: 初始化
			iStart.putExtra("com.rd.car.messageType", 1);
			iStart.putExtra("intent_extra_debugable", debug);
			iStart.putExtra("intent_extra_sdk_version", PRODUCT_INFO);
			iStart.putExtra("intent_extra_sdk_clientid", "0");
			iStart.putExtra("intent_extra_sdk_package_name", context.getPackageName());
			// The APK size in bytes, sent as a string; it is "0" when the lookup fails.
			iStart.putExtra("intent_extra_sdk_package_size", getPackageSize(context));
			context.startService(iStart);
			
			m_bInitialized = true;
			// This receiver turns the service's broadcasts into calls on recordListener.
			DeviceUtil.registerLocalReceiver(context, messageReceiver, new IntentFilter("com.rd.recsdk.ACTION_MSG"));
		}
	}

	/**
	 * Needs no initialization. Both flags give AT_URL_OR_UID, LiveYun alone gives AT_UID, LiveBase
	 * alone gives AT_URL, and neither gives AT_INVALID.
	 */
	public static int getAuthType() {
		int authType = AT_INVALID;
		boolean enableLiveYun = RdAuth.enableLiveYun();
		boolean enableLiveBase = RdAuth.enableLiveBase();
		if (enableLiveYun) {
			authType = enableLiveBase ? AT_URL_OR_UID : AT_UID;
		} else {
			if (enableLiveBase) {
				authType = AT_URL;
			}
		}
			
		return authType;
	}
	
	private static String getPackageSize(Context context)
	{
		try
		{
			// Any exception, such as the package not being found, falls to the catch and yields
			// "0".
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			File apkFile = new File(appInfo.publicSourceDir);
			return String.valueOf(apkFile.length());
		}
		catch (Exception e)
		{
			return "0";
		}
	}

	/** 消息监听器, 监听录制错误消息和录制成功消息 */
	private static final SdkMessageReceiver	messageReceiver	= new SdkMessageReceiver()
															{

																// Each callback checks recordListener for null
																// because it is null before startRec and after exit,
																// and events arriving then are dropped.
																@Override
																protected void onError(int nEventCode, String caller)
																{
																	Logger.debug("onRecordFailed->" + toString(), nEventCode + "...");

																	if (recordListener != null)
																		recordListener.onRecordFailed(nEventCode, caller);
																}

																@Override
																protected void onSaveFile(String savePath)
																{
																	Logger.debug("onRecordSuccess->" + toString(), savePath + "...");
																	if (recordListener != null)
																	{
																		recordListener.onRecordSuccess(savePath);
																	}
																}

																// A failed start is reported as a root failure, and
																// the event code is not passed on.
																@Override
																protected void onStartFailed(int nEventCode)
																{
																	if (recordListener != null)
																		recordListener.onRequestRootFail();
																}

																@Override
																protected void onStarted()
																{
																	if (recordListener != null)
																		recordListener.onRecordBegin();
																}
															};

	/**
	 * 退出REC SDK
	 * */
	public static void exit(Context context)
	{
		// Has no initialization check, so it can be called at any time.
		context = context.getApplicationContext();
		context.stopService(new Intent(context, RecSdkService.class));
		// Resetting both statics lets a later initilize run in full and stops later events
		// reaching the old listener.
		m_bInitialized = false;
		recordListener = null;
		try
		{
			// The exception is swallowed, so a second exit, with nothing left to unregister, does
			// nothing here.
			context.unregisterReceiver(messageReceiver);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 用来静默获取系统ROOT权限
	 * @param context 上下文
	 * @return true:请求成功，false:请求失败
	 * */
	public static boolean requestRootPermission(Context context)
	{
		// Makes no request: it only returns DeviceUtil.isRooted(), and the context is unused.
		return DeviceUtil.isRooted();
	}

	/**
	 * 将录制SDK转程前台服务
	 * 
	 * @param context
	 *            :初始化SDK的上下文
	 * @param notification
	 *            ：通知
	 * */
	public static void setNotification(Context context, Notification notification)
	{
		if (m_bInitialized == false)
			throw new IllegalStateException("Rd rec sdk not be initialized!");

		// Unlike initilize, this uses the context exactly as passed.
		Intent iStart = new Intent(context, RecSdkService.class);
		// 消息类型5: 设置通知
		iStart.putExtra("com.rd.car.messageType", 5);
		iStart.putExtra("intent_extra_notification", notification);
		context.startService(iStart);
	}

	/**
	 * 启动录制
	 * 
	 * @param context
	 *            :初始化SDK的上下文
	 * @param config
	 *            ：包含录制参数设置的信息
	 * @param recordListener
	 *            :录制侦听器
	 * */
	public static void startRec(Context context, RecSdkConfig config, RecSdkMessageListener recordListener)
	{
		if (m_bInitialized == false)
		{
			throw new IllegalStateException("Rd rec sdk not be initialized!");
		}

		// The listener is stored before the Intent is sent, so the service's first events already
		// find it.
		RecSdkManager.recordListener = recordListener;

		Intent iStart = new Intent(context, RecSdkService.class);
		// 消息类型2: 开始录制
		iStart.putExtra("com.rd.car.messageType", 2);
		// The config goes as a Serializable extra, so it must serialize together with its
		// CaptureInfo.
		iStart.putExtra("intent_extra_rec_config", config);
		context.startService(iStart);
	}

	/**
	 * 结束录制
	 * 
	 * @param context
	 *            启动REC的上下文对象
	 * */
	public static void endRec(Context context)
	{
		if (m_bInitialized == false)
		{
			throw new IllegalStateException("Rd rec sdk not be initialized!");
		}
		// Returns nothing; the outcome arrives only through the listener, for example
		// onRecordSuccess with the saved path.
		Intent iStart = new Intent(context, RecSdkService.class);
		// 消息类型3: 结束录制
		iStart.putExtra("com.rd.car.messageType", 3);
		context.startService(iStart);
	}

	public static void pauseRec(Context context)
	{
		if (m_bInitialized == false)
		{
			throw new IllegalStateException("Rd rec sdk not be initialized!");
		}

		// Returns nothing; the outcome of the pause is known only from what the service sends
		// back.
		Intent iStart = new Intent(context, RecSdkService.class);
		// 消息类型7: 暂停录制
		iStart.putExtra("com.rd.car.messageType", 7);
		context.startService(iStart);
	}

	public static void continueRec(Context context)
	{
		if (m_bInitialized == false)
		{
			throw new IllegalStateException("Rd rec sdk not be initialized!");
		}
		// Returns nothing; the outcome of the resume is known only from what the service sends
		// back.
		Intent iStart = new Intent(context, RecSdkService.class);
		// 消息类型8: 恢复录制
		iStart.putExtra("com.rd.car.messageType", 8);
		context.startService(iStart);
	}

	/**
	 * Called only from messageReceiver, in response to the service's broadcasts.
	 */
	public static interface RecSdkMessageListener
	{
		/**
		 * 回调录制错误。
		 * @param errorCode int 错误码
		 * @param msg String 错误信息
		 */
		void onRecordFailed(int errorCode, String msg);

		/** 当Root失败时回调*/
		void onRequestRootFail();

		/** 录制成功回调
		 *@param savePath
		 *            :录制的文件保存路径
		 * */
		void onRecordSuccess(String savePath);

		/**录制开始回调*/
		void onRecordBegin();

	}

	/**
	 * 应用SDK后，获取uid直播中相关的信息
	 * @param uid String 必填, 用户uid, 
	 * @param listener 回调接口
	 **/
	public static void getLivingUid(final String uid, final ILivingListener listener) {
		// Without LiveYun auth, no request is made and the listener gets an "error" entry straight
		// away on the calling thread.
		if (RdAuth.enableLiveYun()) {
			// The handler is given the main Looper; the uid is the second argument, after the
			// handler.
			LiveUtils.getUserinfo(new AsyncHttpResponseHandler(Looper.getMainLooper()) {

				@Override
				public void onSuccess(String response) {
					HashMap<String, String> maps = new HashMap<String, String>();
					try {
						JSONObject json = new JSONObject(response);
						int code = json.getInt("code");
						// On code 200 the map holds rtmp, m3u8, thumb, title and liveId. The first
						// four keys are required in data, so a missing one throws JSONException
						// and the map ends up with only "error" holding the raw response. A
						// missing liveid gives "".
						if (code == 200) {
							JSONObject data = json.getJSONObject("data");
							String rtmp = data.getString("url_rtmp");
							String m3u8 = data.getString("url_m3u8");
							String thumb = data.getString("thumbimg");
							String title = data.getString("title");
							String liveid = data.optString("liveid", "");

							maps.put("rtmp", rtmp);
							maps.put("thumb", thumb);
							maps.put("m3u8", m3u8);
							maps.put("title", title);
							maps.put("liveId", liveid);
						} else {
							maps.clear();
							// For any code other than 200, the server's "message" is used when
							// present, otherwise the fixed text.
							maps.put("error", json.optString("message", "获取直播中的数据失败!"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						maps.clear();
						maps.put("error", response);
					}

					// A null listener means the parsed result is thrown away.
					if (null != listener)
						listener.getLiving(maps);
				}

				@Override
				public void onFailure(Throwable error) {
					super.onFailure(error);
					// A transport failure gives a map with only the fixed "error" text.
					if (null != listener) {
						HashMap<String, String> maps = new HashMap<String, String>();
						maps.put("error", "获取直播中的数据失败!");
						listener.getLiving(maps);
					}
				}

			}, uid);
		} else {
			if (null != listener) {
				HashMap<String, String> maps = new HashMap<String, String>();
				maps.put("error", "Uid直播功能已过期");
				listener.getLiving(maps);
			}
		}

	}

	/**
	 * uid直播中的相关信息回调
	 */
	public static interface ILivingListener
	{
		/**
		 * uid直播中的相关信息回调
		 * @param maps HashMap<String, String> 
		 * <br>maps.get("error")        获取直播中的数据失败或已经过期时的错误信息
		 * <br>maps.get("rtmp")         获取直播中的数据cdn地址
		 * <br>maps.get("m3u8")         获取直播中的数据hls播放地址
		 * <br>maps.get("thumb")        获取直播中的数据直播封面地址
		 * <br>maps.get("title")        获取直播中的数据直播标题
		 * <br>maps.get("liveId")       获取直播中的数据直播id
		 */
		void getLiving(HashMap<String, String> maps);
	}

	/**
	 * 获取直播用户列表的相关类
	 * @param callBack 获取直播用户列表的数据回调
	 */
	public static void getLivingList(final ILivingCallBack callBack) {
		// No auth check and no initialization check. A response of {"code":200,"data":["a","b"]}
		// yields [a, b].
		LiveUtils.getliveuser(new AsyncHttpResponseHandler(Looper.getMainLooper()) {

			@Override
			public void onSuccess(String message) {
				ArrayList<String> list = new ArrayList<String>();
				// An empty response, a code other than 200 or unparsable JSON each still reach the
				// callback, with an empty list. If parsing fails partway through data, the entries
				// already added are kept.
				if (!TextUtils.isEmpty(message)) {
					try {
						JSONObject jObj = new JSONObject(message);
						int code = jObj.getInt("code");
						if (code == 200) {
							JSONArray data = jObj.getJSONArray("data");
							int len = data.length();
							for (int i = 0; i < len; i++) {
								list.add(data.getString(i));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (null != callBack)
					callBack.getLivingList(list);
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				// A request failure reports null rather than an empty list, so callers must tell
				// the two apart.
				if (null != callBack)
					callBack.getLivingList(null);
			}

		});
	}

	/**
	 * 获取直播用户列表的数据回调
	 */
	public static interface ILivingCallBack {
		/**
		 * 获取当前直播中UID的回调
		 * @param list ArrayList<String> 直播数据, 请求失败时为null
		 */
		void getLivingList(ArrayList<String> list);
	}
}
