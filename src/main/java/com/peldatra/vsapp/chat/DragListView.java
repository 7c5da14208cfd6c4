/*
 * Subclasses ListView without changing its behaviour. The three constructors cover creation in
 * code, inflation from a layout, and inflation with a default style.
 */
package com.peldatra.vsapp.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The chat message list (R.layout.chat's chat_list); a plain ListView. */
public class DragListView extends ListView {

	public DragListView(Context context) {
		super(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
