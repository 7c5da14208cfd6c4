/*
 * Mutable holder for one notification-style message with sender and recipient names, ids and
 * types, an icon, title and text. Fields are public, so the accessors for icon, title, text and
 * timestamp are optional conveniences rather than the only way in.
 */
package com.peldatra.vsapp.common;

import android.graphics.drawable.Drawable;

public class YvdaInformMessage {
    public long pk_id;
    public long id;
    public String from;
    public String to;
    public long from_id;
    public long to_id;
    public long timestamp;
    public String type;
    public String from_type;
    public String to_type;
    public Drawable icon;
    public String title;
    public String text;


    /**
     * These assignments repeat Java's default values, so a new instance is all null and zero,
     * including pk_id.
     */
    public YvdaInformMessage() {
        icon = null;
        title = null;
        text = null;
        from = null;
        to = null;
        id = 0;
        timestamp = 0;
        type = null;
        from_id = 0;
        from_type = null;
        to_id = 0;
        to_type = null;
        pk_id = 0;
    }

    /**
     * The long values follow all the strings in the order timestamp, id, from_id, to_id, so
     * swapping two of them compiles without error.
     */
    public YvdaInformMessage(Drawable _icon, String _title, String _text, String _from, String _to, String _type,
                             String _from_type, String _to_type, long _timestamp, long _id, long _from_id, long _to_id) {
        icon = _icon;
        title = _title;
        text = _text;
        from = _from;
        to = _to;
        timestamp = _timestamp;
        id = _id;
        type = _type;
        from_type = _from_type;
        to_type = _to_type;
        from_id = _from_id;
        to_id = _to_id;
        // pk_id is copied from id here, whereas YvdaMessage's full constructor leaves pk_id at 0.
        pk_id = _id;
    }

    public Drawable getDrawable() {
        return this.icon;
    }

    public void setDrawable(Drawable m) {
        this.icon = m;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
