/*
 * A serializable settings object for one recording, made up only of a single CaptureInfo to which
 * every getter and setter forwards, with no checks of its own. The constructor loads defaults, and
 * the SharedPreferences methods save or load that same CaptureInfo. RecSdkManager.startRec puts
 * the whole object into an Intent as a Serializable extra, and package code reads the underlying
 * CaptureInfo through getCaptureInfo.
 */
package com.rd.recsdk;

import android.content.Context;

import com.rd.sc.base.model.CaptureInfo;

import java.io.Serializable;

public class RecSdkConfig implements Serializable
{

	/**
	 * Fixed so that a serialized config stays readable after changes to this class.
	 */
	private static final long	serialVersionUID		= 8855621776198767376L;

	/** 视频清晰度: 流畅*/
	public static final int		VIDEO_DEFINITION_LOW	= 0;
	/** 视频清晰度: 标清*/
	public static final int		VIDEO_DEFINITION_NORMAL	= 1;
	/** 视频清晰度: 高清*/
	public static final int		VIDEO_DEFINITION_HIGH	= 2;

	/** 编码方式：软编*/
	public static final int		ENCODER_SOFT			= 0;
	/** 编码方式：硬编*/
	public static final int		ENCODER_HARD			= 1;

	/** 录制方式：系统录制方法*/
	public static final int		CAPTURE_SYSTEM			= 0;
	/** 录制方式：虚拟屏幕录制方法*/
	public static final int		CAPTURE_VIRTUAL			= 1;
	/**录制方式：硬解高隐录制方法 */
	public static final int		CAPTURE_LL_HIGH			= 2;
	
	/**
	 * Holds every setting; as a non-transient field it is part of this object's serialized form.
	 */
	private CaptureInfo			m_ciInternal			= new CaptureInfo();

	public RecSdkConfig()
	{
		// A new config therefore holds the defaults before any setter runs.
		setDefaultConfig();
	}

	/** 设置默认值*/
	public void setDefaultConfig()
	{
		m_ciInternal.resetDefaults(null);
	}

	/** 保存设置到系统配置中*/
	public void saveToSharedPreferences(Context context)
	{
		m_ciInternal.savePrefs(context);
	}

	/** 从系统配置中加载设置*/
	public void loadFromSharedPreferences(Context context)
	{
		m_ciInternal.loadPrefs(context);
	}

	/**
	 * 获取录制视频的清晰度
	 * @return 视频的清晰度: 0:流畅, 1:标清, 2:高清*/
	public int getRecVideoDefinition()
	{
		return m_ciInternal.getVdl();
	}

	/**
	 * 设置录制的视频清晰度
	 * @param videoDefinition : 视频的清晰度: 0:流畅, 1:标清, 2:高清
	 * */
	public void setRecVideoDefinition(int videoDefinition)
	{
		// The value goes through unchecked; the range 0 to 2 is shown only by the
		// VIDEO_DEFINITION_ constants.
		m_ciInternal.setVdl(videoDefinition);
	}

	public int getRecEncodeMode()
	{
		return m_ciInternal.getEncMode();
	}

	public void setRecEncodeMode(int encMode)
	{
		// Takes the ENCODER_ constants; the value goes through unchecked.
		m_ciInternal.setEncMode(encMode);
	}

	public int getCapMode()
	{
		return m_ciInternal.getCapMode();
	}

	public void setCapMode(int nCapMode)
	{
		// Takes the CAPTURE_ constants; the value goes through unchecked.
		m_ciInternal.setCapMode(nCapMode);
	}

	/**
	 * 是否录制声音
	 * 
	 * @return true:录制，false:不录制
	 * */
	public boolean isRecAudio()
	{
		return m_ciInternal.getRecAudio();
	}

	/**
	 * 设置是否录制声音
	 * 
	 * @param recAudio
	 *            : true:录制，false:不录制
	 * */
	public void setRecAudio(boolean recAudio)
	{
		m_ciInternal.setRecAudio(recAudio);
	}

	/**
	 * 是否交换RGB、BGR颜色
	 * 
	 * @return true:交换颜色，false:不交换颜色
	 * */
	public boolean isSwapColor()
	{
		return m_ciInternal.isSwapColor();
	}

	/**
	 * 设置是否交换RGB、BGR颜色
	 * 
	 * @param isSwapColor
	 *            : true:交换颜色，false:不交换颜色
	 * */
	public void setSwapColor(boolean isSwapColor)
	{
		m_ciInternal.setSwapColor(isSwapColor);
	}

	public String getSavePath()
	{
		return m_ciInternal.getSavePath();
	}

	public void setSavePath(String savePath)
	{
		m_ciInternal.setSavePath(savePath);
	}

	/**
	 * Package-private, and it returns the live instance, so changes made through it change this
	 * config.
	 */
	CaptureInfo getCaptureInfo()
	{
		return m_ciInternal;
	}
}
