/*
 * Opens the master database file and owns the schema of its clients and hosts tables.
 * SQLiteOpenHelper calls onCreate for a new file, building both tables at the current layout and
 * seeding two hosts. For an older file it calls onUpgrade instead, which adds the columns later
 * versions introduced, so a new file never passes through the ALTER steps.
 */
package com.peldatra.vsapp.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class VsdMasterSqliteHelper extends SQLiteOpenHelper {
    private Context mContext = null;

    public VsdMasterSqliteHelper( Context context ) {
        super( context, DataDefine.DB_MASTER_NAME, null, DataDefine.DB_MASTER_VERSION );
        mContext = context;
    }

    /**
     * This already holds every column the upgrade steps add. user_name is NOT NULL, so any insert
     * into clients must supply it.
     */
    private static final String client_init_sql =
            "create table clients(" +
                    "_id integer primary key autoincrement not null, " +
                    "device_uuid char(36), session_uuid char(36), " +
                    "api_user_id integer, " +
                    "user_password char(36), " +
                    "login_id varchar(36), " +
                    "user_id integer, " +
                    "icon text, " +
                    "user_name varchar(128) not null, " +
                    "user_email varchar(128), " +
                    "ogp_base_url varchar(128), " +
                    "ogp_about_url varchar(128), " +
                    "ogp_help_url varchar(128), " +
                    "ogp_report_url varchar(128), " +
                    "ogp_sub_url varchar(128), " +
                    "app_share_desc varchar(256), " +
                    "org_id integer, " +
                    "org_name varchar(128), " +
                    "online boolean default 0, " +
                    "is_default boolean default 0 " +
                    ") ";

    private static final String hosts_init_sql =
            "create table hosts (" +
                    "_id integer primary key autoincrement not null, " +
                    "name varchar(64), " +
                    "addr varchar(64), " +
                    "is_default boolean default 0 " +
                    ") ";

    @Override
    public void onCreate(SQLiteDatabase db) {

        String hosts_init1_sql = null;
        String hosts_init2_sql = null;

        // the default host depends on the locale
        String lang = Locale.getDefault().toString();
        // Locale.toString() joins language and country with an underscore, so "zh_CN" or "zh_TW"
        // match, while a bare "zh" with no country falls to the else branch. Both branches insert
        // the same two addresses and differ only in the first row's name and in which row gets
        // is_default 1, so there is exactly one default.
        if ( lang.startsWith("zh_") ) {
            hosts_init1_sql = "INSERT INTO hosts (name, addr, is_default ) VALUES (\"OGP Server\", \"us.patrolhost.example\" , 0)";
            hosts_init2_sql = "INSERT INTO hosts (name, addr, is_default ) VALUES (\"互联巡更服务器\", \"cn.patrolhost.example\" , 1)";
        } else {
            hosts_init1_sql = "INSERT INTO hosts (name, addr, is_default ) VALUES (\"Mobile Patrol Server\", \"us.patrolhost.example\" , 1)";
            hosts_init2_sql = "INSERT INTO hosts (name, addr, is_default ) VALUES (\"互联巡更服务器\", \"cn.patrolhost.example\" , 0)";
        }

        db.execSQL( client_init_sql );
        db.execSQL( hosts_init_sql );

        db.execSQL( hosts_init1_sql );
        db.execSQL( hosts_init2_sql );
    }

    /**
     * Runs only if the garbage collector reaches the object, so the database may be closed late or
     * never.
     */
    @Override
    protected void finalize() {
        close( );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps run in ascending order and stack. A file at version 5 skips ogp_about_url, then
        // gets app_share_desc, the three URL columns and the online reset; a file at 7 only gets
        // the reset.
        if ( oldVersion < newVersion ) {
            // An upgrade from version 4 or lower adds ogp_about_url.
            switch ( oldVersion ) {
                case 1 : case 2 : case 3 : case 4 : {
                    // ADD COLUMN fails if the column already exists, so each step's version range
                    // must end where the stored layout already had the column.
                    String sqlstm = "ALTER TABLE clients ADD COLUMN ogp_about_url  VARCHAR(128) DEFAULT NULL;";
                    db.execSQL( sqlstm );
                }
            }
        }

        if ( oldVersion < 6 ) {
            String sqlstm = "ALTER TABLE clients ADD COLUMN app_share_desc VARCHAR(256) DEFAULT NULL;";
            db.execSQL( sqlstm );
        }

        if ( oldVersion < 7 ) {
            String sqlstm = "ALTER TABLE clients ADD COLUMN ogp_help_url  VARCHAR(128) DEFAULT NULL;";
            db.execSQL( sqlstm );
            sqlstm = "ALTER TABLE clients ADD COLUMN ogp_report_url  VARCHAR(128) DEFAULT NULL;";
            db.execSQL( sqlstm );
            sqlstm = "ALTER TABLE clients ADD COLUMN ogp_sub_url  VARCHAR(128) DEFAULT NULL;";
            db.execSQL( sqlstm );
        }

        if ( oldVersion < 8 ) {
            // Clears the online flag on every existing client row; new rows still start at 0
            // through the column default.
            String sqlstm = "UPDATE clients SET online = 0 ;";
            db.execSQL( sqlstm );
        }

    }
}
