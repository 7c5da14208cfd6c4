/*
 * Mutable holder for one message with sender and recipient names, ids and types, a type and
 * subtype, an icon, title and text. It mirrors YvdaInformMessage, except that the single type
 * field is split into message_type and message_subtype.
 */
package com.peldatra.vsapp.common;

import android.graphics.drawable.Drawable;

public class YvdaMessage {
    public long pk_id;
    public long id;
    public String from;
    public String to;
    public long from_id;
    public long to_id;
    public long timestamp;
    public String message_type;
    public String message_subtype;
    public String from_type;
    public String to_type;
    public Drawable icon;
    public String title;
    public String text;


    public YvdaMessage() {
        icon = null;
        title = null;
        text = null;
        from = null;
        to = null;
        id = 0;
        timestamp = 0;
        message_type = null;
        message_subtype = null;
        from_id = 0;
        from_type = null;
        to_id = 0;
        to_type = null;
        pk_id = 0;
    }

    /**
     * The long values come last in the order timestamp, id, from_id, to_id. Positional callers
     * must keep that order because the compiler cannot catch a swap.
     */
    public YvdaMessage(Drawable _icon, String _title, String _text, String _from, String _to, String _message_type, String _message_subtype, String _from_type, String _to_type, long _timestamp, long _id, long _from_id, long _to_id) {
        icon = _icon;
        title = _title;
        text = _text;
        from = _from;
        to = _to;
        timestamp = _timestamp;
        id = _id;
        message_type = _message_type;
        message_subtype = _message_subtype;
        from_type = _from_type;
        to_type = _to_type;
        from_id = _from_id;
        to_id = _to_id;
        // pk_id is not derived from id, so after this constructor it is 0 until a caller assigns
        // it.
        pk_id = 0;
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
