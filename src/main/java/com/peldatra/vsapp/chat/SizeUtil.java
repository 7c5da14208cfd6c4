/*
 * Reports sizes in pixels. Width and height come from display metrics and so cover the whole
 * screen, whatever the window layout. The status and title bar heights come from the live window,
 * and getTitleBarHeight subtracts getStatusHeight from the content view's position.
 */
package com.peldatra.vsapp.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Window;

/** Screen and window sizes in pixels. */
public class SizeUtil {

	public static int getWindowWSize(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getWindowHSize(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame starts below the status bar, so its top equals the status bar's
		// height.
		return frame.top;
	}

	/** The content area's top in window coordinates, less the status bar. */
	public static int getTitleBarHeight(Activity activity) {
		int[] location = new int[2];
		activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getLocationInWindow(location);
		// For example, if the content top is at y=120 and the status bar is 48 high, this returns
		// 72.
		return location[1] - getStatusHeight(activity);
	}
}
