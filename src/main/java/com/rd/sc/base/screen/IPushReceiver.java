/*
 * Declares an empty abstract BroadcastReceiver subtype with no members of its own.
 */
package com.rd.sc.base.screen;

import android.content.BroadcastReceiver;

public abstract class IPushReceiver extends BroadcastReceiver {
}
