/*
 * Opens an app database under a caller-chosen name and owns its schema. For a new file, onCreate
 * builds five tables, a column-trimmed view over service_chat, a timestamp index on messages and
 * four seeded staff rows. For an older file, onUpgrade brings it to DB_VERSION through
 * version-gated steps. Two delete methods remove rows from messages or collection inside a
 * transaction.
 */
package com.peldatra.vsapp.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VsdSqliteHelper extends SQLiteOpenHelper {

    /**
     * Every file opened this way shares one schema and DB_VERSION, so upgrade steps run for each
     * such file on its first getWritableDatabase or getReadableDatabase call.
     */
    public VsdSqliteHelper(Context context, String db_name) {
        super(context, db_name, null, DataDefine.DB_VERSION);
    }

    /**
     * Runs only if the garbage collector reaches the object, so the database may be closed late or
     * never.
     */
    @Override
    protected void finalize() {
        close( );
    }

    private static final String message_init_sql =
            "create table messages(" +
                    "_id integer primary key autoincrement not null, " +
                    "media_type varchar(64), " +
                    "message_category varchar(64), " +
                    "message_category_name varchar(64), " +
                    "title varchar(256), " +
                    "message_content text, " +
                    "image_url varchar(256), " +
                    "target_url varchar(256), " +
                    "secured boolean default 0, " +
                    "collect boolean default 0, " +
                    "state integer default 0, " +
                    "timestamp integer " +
                    ") ";

    /**
     * The index name is fixed, and creating it a second time fails. onCreate and the upgrade from
     * 7 or lower are the only places that create it.
     */
    private static final String message_index_timestamp =
            "CREATE INDEX message_index_timestamp ON messages(timestamp DESC) ";


    /**
     * Same columns as messages plus message_id, whose UNIQUE constraint allows one collected copy
     * per message. This create also runs inside onUpgrade for files below 9.
     */
    private static final String collect_init_sql =
            "create table collection(" +
                    "_id integer primary key autoincrement not null, " +
                    "message_id integer unique, " +
                    "media_type varchar(64), " +
                    "message_category varchar(64), " +
                    "message_category_name varchar(64), " +
                    "title varchar(256), " +
                    "message_content text, " +
                    "image_url varchar(256), " +
                    "target_url varchar(256), " +
                    "secured boolean default 0, " +
                    "collect boolean default 0, " +
                    "state integer default 0, " +
                    "timestamp integer " +
                    ") ";

    private static final String service_staff_init_sql =
            "create table service_staff(" +
                    "_id integer primary key autoincrement not null, " +
                    "id integer, " +
                    "service_type varchar(64), " +
                    "name varchar(64), " +
                    "icon text, " +
                    "desc varchar(256), " +
                    "timestamp integer, " +
                    "unread integer " +
                    ") ";

    /**
     * image_url is UNIQUE, so each URL holds one stored picture, and a second insert for the same
     * URL violates the constraint.
     */
    private static final String picture_init_sql =
            "create table message_pictures(" +
                    "_id integer primary key autoincrement not null, " +
                    "image_url varchar(256) unique, " +
                    "picture blob " +
                    ") ";

    /**
     * Unlike messages, message_content is a blob here, and direction and duration exist only in
     * this table.
     */
    private static final String service_chat_init_sql =
            "create table service_chat(" +
                    "_id integer primary key autoincrement not null, " +
                    "id integer, " +
                    "service_type varchar(64), " +
                    "name varchar(64), " +
                    "media_type varchar(64), " +
                    "title varchar(256), " +
                    "message_content blob, " +
                    "duration integer, " +
                    "timestamp integer, " +
                    "direction integer, " +
                    "collect boolean default 0, " +
                    "state integer default 0" +
                    ") ";

    /**
     * Each of the four service types gets a fixed id from 1 to 4, while name, icon, desc,
     * timestamp and unread start null.
     */
    private static final String service_init_sql1 =
            "INSERT INTO service_staff (id, service_type ) VALUES (1, \"EC\")";

    private static final String service_init_sql2 =
            "INSERT INTO service_staff (id, service_type ) VALUES (2, \"TS\")";

    private static final String service_init_sql3 =
            "INSERT INTO service_staff (id, service_type ) VALUES (3, \"BA\")";

    private static final String service_init_sql4 =
            "INSERT INTO service_staff (id, service_type ) VALUES (4, \"CP\")";

    /**
     * The view keeps each column's name and aliases _id, so cursor code reads the same names as
     * for the table.
     */
    private static final String service_chat_view_init_sql =
            "CREATE VIEW view_service_chat AS " +
                    "SELECT service_chat.[_id] AS _id, service_chat.[id] AS id, " +
                    "service_chat.[service_type] AS service_type, " +
                    "service_chat.[name] AS name, " +
                    "service_chat.[media_type] AS media_type, " +
                    "service_chat.[title] AS title, " +
                    "service_chat.[duration] AS duration, " +
                    "service_chat.[timestamp] AS timestamp, " +
                    "service_chat.[direction] AS direction, " +
                    "service_chat.[state] AS state " +
                    "FROM service_chat";

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL( message_init_sql );
        db.execSQL( picture_init_sql );
        db.execSQL( service_staff_init_sql );
        db.execSQL( service_chat_init_sql );

        db.execSQL( service_chat_view_init_sql );

        db.execSQL( service_init_sql1 );
        db.execSQL( service_init_sql2 );
        db.execSQL( service_init_sql3 );
        db.execSQL( service_init_sql4 );

        // A fresh file gets the index here once, and onUpgrade creates it only for files below 8,
        // so no path creates it twice.
        db.execSQL( message_index_timestamp );
        db.execSQL( collect_init_sql );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The "<" blocks are cumulative: a file from any older version gets every later change.
        if ( oldVersion < 7 ) {

            Log.i("com.peldatra.vsapp.MqttService", "Database upgrade ====== ");

            String sqlstm1 = "ALTER TABLE messages ADD COLUMN collect boolean default 0;";
            String sqlstm2 = "ALTER TABLE service_chat ADD COLUMN collect boolean default 0;";
            db.execSQL( sqlstm1 );
            db.execSQL( sqlstm2 );
        }
        if ( oldVersion < 8 ) {
            db.execSQL( message_index_timestamp );
        }

        // The "< 9" block below creates collection with message_category_name, so only a file
        // from 9 needs the collection ALTER.
        if ( oldVersion < 10 ) {

            Log.i("com.peldatra.vsapp.MqttService", "Database upgrade ====== to 10 ");

            String sqlstm1 = "ALTER TABLE messages ADD COLUMN message_category_name varchar(64) ;";
            String sqlstm2 = "ALTER TABLE collection ADD COLUMN message_category_name varchar(64) ;";
            db.execSQL( sqlstm1 );
            // For a file below 9, collection does not exist yet at this point, because the "< 9"
            // step that creates it runs later, so this ALTER would fail.
            if ( oldVersion == 9 )
                db.execSQL( sqlstm2 );
        }

        // This step is out of version order but touches only messages.state, which no earlier step
        // uses. Trace for a file at 6: collect columns, index, category name on messages, state,
        // then a new collection table.
        if ( oldVersion < 8 ) {
            String sqlstm = "ALTER TABLE messages ADD COLUMN state integer default 0;";
            db.execSQL( sqlstm );
        }

        // collect_init_sql already includes message_category_name, so a table created here never
        // needs the collection ALTER above.
        if ( oldVersion < 9 ) {
            db.execSQL( collect_init_sql );
        }
    }

    public void deleteMessage( String where, String[] args) {
        // getWritableDatabase may itself create or upgrade the file before the delete runs. A null
        // where deletes every row of messages, and the deleted count is discarded.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction( );
        try {
            db.delete(DataDefine.TABLE_NAME_MESSAGES, where, args);
            // Marking success before endTransaction commits the delete. If delete throws, finally
            // ends the transaction unmarked, which rolls it back, and the exception still reaches
            // the caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction( );
        }
    }

    /**
     * Removes rows only from collection, so deleting here never touches messages and deleteMessage
     * never touches collection; the transaction and null-where behaviour match deleteMessage.
     */
    public void deleteCollectedMessage( String where, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction( );
        try {
            db.delete(DataDefine.TABLE_NAME_COLLECTION, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction( );
        }
    }
}
