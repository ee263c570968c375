/*
 * Abstract base for capture services, annotated to target Android 5.0 (API 21).
 */
package com.rd.sc.base.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class CaptureService extends Service {

}
