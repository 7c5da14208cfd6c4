/*
 * Keeps app-wide session state for the signed-in client and stores incoming messages in SQLite. At
 * startup it reads subscription flags from default preferences, loads the default client row and
 * host from the master database, and opens a per-user database named after user_id. The message,
 * staff and picture methods all write through that per-user helper, so they depend on a default
 * client having been found. OGP messages go to the messages table and may start a background
 * download whose bytes are cached in message_pictures, followed by a FETCH_IMAGE_DONE broadcast.
 * Service-chat messages go to service_chat and raise the staff unread count, and two blocking HTTP
 * POSTs send messages and refresh the staff list from HOST on port 9901.
 */
package com.peldatra.vsapp.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.common.AppTool;
import com.peldatra.vsapp.common.VsdMessage;
import com.peldatra.vsapp.sqlite.VsdMasterSqliteHelper;
import com.peldatra.vsapp.sqlite.VsdSqliteHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VsdApp extends Application {
	protected static final String TAG = "YvdaApp";

	private Context mContext;
	/**
	 * Unread OGP message count for the current user; incMessageNum and resetMessageNum mirror each
	 * change into default preferences under UNREAD_OGP_MESSAGE_COUNT plus user_id, and
	 * check_online_state reloads it from there.
	 */
	public int mMessageNum = 0;
	public boolean isOnline() {
		return online;
	}

	/**
	 * Copied from the online column of the default client row, where 1 means true; it stays false
	 * at startup when no default client row exists.
	 */
	public boolean online = false;
	public boolean subscribed = false;
	public boolean mqtt_online = false;
	/**
	 * Set true only when check_online_state finds a default client row, and it decides whether the
	 * per-user database is opened.
	 */
	public boolean mIsRegistered = false;
	public String ogp_base_url = null;
	public String ogp_about_url = null;
	public String ogp_help_url = null;
	public String app_share_desc = null;
	public String ogp_report_url = null;
	public String ogp_sub_url = null;
	public String client_uuid = null;
	public String session_uuid = null;
	public int api_user_id = 0;
	public String user_name = null;
	public String user_password = null;
	public String user_type = "INDIVIDUAL";
	public int user_id = 0;
	public String user_icon = null;
	public int pk_id = 0;
	public int org_id = 0;
	public String org_name = null;
	public String message_category = "ALL";
	/**
	 * Replaced in onCreate by the localized message_all string; the literal is only the value
	 * before that.
	 */
	public String message_category_title = "ALL";
	public String collected_category = "ALL";
	public String collected_category_title = "ALL";
	public boolean has_apk_upgrade = false;

	/**
	 * HOST and HOST_NAME come from the first hosts row flagged is_default and stay null if there
	 * is none; HOST is the host part of every server URL built below.
	 */
	public String HOST = null;
	public String HOST_NAME = null;
	public String login_name = null;
	public String login_password = null;

	private SharedPreferences prefs = null;
	/**
	 * sub_opts holds the flags loaded from preferences; new_sub_opts, when not null, is compared
	 * against it in recalculate_sub_and_unsub to find topics to drop.
	 */
	public SubscribeOptions sub_opts = null;
	public SubscribeOptions new_sub_opts = null;
	public String[] sub_topics = null;
	public String[] unsub_topics = null;
	/**
	 * Shared string keys; FETCH_IMAGE_DONE is used below both as the broadcast action and as the
	 * name of its boolean extra, and UNREAD_OGP_MESSAGE_COUNT is the prefix of the per-user count
	 * key.
	 */
	public final static String APP_UPGRADE_URL = "APPUPGRADE_URL";
	public final static String APP_UPGRADE_VERSION_NAME = "APPUPGRADE_VERSION_NAME";
	public final static String FETCH_IMAGE_DONE = "FETCH_IMAGE_DONE";
	public final static String COLLECT_CHANGED = "COLLECT_CHANGED";
	public final static String ICON_BE_CLICKED = "ICON_BE_CLICKED";
	/**
	 * Preference key for the predicted _id of the latest AKP_UPGRADE message, written by
	 * save_ogp_message.
	 */
	private static final String APP_UPGRADE_ID = "VsAppUpgradeID";
	public final static String UNREAD_OGP_MESSAGE_COUNT = "UNREAD_OGP_MESSAGE_COUNT";

	/**
	 * mdb_helper is shared by all users and holds the clients and hosts tables; db_helper is
	 * opened per user in check_online_state and is null until a default client is found.
	 */
	private VsdMasterSqliteHelper mdb_helper = null;
	private VsdSqliteHelper db_helper = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mdb_helper = new VsdMasterSqliteHelper(mContext);
		// prefs must be set before get_subscribe_options, which reads from it, and mdb_helper must
		// exist before the two master database lookups that follow.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		get_subscribe_options();
		// Loads the default client first so that user_id, and with it the per-user database and
		// unread count, are ready before any message is saved.
		check_online_state();
		get_default_host();
		Log.i("YvdaApp Start", "======================================");

		message_category_title = getResources().getString(
				R.string.message_all);
	}

	public synchronized VsdSqliteHelper getDbHelper() {
		return db_helper;
	}

	public synchronized VsdMasterSqliteHelper getMasterDbHelper() {
		return mdb_helper;
	}

	public int getMessageNum() {
		return mMessageNum;
	}

	/**
	 * Example: user_id 7 stores the count under UNREAD_OGP_MESSAGE_COUNT7; commit writes
	 * synchronously, so the value is on disk when this returns.
	 */
	public int incMessageNum() {
		mMessageNum++;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String key = UNREAD_OGP_MESSAGE_COUNT + String.valueOf(user_id);
		prefs.edit().putInt(key, mMessageNum).commit();

		return mMessageNum;
	}
	
	/**
	 * Reads the unread value of the first staff row for the message's from_type, adds one and
	 * writes it, with the message title and timestamp, to every row of that service_type; e.g.
	 * unread 2 becomes 3. It runs on the same database while save_customer_service_message's
	 * transaction is still open.
	 */
	public void updateServiceStaff(VsdMessage message){		
		String where = "service_type = ? ";
		String[] args = { message.from_type };

		SQLiteDatabase db = db_helper.getWritableDatabase();
		Cursor cursor = db.query("service_staff", null, where, args, null,
				null, null);
		ContentValues cv = new ContentValues();
		// With no matching row, cv carries no unread value and the update below changes no rows.
		if(cursor.moveToFirst()){
			cv.put("unread", cursor.getInt(cursor.getColumnIndex("unread"))+1);
		}
		cursor.close();
		cv.put("desc",message.title);
		cv.put("timestamp", message.timestamp);		
		db.update("service_staff", cv, where, args);
	}
	
	/**
	 * Zeroes unread for every staff row of the given service_type; an unknown type updates no
	 * rows.
	 */
	public void resetUnreadServiceMessageNum(String service_type) {
		
		String where = "service_type = ? ";
		String[] args = { service_type };

		SQLiteDatabase db = db_helper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("unread", 0);

		db.beginTransaction();
		try {
			db.update("service_staff", cv, where, args);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sums unread over all service_staff rows; an empty table gives 0.
	 */
	public int getUnreadServiceMessageNum(){
		SQLiteDatabase db = db_helper.getWritableDatabase();
		Cursor cursor = db.query("service_staff", null, null, null, null,
				null, null);
		int unread = 0;
		while (cursor.moveToNext()) {
			unread += cursor.getInt(cursor.getColumnIndex("unread"));
		}
		cursor.close();
		return unread;
	}
	
	
	/**
	 * Clears the count in memory and under the same per-user preference key that incMessageNum
	 * writes.
	 */
	public void resetMessageNum() {
		mMessageNum = 0;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String key = UNREAD_OGP_MESSAGE_COUNT + String.valueOf(user_id);
		prefs.edit().putInt(key, mMessageNum).commit();
	}

	/**
	 * Loads the client row flagged is_default from the master database into the public fields and
	 * returns its online flag. If several rows are flagged, each overwrites the fields in turn and
	 * the last one read wins.
	 */
	public boolean check_online_state() {
		mIsRegistered = false;

		SQLiteDatabase db = mdb_helper.getWritableDatabase();

		String where = "is_default = ?";
		String[] args = { "1" };

		Cursor cursor = db.query("clients", null, where, args, null, null, null);

		while (cursor.moveToNext()) {

			pk_id = cursor.getInt(cursor.getColumnIndex("_id"));
			client_uuid = cursor.getString(cursor.getColumnIndex("device_uuid"));
			session_uuid = cursor.getString(cursor
					.getColumnIndex("session_uuid"));
			api_user_id = cursor.getInt(cursor.getColumnIndex("api_user_id"));
			user_name = cursor.getString(cursor.getColumnIndex("user_name"));
			user_password = cursor.getString(cursor
					.getColumnIndex("user_password"));
			user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			user_icon = cursor.getString(cursor.getColumnIndex("icon"));

			online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
			ogp_base_url = cursor.getString(cursor.getColumnIndex("ogp_base_url"));
			ogp_about_url = cursor.getString(cursor.getColumnIndex("ogp_about_url"));
			ogp_help_url = cursor.getString(cursor.getColumnIndex("ogp_help_url"));
			ogp_report_url = cursor.getString(cursor.getColumnIndex("ogp_report_url"));
			ogp_sub_url = cursor.getString(cursor.getColumnIndex("ogp_sub_url"));
			app_share_desc = cursor.getString(cursor.getColumnIndex("app_share_desc"));
			org_id = cursor.getInt(cursor.getColumnIndex("org_id"));
			org_name = cursor.getString(cursor.getColumnIndex("org_name"));

			mIsRegistered = true;
		}
		cursor.close();
		
		// Only with a registered client is the per-user database opened, named from user_id:
		// user_id 1234 opens 1234.db. Without one, db_helper keeps its previous value.
		if(mIsRegistered){
			String db_name = String.valueOf(user_id) +".db";
			db_helper = new VsdSqliteHelper(mContext, db_name);
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String key = UNREAD_OGP_MESSAGE_COUNT + String.valueOf(user_id);
			// Restores the persisted unread count for this user, or 0 if none was ever stored.
			mMessageNum = prefs.getInt(key, 0);
		}

		return online;
	}

	/**
	 * Scans hosts in query order and keeps the first flagged row; if none is flagged, HOST and
	 * HOST_NAME keep their previous values.
	 */
	public void get_default_host() {
		SQLiteDatabase db = mdb_helper.getWritableDatabase();

		Cursor cursor = db.query("hosts", null, null, null, null, null, null);

		while (cursor.moveToNext()) {
			String addr = cursor.getString(cursor.getColumnIndex("addr"));
			String host_name = cursor.getString(cursor.getColumnIndex("name"));
			boolean is_default = cursor.getInt(cursor
					.getColumnIndex("is_default")) == 1 ? true : false;

			if (is_default) {
				HOST = addr;
				HOST_NAME = host_name;
				break;
			}
		}
		cursor.close();
	}

	/**
	 * SERVICE_CHAT messages go to the customer-service chat table; every other category is handled
	 * as an OGP message.
	 */
	public void save_message(VsdMessage message) {
		if(message.message_category.equals("SERVICE_CHAT")){
			save_customer_service_message(message);
		}else{
			save_ogp_message(message);
		}
	}

	public void save_ogp_message(VsdMessage message) {
		SQLiteDatabase db = db_helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("media_type", message.media_type);
		values.put("message_category", message.message_category);
		values.put("message_category_name", message.message_category_name);
		values.put("title", message.title);
		values.put("message_content", message.content);
		values.put("timestamp", message.timestamp);
		values.put("image_url", message.image_url);
		values.put("target_url", message.target_url);
		values.put("secured", message.secured);

		// get_message_sequence_num reads the messages autoincrement counter before the insert
		// below, so the stored value is the _id this message is about to receive.
		if (message.message_category.equals("AKP_UPGRADE")) {
			long pk_id = get_message_sequence_num();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putLong(APP_UPGRADE_ID, pk_id).commit();
		}

		db.beginTransaction();
		try {
			db.insert("messages", "_id", values);
			db.setTransactionSuccessful();
			incMessageNum();
		} finally {
			db.endTransaction();
		}
		// A picture is fetched only for a non-empty image_url that has no cached row in
		// message_pictures yet.
		if (message.image_url != null && message.image_url.length() > 0) {
			String where = "image_url = ?";
			String[] args = { message.image_url };
			Cursor cursor = db.query("message_pictures", null, where, args,
					null, null, null);
			if (cursor.getCount() == 0) {
				// the picture is not in local database, fetch it
				FetchPicWithImageUrlAsyncTask asyncTask = new FetchPicWithImageUrlAsyncTask();
				asyncTask.execute(message.image_url);
			}
			cursor.close();
		}
	}
	
	/**
	 * Decodes content by media_type before storing it as a blob: VOICE content is a JSON object
	 * with duration and base64 content, IMAGE content is base64, and any other type is stored as
	 * the string's bytes in the platform default charset.
	 */
	public void save_customer_service_message(VsdMessage message) {
		SQLiteDatabase db = db_helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		int duration = 0;
		byte[] byte_array = null;
		if(message.media_type.equals("VOICE")){
			try {
				JSONObject obj = new JSONObject(message.content);
				duration = obj.getInt("duration");
				byte_array = AppTool.Base64ToByteArray(obj.getString("content"));
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}else if(message.media_type.equals("IMAGE")){
			byte_array = AppTool.Base64ToByteArray(message.content);
		}
		
		if(!message.media_type.equals("VOICE") && !message.media_type.equals("IMAGE")){
			byte_array = message.content.getBytes();
		}
		
		values.put("media_type", message.media_type);
		values.put("id", message.from_id);
		values.put("service_type", message.from_type);
		values.put("name", message.from_name);
		values.put("title", message.title);
		values.put("message_content", byte_array);
		values.put("duration", duration);
		values.put("timestamp", message.timestamp);
		values.put("direction", 1);// 1: from service staff
		values.put("state", 0);
		
		// The chat insert and the staff unread update both run before endTransaction, so they are
		// committed together.
		db.beginTransaction();
		try {
			db.insert("service_chat", "_id", values);
			db.setTransactionSuccessful();
			updateServiceStaff(message);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Downloads one picture in the background and caches it on the main thread. The URL passed to
	 * execute is kept in image_url so onPostExecute can key the stored row by it.
	 */
	public class FetchPicWithImageUrlAsyncTask extends
			AsyncTask<String, Integer, byte[]> {

		private String image_url = null;

		@Override
		protected byte[] doInBackground(String... params) {

			HttpClient httpClient = new DefaultHttpClient();

			image_url = params[0];

			HttpGet httpGet = new HttpGet(image_url);

			// Starts empty so that a non-200 status, a missing entity or any exception all return
			// a zero-length array, which onPostExecute treats as not fetched.
			byte[] image = new byte[] {};

			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				if (null != httpEntity) {

					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						image = EntityUtils.toByteArray(httpEntity);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Shutting down the connection manager releases this one-off client's connections
				// on every path, including after an exception.
				httpClient.getConnectionManager().shutdown();
			}
			return image;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			if (result.length == 0) // not fetched: store nothing, so a later message fetches it again
				return;
			// onPostExecute runs on the main thread, so this insert and the broadcast happen
			// there.
			SQLiteDatabase db = db_helper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("image_url", image_url);
			values.put("picture", result);

			db.beginTransaction();
			try {
				db.insert("message_pictures", "_id", values);

				db.setTransactionSuccessful();

				// Listeners receive FETCH_IMAGE_DONE with a true extra of the same name once the
				// picture row is written.
				send_broadcast_for_get_image();
			} finally {
				db.endTransaction();
			}
		}

		private void send_broadcast_for_get_image() {
			Intent intent = new Intent(FETCH_IMAGE_DONE);
			intent.putExtra(FETCH_IMAGE_DONE, true);

			sendBroadcast(intent);
		}

	}

	/**
	 * Each flag defaults to true when its SUBOPT_ key is absent; an existing sub_opts object is
	 * updated in place rather than replaced.
	 */
	public void get_subscribe_options() {
		if (sub_opts == null)
			sub_opts = new SubscribeOptions();

		sub_opts.ad = prefs.getBoolean("SUBOPT_AD", true);
		sub_opts.event = prefs.getBoolean("SUBOPT_EVENT", true);
		sub_opts.upload = prefs.getBoolean("SUBOPT_UPLOAD", true);
		sub_opts.timeout = prefs.getBoolean("SUBOPT_TIMEOUT", true);
		sub_opts.miss = prefs.getBoolean("SUBOPT_MISS", true);
		sub_opts.impact = prefs.getBoolean("SUBOPT_IMPACT", true);
		sub_opts.summary = prefs.getBoolean("SUBOPT_SUMMARY", true);
		sub_opts.lowbattery = prefs.getBoolean("SUBOPT_LOWBATTERY", true);
	}

	/**
	 * Writes the same eight SUBOPT_ keys that get_subscribe_options reads, with a synchronous
	 * commit.
	 */
	public void save_subscribe_options() {
		SharedPreferences.Editor pedit = prefs.edit();

		pedit.putBoolean("SUBOPT_AD", sub_opts.ad);
		pedit.putBoolean("SUBOPT_EVENT", sub_opts.event);
		pedit.putBoolean("SUBOPT_UPLOAD", sub_opts.upload);
		pedit.putBoolean("SUBOPT_TIMEOUT", sub_opts.timeout);
		pedit.putBoolean("SUBOPT_MISS", sub_opts.miss);
		pedit.putBoolean("SUBOPT_IMPACT", sub_opts.impact);
		pedit.putBoolean("SUBOPT_SUMMARY", sub_opts.summary);
		pedit.putBoolean("SUBOPT_LOWBATTERY", sub_opts.lowbattery);

		pedit.commit();
	}

	/**
	 * Builds topic strings from api_user_id and the subscription flags, and apk_upgrade_message is
	 * always first in the subscribe list. Each per-user topic has the form id/CATEGORY/#, e.g.
	 * api_user_id 42 with ad on gives 42/AD/#.
	 */
	public void recalculate_sub_and_unsub() {
		List<String> sub_list = new ArrayList<String>();

		List<String> unsub_list = new ArrayList<String>();
		String subtopic = "apk_upgrade_message";
		sub_list.add(subtopic);

		if (new_sub_opts == null) { // no sub or first sub
			if (sub_opts.ad) {
				subtopic = String.valueOf(api_user_id) + "/AD/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.event) {
				subtopic = String.valueOf(api_user_id) + "/EVENT/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.miss) {
				subtopic = String.valueOf(api_user_id) + "/MISS/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.upload) {
				subtopic = String.valueOf(api_user_id) + "/UPLOAD/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.summary) {
				subtopic = String.valueOf(api_user_id) + "/SUMMARY/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.timeout) {
				subtopic = String.valueOf(api_user_id) + "/TIMEOUT/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.lowbattery) {
				subtopic = String.valueOf(api_user_id) + "/LOWBATTERY/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.impact) {
				subtopic = String.valueOf(api_user_id) + "/IMPACT/#";
				sub_list.add(subtopic);
			}
		} else {
			// With new options present, AD is the only flag compared: on in sub_opts and off in
			// new_sub_opts puts the AD topic in the unsubscribe list.
			if (sub_opts.ad == true) {
				if (new_sub_opts.ad == false) {
					subtopic = String.valueOf(api_user_id) + "/AD/#";
					unsub_list.add(subtopic);
				}
			} else {
				if (new_sub_opts.ad == true) {

				} else {

				}
			}

			if (sub_opts.event) {
				subtopic = String.valueOf(api_user_id) + "/EVENT/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.miss) {
				subtopic = String.valueOf(api_user_id) + "/MISS/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.upload) {
				subtopic = String.valueOf(api_user_id) + "/UPLOAD/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.summary) {
				subtopic = String.valueOf(api_user_id) + "/SUMMARY/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.timeout) {
				subtopic = String.valueOf(api_user_id) + "/TIMEOUT/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.lowbattery) {
				subtopic = String.valueOf(api_user_id) + "/LOWBATTERY/#";
				sub_list.add(subtopic);
			}
			if (sub_opts.impact) {
				subtopic = String.valueOf(api_user_id) + "/IMPACT/#";
				sub_list.add(subtopic);
			}
		}
	}

	// return the server timestamp on success, 0 otherwise
	public long send_message_to_vsapi_server(int to_id, String to_type,
			String message_category, String media_type, String title,
			String content, int duration/* just sound type */, long timestamp) {
		JSONObject json_message = new JSONObject();

		// VOICE payloads are wrapped as a JSON string holding duration and content, and that
		// string becomes the content field, so it is nested as text inside the outer object.
		if (media_type.equals("VOICE")) {
			JSONObject json_wrap = new JSONObject();
			try {
				json_wrap.put("duration", duration);
				json_wrap.put("content", content);

				content = json_wrap.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
		}

		try {
			// from_id and from_type always come from the signed-in user fields, not from the
			// arguments.
			json_message.put("from_id", user_id);
			json_message.put("from_type", user_type);
			json_message.put("to_id", to_id);
			json_message.put("to_type", to_type);
			json_message.put("timestamp", timestamp);
			json_message.put("media_type", media_type);
			json_message.put("message_category", message_category);
			json_message.put("title", title);
			json_message.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}

		HttpClient client = new DefaultHttpClient();
		// A blocking POST to HOST on port 9901; the three X- headers carry the device, API user
		// and session values loaded by check_online_state.
		HttpPost httpPost = new HttpPost("http://" + HOST + ":9901"
				+ "/SEND_OGP_SERVICE_MESSAGE");

		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("X-Device-UUID", client_uuid);
		httpPost.addHeader("X-APIUser-ID", String.valueOf(api_user_id));
		httpPost.addHeader("X-Session-UUID", session_uuid);

		try {
			httpPost.setEntity(new StringEntity(json_message.toString(),
					"utf-8"));
			HttpResponse response = client.execute(httpPost);
			String rev = EntityUtils.toString(response.getEntity());

			Header header = response.getFirstHeader("Server-Timestamp");
			// A missing Server-Timestamp header yields 0, so even a reply with error_code 0 then
			// returns 0.
			long server_timestamp = header == null ? 0 : Long.parseLong(header.getValue());

			int httpCode = response.getStatusLine().getStatusCode();

			try {
				JSONObject obj = new JSONObject(rev);

				// A body without error_code counts as -1 and returns 0; a body that is not JSON
				// falls through to the final return 0.
				int service_error_code = obj.optInt("error_code", -1);
				String error_string = obj.optString("error_string",
						"unknow error");

				if (service_error_code == 0) {
					return server_timestamp;
				} else {
					return 0;
				}

			} catch (Exception e) {

			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return 0;
	}

	/**
	 * Fetches the staff list for the user_id argument, which shadows the field of that name, and
	 * upserts each entry into service_staff keyed by id. Returns true only when the HTTP status is
	 * 2xx, error_code is 0 and every entry is processed.
	 */
	public boolean get_customer_staff_list(int user_id) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://" + HOST + ":9901"
				+ "/GET_CUSTOMER_SERVICE_STAFF");

		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("X-Device-UUID", client_uuid);
		httpPost.addHeader("X-APIUser-ID", String.valueOf(api_user_id));
		httpPost.addHeader("X-Session-UUID", session_uuid);

		JSONObject parmas = new JSONObject();
		try {
			parmas.put("user_id", user_id);
		} catch (JSONException e) {
			return false;
		}

		try {
			httpPost.setEntity(new StringEntity(parmas.toString(), "utf-8"));
			HttpResponse response = client.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			if (code >= 200 && code < 300) {
				String rev = EntityUtils.toString(response.getEntity());
				try {
					JSONObject obj = new JSONObject(rev);
					Log.i("get customer staff list", "rev: " + rev);
					// getInt throws when error_code is absent, and the catch below turns that into
					// false.
					int error_code = obj.getInt("error_code");

					if (error_code != 0)
						return false;
		
					Resources res=getResources();
		      		// The bundled default icon, encoded as a base64 PNG data URI, is used for any
		      		// staff entry without staff_icon.
		      		Bitmap bm=BitmapFactory.decodeResource(res, R.drawable.default_user_icon);       

		      		String staff_icon64 = "data:image/png;base64,"+ AppTool.bitmapToBase64(bm);
					
					// optJSONArray gives null when ServiceStaffList is missing, so the length call
					// throws and the method returns false through the catch.
					JSONArray jsonarray = obj.optJSONArray("ServiceStaffList");
					for (int i = 0; i < jsonarray.length(); i++) {
						String staff_name = jsonarray.getJSONObject(i)
								.optString("staff_name");
						int staff_id = jsonarray.getJSONObject(i).optInt(
								"staff_id");
						String service_type = jsonarray.getJSONObject(i)
								.optString("service_type");
						String staff_icon = jsonarray.getJSONObject(i)
								.optString("staff_icon", staff_icon64);

						Log.i("get customer staff list", "id: " + staff_id
								+ " staff_name:" + staff_name
								+ " service_type:" + service_type);

						String where = "id = ?";
						String[] args = { "" + staff_id };
						Cursor cursor = db.query("service_staff",
								null, where, args, null, null, null);
						
						ContentValues values = new ContentValues();
						values.put("service_type", service_type);						
						values.put("name", staff_name);
						values.put("icon", staff_icon);
						
						// Each staff row gets its own transaction, so rows written before a later
						// failure stay stored even though the method returns false. New ids are
						// inserted with id set; existing ids have service_type, name and icon
						// overwritten.
						db.beginTransaction();
						try {
							if(cursor.getCount() == 0){
								values.put("id", staff_id);
								db.insert("service_staff", "_id",
										values);
								db.setTransactionSuccessful();
							}else{//update staff
								db.update("service_staff", values, where, args); 
								db.setTransactionSuccessful();
							}
						} finally {
							db.endTransaction();
						}
						cursor.close();				
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else
				return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return true;
	}

	// 判断是否有网络连接
	public boolean isNetworkAvailable() {
		// No active network gives null and so false; otherwise the result is whether that network
		// is connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? false : info.isConnected();
	}

	/**
	 * Reads SQLite's sqlite_sequence row for the messages table and adds one, e.g. seq 41 gives
	 * 42; with no row yet the result is 1.
	 */
	long get_message_sequence_num() {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();

		String where = "name=?";
		String[] args = { "messages" };
		long seq = 0;
		Cursor cursor = db.query("sqlite_sequence", null, where, args, null,
				null, null);
		while (cursor.moveToNext()) {
			seq = cursor.getLong(cursor.getColumnIndex("seq"));
		}
		cursor.close();

		return seq + 1;
	}

	// 获取应用程序版本名称信息
	public String getVersion() {
		// Returns null if the package info cannot be read.
		String versionName = null;
		try {
			PackageManager manager = getApplicationContext()
					.getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	// 获取应用程序版本号信息
	public int getVersionCode() {
		// Returns 0 if the package info cannot be read.
		int versionCode = 0;
		try {
			PackageManager manager = getApplicationContext()
					.getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
