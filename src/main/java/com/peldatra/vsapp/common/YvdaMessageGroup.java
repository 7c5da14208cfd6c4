/*
 * Mutable holder for one message group with its name, description, icon, unread count and latest
 * timestamp. The ids are int here, while the message classes use long.
 */
package com.peldatra.vsapp.common;

import android.graphics.drawable.Drawable;

public class YvdaMessageGroup {
    public int pk_id;
    public int id;
    public String name;
    public String desc;
    public int unread_count;
    public long timestamp;

    public Drawable drawable;

    /**
     * pk_id is never assigned by either constructor, so it stays at Java's default of 0 until a
     * caller sets it.
     */
    public YvdaMessageGroup() {
        id = 0;
        name = null;
        desc = null;
        unread_count = 0;
        timestamp = 0;
        drawable = null;
    }

    public YvdaMessageGroup(int _id, String _name, String _desc, Drawable _drawable, long _timestamp, int _unread_count) {
        id = _id;
        name = _name;
        desc = _desc;
        unread_count = _unread_count;
        timestamp = _timestamp;
        drawable = _drawable;
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    public void setDrawable(Drawable m) {
        this.drawable = m;
    }
}
