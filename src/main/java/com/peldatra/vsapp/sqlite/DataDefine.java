/*
 * Constants shared by the app's SQLite layer: database file names and schema versions given to the
 * SQLiteOpenHelper subclasses, table, view and column names whose values match the CREATE
 * statements in those helpers, and intent action names. Several column constants hold the same
 * string because tables reuse a column name. So the constant chosen does not pick the table; the
 * table name used with it does.
 */
package com.peldatra.vsapp.sqlite;

public class DataDefine {

    /**
     * The host string already carries its scheme prefix, and the port is kept as a separate int.
     */
    public static final String WEB_SERVICE_HOST  = "http://192.168.1.55";
    public static final int    WEB_SERVICE_PORT  = 9901;

    public static final String DB_NAME           = "vsdapp.db";
    /**
     * VsdSqliteHelper passes this to SQLiteOpenHelper. Raising it runs that helper's onUpgrade on
     * existing files with their stored version, so each new number needs a matching "oldVersion <"
     * step there. Lowering it makes the default onDowngrade refuse to open newer files.
     */
    public static final int    DB_VERSION        = 10;
    public static final String DB_MASTER_NAME    = "vsdapp_master.db";
    /**
     * Version of the file opened by VsdMasterSqliteHelper, whose onUpgrade already has steps up to
     * "oldVersion < 8"; a bump to 9 needs a new step there.
     */
    public static final int    DB_MASTER_VERSION = 8;

    /**
     * Every table's primary key and the view's first alias use this name, which is the column
     * Android's CursorAdapter requires.
     */
    public static final String PK_ID           = "_id";


    // tables
    public static final String TABLE_NAME_DEVICE          = "device";
    public static final String TABLE_NAME_CLIENTS         = "clients";
    public static final String TABLE_NAME_HOSTS           = "hosts";
    public static final String TABLE_NAME_APP_VERSION     = "app_version";
    public static final String TABLE_NAME_COLLECTION      = "collection";
    public static final String TABLE_NAME_MESSAGES        = "messages";
    public static final String TABLE_NAME_PICTURES        = "message_pictures";
    public static final String TABLE_NAME_SERVICE_STAFF   = "service_staff";
    public static final String TABLE_NAME_SERVICE_CHAT    = "service_chat";

    /**
     * This is SQLite's own table, holding the last value handed out to each AUTOINCREMENT key.
     * Every table here uses AUTOINCREMENT, so each gets a row after its first insert.
     */
    public static final String TABLE_NAME_SQLITE_SEQUENCE = "sqlite_sequence";

    /**
     * This view over service_chat leaves out message_content and collect, so list queries do not
     * load the blob.
     */
    public static final String VIEW_NAME_SERVICE_CHAT     = "view_service_chat";

    // fields for messages
    public static final String MESSAGE_ID             = "message_id";
    public static final String MESSAGE_IO              = "direction";             // o<-> i
    public static final String MESSAGE_MEDIA_TYPE      = "media_type";

    public static final String MESSAGE_SRC             = "src";
    public static final String MESSAGE_SRC_ID          = "src_id";
    public static final String MESSAGE_DEST            = "dest";
    public static final String MESSAGE_DEST_ID         = "dest_id";

    public static final String MESSAGE_TITLE           = "title";
    /**
     * Declared text in messages and collection but blob in service_chat.
     */
    public static final String MESSAGE_CONTENT         = "message_content";
    public static final String MESSAGE_CATEGORY        = "message_category";
    public static final String MESSAGE_CATEGORY_NAME   = "message_category_name";
    public static final String MESSAGE_DURATION        = "duration";
    public static final String MESSAGE_IMAGE_URL       = "image_url";
    public static final String MESSAGE_TARGET_URL      = "target_url";
    public static final String MESSAGE_PICTURE         = "picture";     // blob
    public static final String MESSAGE_THUMBNAIL       = "thumbnail";
    public static final String MESSAGE_SECURED         = "secured";
    public static final String MESSAGE_COLLECT         = "collect";
    public static final String MESSAGE_TIMESTAMP       = "timestamp";
    public static final String MESSAGE_STATE           = "state";

    // service types: EC, TS, BA, CP
    public static final String SERVICE_STAFF_TYPE      = "service_type";
    public static final String SERVICE_STAFF_ID        = "id";
    public static final String SERVICE_STAFF_NAME      = "name";
    public static final String SERVICE_STAFF_ICON      = "icon";
    public static final String SERVICE_STAFF_DESC      = "desc";
    public static final String SERVICE_STAFF_TIMESTAMP = "timestamp";
    /**
     * The seeded service_staff rows leave this null, not zero, since the table gives it no
     * default.
     */
    public static final String SERVICE_STAFF_UNREAD    = "unread";

    public static final String SERVICE_STAFF_TITLE     = "title";

    public static final String MESSAGE_TEXT            = "text";

    // for host settings
    public static final String HOST_NAME           = "name";
    public static final String HOST_ADDR           = "addr";
    /**
     * Same string as USER_DEFAULT. In hosts, VsdMasterSqliteHelper.onCreate seeds exactly one row
     * with 1, picked by locale.
     */
    public static final String HOST_DEFAULT        = "is_default";

    // for user settings
    public static final String USER_TYPE           = "user_type";
    public static final String USER_LOGIN_ID       = "login_id";
    public static final String USER_PASSWORD       = "user_password";

    public static final String DEVICE_UUID         = "device_uuid";
    public static final String SESSION_UUID        = "session_uuid";
    public static final String API_USER_ID         = "api_user_id";
    public static final String USER_ID             = "user_id";
    public static final String USER_NAME           = "user_name";
    public static final String USER_EMAIL          = "user_email";
    public static final String USER_ICON           = "icon";
    /**
     * The master helper's upgrade from below 8 resets this to 0 on every stored client.
     */
    public static final String USER_ONLINE         = "online";
    public static final String USER_DEFAULT        = "is_default";

    // for application version
    public static final String APP_OLD_VERSION_NAME = "old_version_name";
    public static final String APP_OLD_VERSION_CODE = "old_version_code";
    public static final String APP_NEW_VERSION_NAME = "new_version_name";
    public static final String APP_NEW_VERSION_CODE = "new_version_code";
    public static final String APP_UPGRADED         = "upgraded";

    public static final String ORG_ID                = "org_id";
    public static final String ORG_NAME              = "org_name";
    public static final String OGP_BASE_URL          = "ogp_base_url";
    public static final String OGP_ABOUT_URL         = "ogp_about_url";
    public static final String OGP_HELP_URL          = "ogp_help_url";
    public static final String OGP_REPORT_URL        = "ogp_report_url";
    public static final String OGP_SUB_URL           = "ogp_sub_url";

    public static final String APP_SHARE_DESC        = "app_share_desc";

    // action string
    public static final String ACTION_MQTT_MESSAGE_RECEIVED = "com.peldatra.vsapp.MQTT_MESSAGE_RECEIVED";

    /**
     * The value's last words differ from the constant's name, so a receiver matching a string
     * retyped from the name will not match; use the constant itself.
     */
    public static final String ACTION_FETCH_PUBLIST_COMPLETED = "com.peldatra.vsapp.FETCH_PUBTOPIC_COMPLETED";

    public static final String ACTION_USER_SETTING = "com.peldatra.vsapp.USERSETTING";
    public static final String ACTION_LOGIN_PRESS_KEYBACK = "com.peldatra.vsapp.LOGIN_PRESS_KEYBACK";
    /**
     * Here too the value is not spelled like the constant's name.
     */
    public static final String ACTION_LOGOUT = "com.peldatra.vsapp.LOGINOUT";
    public static final String ACTION_RELOGINED = "com.peldatra.vsapp.RELOGINED";

}
