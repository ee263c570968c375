/*
 * Plays a video or live stream on a TextureView through an IjkMediaPlayer and exposes it as a
 * MediaController.MediaPlayerControl. A player is created by openVideo only once both a URI is set
 * and the surface texture is available, so either setVideoURI or onSurfaceTextureAvailable may
 * come first. Player callbacks update the shared playState and targetState and forward to
 * listeners registered by the caller. When a streamId is set, completion or a KEEP_IN_TEST error
 * starts a status request whose result restarts, pauses or ends playback, and the Handler repeats
 * that poll every 6 s until 6 minutes pass.
 */
package com.rd.live.ijk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.rd.auth.AsyncHttpResponseHandler;
import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.pragma.DebugLog;

/**
 * Every method and callback here reads and writes the same player and state fields without
 * locking, so they are meant to run on one thread, the one whose looper the Handler binds to.
 */
@SuppressLint("ClickableViewAccessibility")
class LiveVideoView extends TextureView implements MediaController.MediaPlayerControl {
	private static final String TAG = LiveVideoView.class.getName();
	private Uri videoUri;

	// play states: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed
	private int lastState = 0;
	/**
	 * Actual player state, using the codes listed above; only 2, 3, 4 and 5 count as a playback
	 * state in isInPlaybackState.
	 */
	private int playState = 0;
	/**
	 * State the caller asked for; resetPlayer(false) keeps it so a start() made before the player
	 * exists is not lost.
	 */
	private int targetState = 0;

	private IMediaPlayer mediaPlayer = null;

	private View loadingView;
	private IMediaPlayer.OnCompletionListener completionListener;
	private IMediaPlayer.OnPreparedListener preparedListener;
	private IMediaPlayer.OnErrorListener errorListener;
	private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;

	private boolean canPauseFlag = true;
	private boolean canSeekBackwardFlag = true;
	private boolean canSeekForwardFlag = true;

	/**
	 * Position in ms saved when the surface goes away and read back by openVideo;
	 * getCurrentPosition also returns it while no player is usable, and -1 means never set.
	 */
	private long resumePosition = -1;
	/**
	 * Cached duration; -1 means unknown, and getDuration only reads the player while it is in a
	 * playback state.
	 */
	private long streamDuration;

	private Context context;
	private SizeChangedListener sizeChangedListener;

	interface SizeChangedListener {
		void onSizeChanged(int width, int height);
	}

	void setSizeChangedListener(SizeChangedListener listener) {
		this.sizeChangedListener = listener;
	}

	public LiveVideoView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		setSurfaceTextureListener(surfaceTextureListener);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		playState = 0;
		targetState = 0;
		if (context instanceof Activity) {
			((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	private SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// When the surface is destroyed, the position is saved only for seekable (non-RTMP)
			// sources, and the player is torn down. Returning true leaves release of the
			// SurfaceTexture to the framework. openVideo later seeks back to resumePosition when
			// it is above 0.
			if (isSeekable()) {
				resumePosition = mediaPlayer.getCurrentPosition();
			} else {
				resumePosition = 0;
			}
			lastState = playState;
			resetPlayer(false);
			surfaceReady = false;
			return true;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			surfaceReady = true;
			surfaceTexture = surface;
			openVideo();
		}
	};
	private SurfaceTexture surfaceTexture;

	private String streamId;

	/**
	 * Removing pending retries stops an earlier status poll from reopening the old stream after a
	 * new one is set.
	 */
	void setVideoPath(String rtmpUrl, String streamId) {
		this.setVideoURI(Uri.parse(rtmpUrl));
		this.streamId = streamId;
		handler.removeCallbacks(retryRunnable);
	}

	void setVideoPath(String rtmpUrl) {
		this.setVideoURI(Uri.parse(rtmpUrl));
		this.streamId = "";
	}

	/**
	 * Playback is opened only when RdAuth reports one of the two live permissions; otherwise the
	 * URI is not stored and only an error is logged.
	 */
	void setVideoURI(Uri uri) {
		if (RdAuth.enableLiveYun() || RdAuth.enableLiveBase()) {
			videoUri = uri;
			seekWhenPrepared = 0;
			openVideo();
			requestLayout();
			invalidate();
		} else {
			Log.e("setVideoPath", "请申请直播权限");
		}
	}

	/**
	 * Unlike resetPlayer this stops the player first and always clears the target state, but only
	 * when a player exists.
	 */
	void release() {
		handler.removeCallbacks(retryRunnable);

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			playState = 0;
			targetState = 0;
		}
	}

	private int timeout = 3000;

	/**
	 * Clamps to 3000..30000 ms, e.g. 45000 becomes 30000; the value only reaches a player created
	 * by a later openVideo.
	 */
	void setTimeout(int timeout) {
		this.timeout = Math.min(30000, Math.max(3000, timeout));
	}

	private boolean surfaceReady = false;

	private boolean supportsMediaCodec() {
		if (Build.VERSION.SDK_INT >= 16) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces any existing player with a new one and starts async preparation; returns early
	 * without touching state when the URI or surface is missing, so both setVideoURI and
	 * onSurfaceTextureAvailable call it.
	 */
	private void openVideo() {
		if (videoUri == null) {
			// not ready for playback just yet, will try again later
			return;
		}
		if (!surfaceReady)
			return;
		// Tell the music playback service to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		context.sendBroadcast(i);

		// we shouldn't clear the target state, because somebody might have
		// called start() previously
		resetPlayer(false);

		try {
			streamDuration = -1;
			mBufferPercentage = 0;

			// Options must be set before setDataSource and prepareAsync for the native player to
			// use them.
			IjkMediaPlayer player = null;
			if (videoUri != null) {
				player = new IjkMediaPlayer();
				IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", supportsMediaCodec() ? 1 : 0);
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);

				player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);

				player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
				// rw_timeout is a format option in microseconds, from setTimeout's milliseconds, which
				// are clamped to 3000..30000. For example, setTimeout(500) yields 3000000.
				player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rw_timeout", timeout * 1000L);
			}
			mediaPlayer = player;

			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
			mediaPlayer.setOnInfoListener(internalInfoListener);
			mediaPlayer.setOnSeekCompleteListener(internalSeekListener);

			if (videoUri != null)
				mediaPlayer.setDataSource(videoUri.toString());

			// Wraps the texture saved by onSurfaceTextureAvailable; surfaceReady guarantees it is
			// set here.
			Surface surface = new Surface(surfaceTexture);
			mediaPlayer.setSurface(surface);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE)
					loadingView.setVisibility(View.VISIBLE);
			}
			// Preparing; isInPlaybackState stays false until onPrepared sets 2.
			playState = 1;
			// The saved position goes through seekTo, which stores it in seekWhenPrepared because
			// the player is still preparing, so onPrepared performs the actual seek.
			if (resumePosition > 0) {
				seekTo((int) resumePosition);
				resumePosition = 0;
			}
		} catch (IOException ex) {
			DebugLog.e(TAG, "Unable to open content: " + videoUri, ex);
			playState = -1;
			targetState = -1;
			// Routes open failures through the same error path as player errors, so stream retry
			// or the caller's error listener still runs.
			internalErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalArgumentException ex) {
			DebugLog.e(TAG, "Unable to open content: " + videoUri, ex);
			playState = -1;
			targetState = -1;
			internalErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	public void setLoadingView(View view) {
		if (loadingView != null)
			loadingView.setVisibility(GONE);
		this.loadingView = view;
	}

	private IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
			Log.d(TAG, "onVideoSizeChanged: (%dx%d)" + width + "*" + height);

		}
	};

	private IMediaPlayer.OnPreparedListener internalPreparedListener = new IMediaPlayer.OnPreparedListener() {
		// Marks the player prepared and wanted playing, applies any pending seek, and reports the
		// size; start() is only called here when the reported width or height is 0.
		public void onPrepared(IMediaPlayer mp) {
			playState = 2;
			targetState = 3;
			int seekToPosition = (int) seekWhenPrepared; // seekWhenPrepared may be
															// changed after seekTo()
			if (seekToPosition > 0) {
				seekTo(seekToPosition);
			}
			// Clears the state saved at surface destruction once a new player is ready.
			lastState = 0;

			int videoWidth = mp.getVideoWidth();
			int videoHeight = mp.getVideoHeight();
			if (videoWidth != 0 && videoHeight != 0) {
				if (sizeChangedListener != null) {
					sizeChangedListener.onSizeChanged(videoWidth, videoHeight);
				}
			} else {
				if (targetState == 3) {
					start();
				}
			}
			if (preparedListener != null) {
				preparedListener.onPrepared(mediaPlayer);
			}
		}
	};
	private long lastRetryTime = 0;
	private IMediaPlayer.OnCompletionListener internalCompletionListener = new IMediaPlayer.OnCompletionListener() {
		// A stream with a streamId is not reported as finished yet: the server is asked for its
		// status first, and only a plain URI calls the completion listener directly.
		public void onCompletion(IMediaPlayer mp) {
			DebugLog.d(TAG, "onCompletion");
			Log.e("---onCompletion", streamId + "");
			playState = 5;
			targetState = 5;

			if (!TextUtils.isEmpty(streamId)) {
				// Starting point for the 6-minute limit checked in the Handler.
				lastRetryTime = System.currentTimeMillis();
				handler.removeCallbacks(retryRunnable);
				handler.removeMessages(HANDLE_COMPLETE);
				requestStatus(0, 0);
			} else if (completionListener != null) {
				completionListener.onCompletion(mediaPlayer);
			}
		}
	};

	private IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {
		// Always returns true, so the player treats every error as handled; the caller's listener
		// runs for any error that does not start a status request, and its return value has no
		// effect.
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			playState = -1;
			targetState = -1;
			if (!TextUtils.isEmpty(streamId) && what == KEEP_IN_TEST) {
				lastRetryTime = System.currentTimeMillis();
				handler.removeCallbacks(retryRunnable);
				handler.removeMessages(HANDLE_COMPLETE);
				requestStatus(what, extra);
			} else if (errorListener == null || !errorListener.onError(mediaPlayer, what, extra)) {
			}
			return true;
		}
	};

	/**
	 * Receives the live status of streamId, delivered on the main looper; setError is called
	 * before each request so an unparsed or failed reply leaves status -1.
	 */
	private class StatusHandler extends AsyncHttpResponseHandler {
		public StatusHandler(Looper looper) {
			super(looper);
		}

		private int status = -1;

		private String rtmpUrl;

		private int errorWhat = 0;
		private int errorExtra = 0;

		public void setError(int what, int extra) {
			status = -1;// reset
			errorWhat = what;
			errorExtra = extra;
		}

		@Override
		public void onStart() {
			super.onStart();
			// Playback is paused while the status request is in flight.
			pause();
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);

			try {
				JSONObject jsonObject = new JSONObject(content);
				int code = jsonObject.getInt("code");
				// Any code other than 200 leaves status at -1, which onFinish treats like an
				// unknown status and schedules another poll.
				if (code == 200) {
					JSONObject data = jsonObject.getJSONObject("data");
					status = data.optInt("status", 0);
					// 直播状态：2正在直播3暂停直播4停止直播
					if (status == 2) {
						rtmpUrl = data.getString("url_rtmp");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.e("onFinish", "onFinish... status." + status);
			// Live again: the old player is released and the URL from the reply is opened;
			// setVideoPath also drops pending retries, and start() marks playing as the target.
			if (status == 2) {
				release();
				setVideoPath(rtmpUrl, streamId);
				start();
			} else if (status == 3) {
				release();
				if (infoListener != null) {
					// Reports the paused-stream case to the info listener with 103 as both codes,
					// then keeps polling through HANDLE_COMPLETE.
					infoListener.onInfo(mediaPlayer, 103, 103);
				}
				handler.removeMessages(HANDLE_COMPLETE);
				handler.sendEmptyMessage(HANDLE_COMPLETE);
			} else if (status == 4) {
				// Stopped stream: retries end, but only when a completion listener exists; without
				// one nothing more is scheduled.
				if (completionListener != null) {
					handler.removeCallbacks(retryRunnable);
					handler.removeMessages(HANDLE_COMPLETE);
					completionListener.onCompletion(mediaPlayer);
				}
			} else {
				handler.removeCallbacks(retryRunnable);
				handler.sendEmptyMessage(HANDLE_COMPLETE);
			}
		}
	}

	/**
	 * The StatusHandler is created once and reused, so a new request overwrites the status of the
	 * previous one.
	 */
	private void requestStatus(int what, int extra) {
		if (statusHandler == null) {
			statusHandler = new StatusHandler(Looper.getMainLooper());
		}
		statusHandler.setError(what, extra);
		LiveUtils.getinfo(statusHandler, streamId);
	}

	private StatusHandler statusHandler;

	/**
	 * Unlike release, does not call stop before reset, and playState is left unchanged when there
	 * is no player.
	 */
	private void resetPlayer(boolean clearTarget) {
		handler.removeCallbacks(retryRunnable);
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			playState = 0;
			if (clearTarget) {
				targetState = 0;
			}
		}
	}

	/**
	 * Calls the player only in a playback state, but always records the target so onPrepared can
	 * act on it later.
	 */
	public void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			playState = 3;
		}
		handler.removeCallbacks(retryRunnable);
		targetState = 3;
	}

	public void pause() {
		handler.removeCallbacks(retryRunnable);
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playState = 4;
			}
		}
		targetState = 4;
	}

	/**
	 * The first positive duration is cached until openVideo resets it; outside a playback state -1
	 * is returned.
	 */
	public int getDuration() {
		if (isInPlaybackState()) {
			if (streamDuration > 0) {
				return (int) streamDuration;
			}
			streamDuration = mediaPlayer.getDuration();
			return (int) streamDuration;
		}
		streamDuration = -1;
		return (int) streamDuration;
	}

	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return (int) mediaPlayer.getCurrentPosition();
		}
		return (int) resumePosition;
	}

	/**
	 * 是否可以seek
	 * 
	 * @return true: 可以seek操作，false: 直播模式不能seek
	 */
	private boolean isSeekable() {
		if (mediaPlayer != null && videoUri != null && !videoUri.toString().startsWith("rt")) {
			return true;
		}
		return false;
	}

	/**
	 * Seeking is ignored for URIs starting with "rt" and when no player exists; before preparation
	 * the target is stored, e.g. seekTo(5000) while preparing leads onPrepared to seek to 5000.
	 */
	public void seekTo(int msec) {
		if (isSeekable()) {
			if (isInPlaybackState()) {
				mediaPlayer.seekTo(msec);
				seekWhenPrepared = 0;
			} else {
				seekWhenPrepared = msec;
			}
		} else {
			seekWhenPrepared = 0;
		}
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		if (mediaPlayer != null) {
			return mBufferPercentage;
		}
		return 0;
	}

	/**
	 * Excludes error, idle and preparing, so calls on the player are only made after onPrepared.
	 */
	protected boolean isInPlaybackState() {
		return (mediaPlayer != null && playState != -1 && playState != 0 && playState != 1);
	}

	public boolean canPause() {
		return canPauseFlag;
	}

	/**
	 * Recomputed on each call, so it follows the current URI and player rather than the initial
	 * true.
	 */
	public boolean canSeekBackward() {
		canSeekBackwardFlag = isSeekable();
		return canSeekBackwardFlag;
	}

	public boolean canSeekForward() {
		canSeekForwardFlag = isSeekable();
		return canSeekForwardFlag;
	}

	public int getAudioSessionId() {
		return 0;
	}

	private static final int HANDLE_COMPLETE = 103;
	private static final int KEEP_IN_TEST = -10000;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_COMPLETE:
				handler.removeCallbacks(retryRunnable);
				// 超过六分钟未能恢复直播流，认为流已停止
				if (System.currentTimeMillis() - lastRetryTime > 6000 * 60) {
					if (completionListener != null) {
						completionListener.onCompletion(mediaPlayer);
					}
				} else {
					handler.postDelayed(retryRunnable, 6000);
				}
				break;
			}
		}
	};

	private Runnable retryRunnable = new Runnable() {
		public void run() {
			// Each retry goes back through StatusHandler, whose onFinish either reopens the stream
			// or posts HANDLE_COMPLETE again.
			requestStatus(0, 0);
		}
	};

	private IMediaPlayer.OnBufferingUpdateListener internalBufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
			// Cached for getBufferPercentage, which returns 0 when no player exists; openVideo
			// resets it to 0.
			mBufferPercentage = percent;
			if (bufferingListener != null) {
				bufferingListener.onBufferingUpdate(mp, percent);
			}
		}
	};

	private int mBufferPercentage;
	private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			Log.e("oninfolistener...", what + "...." + extra);
			// The loading view shown by openVideo is hidden when the first frame renders or
			// buffering ends.
			if (loadingView != null) {
				if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					if (loadingView.getVisibility() == View.VISIBLE) {
						loadingView.setVisibility(View.GONE);
					}
				} else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
					if (loadingView.getVisibility() == View.VISIBLE) {
						loadingView.setVisibility(View.GONE);
					}
				}
			}
			if (infoListener != null) {
				infoListener.onInfo(mp, what, extra);
			}
			return true;
		}
	};

	private IMediaPlayer.OnInfoListener infoListener;

	private IMediaPlayer.OnSeekCompleteListener internalSeekListener = new IMediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(IMediaPlayer mp) {
			DebugLog.d(TAG, "onSeekComplete");
			if (seekCompleteListener != null)
				seekCompleteListener.onSeekComplete(mp);
		}
	};

	private IMediaPlayer.OnBufferingUpdateListener bufferingListener;

	/**
	 * Position in ms to seek to once onPrepared runs; 0 means none, and setVideoURI clears it.
	 */
	private long seekWhenPrepared;

	void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
	}

	void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}
}
