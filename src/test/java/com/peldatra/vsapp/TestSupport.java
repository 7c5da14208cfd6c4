package com.peldatra.vsapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.peldatra.vsapp.app.VsdApp;

import org.robolectric.RuntimeEnvironment;

/** Shared test setup: the app, its default host and a stored user, kept as the app keeps them. */
public final class TestSupport {
	private TestSupport() {
	}

	public static VsdApp app() {
		return (VsdApp) RuntimeEnvironment.getApplication();
	}

	/** Makes 127.0.0.1 (the stub server) the default host, as the host screen stores it. */
	public static void useLocalHost() {
		SQLiteDatabase db = app().getMasterDbHelper().getWritableDatabase();
		ContentValues off = new ContentValues();
		off.put("is_default", false);
		db.update("hosts", off, null, null);
		ContentValues host = new ContentValues();
		host.put("name", "Local stub");
		host.put("addr", "127.0.0.1");
		host.put("is_default", true);
		db.insert("hosts", "_id", host);
		app().get_default_host();
	}

	/** Stores a default, online clients row (as a login leaves it) and loads it into the app. */
	public static void storeUser(int user_id, int api_user_id, String user_name) {
		ContentValues values = new ContentValues();
		values.put("device_uuid", "11111111-2222-3333-4444-555555555555");
		values.put("session_uuid", "no-session");
		values.put("api_user_id", api_user_id);
		values.put("user_password", "pw");
		values.put("login_id", user_name);
		values.put("user_id", user_id);
		values.put("user_name", user_name);
		values.put("icon", "data:image/png;base64,");
		values.put("org_id", 1);
		values.put("is_default", true);
		values.put("online", true);
		app().getMasterDbHelper().getWritableDatabase().insert("clients", "_id", values);
		app().check_online_state();
	}
}
