/*
 * Plain carrier for one message and its sender, recipient, category and link fields, all public
 * and mutable. The single constructor fills every field and has no default constructor.
 */
package com.peldatra.vsapp.common;

public class VsdMessage {
    public String message_category;
    public String message_category_name;
    public String title;
    public String content;
    public String media_type;
    public String image_url;
    public String target_url;
    public String from_type;
    public String from_name;
    public long from_id;
    public long to_id;
    public long timestamp;
    public boolean secured;

    /**
     * The parameter order differs from the field order (timestamp before from_id, to_id before
     * from_name), so callers passing positional arguments must follow this signature rather than
     * the field list.
     */
    public VsdMessage(String _title, String _content, String _media_type, String _message_category, String _message_category_name, long _timestamp, long _from_id, String _from_type, long _to_id, String _from_name, String _image_url, String _target_url, boolean _secured)
    {
        title			            = _title;
        content				        = _content;
        media_type                  = _media_type;
        message_category            = _message_category;
        message_category_name		= _message_category_name;
        timestamp				    = _timestamp;
        from_id				        = _from_id;
        from_type				    = _from_type;
        to_id 					    = _to_id;
        from_name                   = _from_name;
        image_url				    = _image_url;
        target_url			        = _target_url;
        secured                     = _secured;
    }
}
