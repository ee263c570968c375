/*
 * Wraps a LiveVideoView in a black LinearLayout, passes playback calls and listeners straight to
 * it, and positions it by hand instead of through normal child layout. When the video view reports
 * its size, the dimensions are stored and layoutVideo either crops the video to fill the view or
 * fits it whole and centered, then reports the lower-right corner, moved 45dp inwards, to an
 * optional listener. onLayout and enableFullScreen rerun that placement once a nonzero size is
 * known. Orientation changes only switch the fullScreen flag, which takes effect the next time
 * layoutVideo runs.
 */
package com.rd.live.ijk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class RdLivePlayer extends LinearLayout
{

	private LiveVideoView liveVideoView;
	private float videoWidth;
	private float videoHeight;

	public RdLivePlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		initDensity(context);
		liveVideoView = new LiveVideoView(context);
		liveVideoView.setSizeChangedListener(new LiveVideoView.SizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h) {
				videoWidth = w;
				videoHeight = h;
				// Square or landscape video counts as wide; onConfigurationChanged reads this to
				// pick the mode for portrait.
				videoWide = videoWidth >= videoHeight;
				layoutVideo(videoWidth, videoHeight);
			}
		});
		addView(liveVideoView);
	}

	private void layoutVideo(float videoWidth, float videoHeight) {
		// Records the orientation of the last placement, so onConfigurationChanged changes
		// fullScreen only when the orientation really differs from it.
		orientation = getResources().getConfiguration().orientation;
		currentOrientation = orientation;
		int right = getWidth(), bottom = getHeight();
		float dw = right, dh = bottom;
		if (fullScreen) {
			// Fill the view and crop the side that overflows
			if ((float) (videoWidth / (videoHeight + 0.0)) >= (float) (right / (bottom + 0.0))) {
				int h = (int) dh;
				int w = (int) (videoWidth * (dh / videoHeight));
				int l = (int) (-(w - dw) / 2.0F);
				int r = l + w;
				liveVideoView.layout(l, 0, r, h);
				notifyScreenLocation(r, h);
			} else {
				int w = (int) dw;
				int h = (int) (videoHeight * (dw / videoWidth));
				int t = (int) (-(h - dh) / 2.0F);
				int b = t + h;
				liveVideoView.layout(0, t, w, b);
				notifyScreenLocation(w, b);
			}
		} else {
			// Fit the whole video into the view, centered
			double scale = Math.min(dh / videoHeight, dw / videoWidth);
			int w = (int) (videoWidth * scale);
			int h = (int) (videoHeight * scale);
			int l = (int) ((dw - w) / 2.0F);
			int t = (int) ((dh - h) / 2.0F);
			int r = l + w;
			int b = t + h;
			liveVideoView.layout(l, t, r, b);
			notifyScreenLocation(r, b);
		}
	}

	private int dip2px(float dip) {
		return Math.round(density * dip);
	}

	private float density = 1.0F;

	private void initDensity(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}

	// Reports the bottom-right corner of the video, moved 45dp inwards
	private void notifyScreenLocation(int x, int y) {
		if (screenLocationListener != null) {
			// 45dp is rounded to pixels with the display density, e.g. 135px at density 3, and
			// subtracted from both coordinates.
			int offset = dip2px(45.0F);
			screenLocationListener.onLocationChanged(x - offset, y - offset);
		}
	}

	public void seekTo(int msec) {
		liveVideoView.seekTo(msec);
	}

	public void setVideoPath(String path) {
		liveVideoView.setVideoPath(path);
	}

	public void setVideoPath(String path, String path2) {
		liveVideoView.setVideoPath(path, path2);
	}

	public int getCurrentPosition() {
		return liveVideoView.getCurrentPosition();
	}

	public boolean isPlaying() {
		return liveVideoView.isPlaying();
	}

	public boolean canSeek() {
		// Seeking is reported as possible if either direction is allowed.
		if (!liveVideoView.canSeekBackward() && !liveVideoView.canSeekForward()) {
			return false;
		}
		return true;
	}

	public void pause() {
		liveVideoView.pause();
	}

	public void start() {
		liveVideoView.start();
	}

	public void stopPlayback() {
		// Stopping releases the underlying player rather than just pausing it.
		liveVideoView.release();
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		liveVideoView.setOnPreparedListener(listener);
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		liveVideoView.setOnCompletionListener(listener);
	}

	public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
		liveVideoView.setOnBufferingUpdateListener(listener);
	}

	public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
		liveVideoView.setOnSeekCompleteListener(listener);
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		liveVideoView.setOnErrorListener(listener);
	}

	public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		liveVideoView.setOnInfoListener(listener);
	}

	public void setMediaBufferingIndicator(View view) {
		liveVideoView.setLoadingView(view);
	}

	public void setTimeOut(int timeOut) {
		if (liveVideoView != null) {
			liveVideoView.setTimeout(timeOut);
		}
	}

	public TextureView getTextureView() {
		return liveVideoView;
	}

	private boolean fullScreen = true;
	private int orientation;

	public void enableFullScreen(boolean enable) {
		if (fullScreen != enable) {
			fullScreen = enable;
			// Before the first size report there is nothing to place; onSizeChanged does the first
			// layout itself.
			if (videoWidth != 0.0F && videoHeight != 0.0F && liveVideoView != null) {
				layoutVideo(videoWidth, videoHeight);
			}
		}
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	private int currentOrientation = 0;

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		currentOrientation = newConfig.orientation;
		if (newConfig.orientation != orientation) {
			// Landscape always switches to fit mode; portrait fills and crops only for tall video.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				fullScreen = false;
			} else {
				fullScreen = !videoWide;
			}
		}
	}

	private boolean videoWide = false;
	private ScreenLocationListener screenLocationListener;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Zero sizes would make the aspect ratios in layoutVideo divide by zero, so placement
		// waits for a real video size.
		if (videoWidth != 0.0F && videoHeight != 0.0F) {
			layoutVideo(videoWidth, videoHeight);
		}
	}

	public void setScreenLocation(ScreenLocationListener listener) {
		screenLocationListener = listener;
	}

	public interface ScreenLocationListener {
		void onLocationChanged(int x, int y);
	}
}
