/*
 * Shows the user's collected messages from the "collection" table in a list. The list is filtered
 * by the category stored on the application object, sorted newest first, and topped by a header
 * row that warns when the network is down. A category spinner and an icon-click broadcast both
 * change the category; each change requeries the table and swaps the new cursor into the adapter
 * through refresh_adapter. The context menu removes a collected entry, also clearing the source
 * message's collect flag, or shares it as an HTML file. When a download completes, the APK whose
 * id is saved in shared preferences is checked for package name, signatures and version code
 * before the installer is opened.
 */
package com.peldatra.vsapp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.adapter.VsdCollectedMessageCursorListAdapter;
import com.peldatra.vsapp.adapter.VsdCollectedMessageCursorListAdapter.ViewHolder;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.service.MqttService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CollectedMessageListFragment extends Fragment {
	public static final String ARG_PLANET_NUMBER = "planet_number";
	private VsdCollectedMessageCursorListAdapter adapter;
	/**
	 * Row count of the most recent collection query, updated in onCreateView and refresh_adapter.
	 */
	private int group_count = 0;
	private DownloadManager dm;
	private ListView listView;
	private SharedPreferences prefs;
	private View headerView;
	private View headerItemContainer;
	private TextView net_warning_text;
	private Spinner message_category_spinner;
	private SpinnerAdapter spinner_adapter;
	/**
	 * Set when the selection is changed from code rather than by the user. The next spinner
	 * callback then only relabels the selected view, skips the requery, and clears the flag.
	 */
	private boolean click_message_icon_event = false;
	
	/**
	 * Preference key removed together with DL_ID once installFile has run.
	 */
	private static final String APP_UPGRADE_ID = "VsAppUpgradeID";
	/**
	 * Preference key holding the DownloadManager id of the APK download; a missing key reads as 0.
	 */
	private static final String DL_ID = "VsdApkDownloadId";

	/**
	 * Registered only between onResume and onPause. On any completion it clears the adapter's
	 * downloading flag and re-checks the download saved under DL_ID; the id carried by the intent
	 * is only logged.
	 */
	private BroadcastReceiver download_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("intent", "" + intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
			adapter.apk_downloading = false;
			queryDownloadStatus();		
		}	
	};

	/**
	 * A missing "online" extra counts as offline, so the warning logic in hide_net_warning runs.
	 */
	private final BroadcastReceiver mMqttOnlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean mqtt_online = intent.getBooleanExtra("online", false);
			hide_net_warning(mqtt_online);
		}
	};
	
	/**
	 * Rebuilds the cursor only when the extra is true; a missing extra defaults to false and
	 * nothing happens.
	 */
	private final BroadcastReceiver mFetchImageDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean fetch_done = intent.getBooleanExtra("FETCH_IMAGE_DONE", false);
			if (fetch_done) {
				refresh_adapter();
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The sender has already stored the new category in app.collected_category. Setting the flag
	 * first makes the spinner callback caused by the following selection change skip its own
	 * requery.
	 */
	private final BroadcastReceiver mClickIconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			VsdApp app = (VsdApp) getActivity().getApplicationContext();
			click_message_icon_event = true;
			message_category_changed(app.collected_category);
		}
	};

	/**
	 * These three receivers live from attach to detach, so unlike the download receiver they also
	 * run while the fragment is paused. onDetach unregisters each of them before super.onDetach,
	 * while getActivity still returns the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.registerReceiver(mMqttOnlineReceiver, new IntentFilter(
				"MQTT_ONLINE_STATE_CHANGE"));
		activity.registerReceiver(mFetchImageDoneReceiver, new IntentFilter(
				"FETCH_IMAGE_DONE"));
		activity.registerReceiver(mClickIconReceiver, new IntentFilter(
				"ICON_BE_CLICKED"));
	}

	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(mMqttOnlineReceiver);
		getActivity().unregisterReceiver(mFetchImageDoneReceiver);
		getActivity().unregisterReceiver(mClickIconReceiver);
		super.onDetach();
	}

	@Override
	public void onResume() {
		VsdApp app = (VsdApp)getActivity().getApplication();
		// Uses the application's last known MQTT state; headerItemContainer already exists because
		// onCreateView runs before onResume.
		hide_net_warning(app.mqtt_online);
		getActivity().registerReceiver(download_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		super.onResume();
	}
	
	@Override
	public void onPause() {
		getActivity().unregisterReceiver(download_receiver);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("MessageFragment --- > onOptionsItemSelected", "item ID:"
				+ item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		View rootView = inflater.inflate(R.layout.fragment_vsd_message,
				container, false);

		VsdApp app = (VsdApp) getActivity()
				.getApplicationContext();
		SQLiteDatabase db = app.getDbHelper()
				.getWritableDatabase();

		String where;
		String[] args;
		String orderby = "timestamp DESC";
		// "ALL" means no WHERE clause, so every collected row is returned; any other value filters
		// on an exact match of message_category.
		if (app.collected_category.equals("ALL")) {
			where = null;
			args = null;
		} else {
			where = "message_category=?";
			args = new String[] { app.collected_category };
		}
		Cursor cursor = db.query(
				"collection", // The table to query
				null, // The columns to return
				where, // The columns for the WHERE clause
				args, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderby // The sort order
				);

		// The cursor is handed to the adapter and stays open; refresh_adapter closes it when it is
		// swapped out.
		group_count = cursor.getCount();

		listView = (ListView) rootView.findViewById(R.id.ApplistView);
		listView.setHeaderDividersEnabled(true);
		headerView = MakeHeaderView();
		headerItemContainer = headerView.findViewById(R.id.item_container);
		net_warning_text = (TextView) headerView.findViewById(R.id.net_warning);
		// Passing false makes the header unselectable. The header occupies list position 0, so
		// setSelection(1) elsewhere targets the first message row. It is added before setAdapter,
		// which older ListView versions require.
		listView.addHeaderView(headerView, null, false);
		adapter = new VsdCollectedMessageCursorListAdapter(
				getActivity(), cursor);
		listView.setAdapter(adapter);

		String title = getActivity().getString(R.string.mycollect);
		getActivity().setTitle(title);
		
		// A long press on a row builds the menu in onCreateContextMenu and dispatches to
		// onContextItemSelected.
		registerForContextMenu(listView);	 
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		
		spinner_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.message_category,			
				R.layout.vsd_drop_down_item);
		
		message_category_spinner = (Spinner) rootView.findViewById(R.id.message_category_spinner);
		message_category_spinner.setAdapter(spinner_adapter);
		// Maps the stored category code to a spinner index; for example "AD" gives 5. An unknown
		// code gives -1, and the spinner keeps its default selection.
		int pos = get_message_category_id(app.collected_category);
		if (pos >= 0 ) {
			message_category_spinner.setSelection(pos);
		}
		message_category_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.i(getClass().getName(), "spinner selected: " + spinner_adapter.getItem(arg2) + arg2);
				// The index follows the order of R.array.message_category and is mapped back to a
				// category code in message_category_changed.
				message_category_changed(arg2);
			}		
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

		return rootView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo mi) {
		// Item ids are the 1-based array index: the first string gets id 1 (remove) and the second
		// gets id 2 (share). onContextItemSelected switches on those ids, so the array order must
		// match; any further strings get ids of 3 or more and do nothing.
		String[] items = getResources().getStringArray(R.array.collect_message_contenxt_menu_array);
		menu.setHeaderTitle(R.string.collect_message_contenxt_menu_title);
		int n = items.length;
		for (int i = 0; i < n; i++) {
			menu.add(Menu.NONE, i+1, Menu.NONE, items[i]);
		}
		super.onCreateContextMenu(menu, v, mi);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// While an APK download is in progress, every context action is ignored.
		if (adapter.apk_downloading) {
			return super.onContextItemSelected(item);
		}
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		final ViewHolder holder;
		if (info != null) {
			// The row view's tag is the adapter's ViewHolder, which carries pk_id of the
			// collection row and message_id of the source message.
			holder = (ViewHolder) info.targetView.getTag();
		} else {
			holder = null;
		}
		VsdApp app = (VsdApp) getActivity().getApplicationContext();
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();	

		switch (item.getItemId()) {
		// Deletes the row from collection by primary key, then sets collect=false on the matching
		// messages row so both tables agree.
		case 1:
			String del_where = "_id = ? ";
			String[] del_whereArgs = { "" + holder.pk_id };
			app.getDbHelper().deleteCollectedMessage(del_where,
					del_whereArgs);
			ContentValues values = new ContentValues();
			String where = "_id=? ";
			String[] whereArgs = { "" + holder.message_id };
			values.put("collect", false);
			// endTransaction commits only if setTransactionSuccessful was reached; if update
			// throws, the change is rolled back.
			db.beginTransaction();
			try {
				db.update("messages", values, where,
						whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			String query_where;
			String[] query_args;
			// If the deleted item was the last one in the filtered category, the category falls
			// back to "ALL" and the spinner moves to index 0. For example, deleting the only "AD"
			// entry gives count 0, so the list switches to all collected messages instead of
			// showing nothing.
			if (!app.collected_category.equals("ALL")) {
				query_where = "message_category=?";
				query_args = new String[] { app.collected_category };
				Cursor cursor = db.query(
						"collection",
						// The table to query
						null, // The columns to return
						query_where, // The columns for the WHERE clause
						query_args, // The values for the WHERE clause
						null, // don't group the rows
						null, // don't filter by row groups
						null // The sort order
						);
				int count = cursor.getCount();
				cursor.close();
				if (count == 0) {
					app.collected_category = "ALL";
					message_category_spinner.setSelection(0);
				}
			}
			
			// Requeries with the possibly reset category so the removed row disappears.
			refresh_adapter();
			adapter.notifyDataSetChanged();			
			break;
		case 2:
			Log.i("com.peldatra.vsapp.MqttService", "share to:  FIRST+6");
			share_to_in_html(holder);
			break;
		}

		return super.onContextItemSelected(item);
	}
	
	/**
	 * Repeats the query of onCreateView for the current category. swapCursor returns the adapter's
	 * previous cursor, which is closed here, so nothing may keep using an older cursor after this
	 * call.
	 */
	private void refresh_adapter() {
		VsdApp app = (VsdApp) getActivity().getApplicationContext();
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		String where;
		String[] args;
		String orderby = "timestamp DESC";
		if (app.collected_category.equals("ALL")) {
			where = null;
			args = null;
		} else {
			where = "message_category=?";
			args = new String[] { app.collected_category };
		}
		Cursor cursor = db.query(
				"collection", // The table to query
				null, // The columns to return
				where, // The columns for the WHERE clause
				args, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderby // The sort order
				);
		group_count = cursor.getCount();
		adapter.swapCursor(cursor).close();
	}

	/**
	 * Inflated with a null parent because ListView.addHeaderView supplies the layout params; the
	 * lint warning about that is suppressed.
	 */
	@SuppressLint("InflateParams")
	public View MakeHeaderView() {
		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.list_header_net_warning,
				null);
	}
	
	/**
	 * hide is true when MQTT is online. When MQTT is offline but the device has a connected
	 * network, the warning stays hidden and MqttService is started with its START action. Only
	 * with no connected network does the warning show and the list scroll back to the header.
	 */
	public void hide_net_warning(boolean hide) {
		if (hide) {
			headerItemContainer.setVisibility(View.GONE);
		} else {
			if (isNetworkAvailable()) {
				headerItemContainer.setVisibility(View.GONE);
				Intent intent_service = new Intent(getActivity(), MqttService.class);
				intent_service.setAction("com.peldatra.vsapp.MqttService.START");
				getActivity().startService(intent_service);
			} else {
				net_warning_text.setText(R.string.net_warning);
				headerItemContainer.setVisibility(View.VISIBLE);
				listView.setSelection(0);
			}
		}
	}

	public String getMessageCategoryTitle(String message_category) {

		 // Unknown codes, including "ALL", keep this default title.
		 String result = getActivity().getString(R.string.message_all);

		if (message_category.equals("MISS")) {
			result = getActivity().getString(R.string.message_miss);
		} else if (message_category.equals("EVENT")) {
			result = getActivity().getString(R.string.message_event);
		} else if (message_category.equals("MONTHLY")) {
			result = getActivity().getString(R.string.message_monthly);
		} else if (message_category.equals("AD")) {
			result = getActivity().getString(R.string.message_ad);
		} else if (message_category.equals("PK")) {
			result = getActivity().getString(R.string.message_pk);
		} else if (message_category.equals("AKP_UPGRADE")) {
			result = getActivity().getString(R.string.message_upgrade);
		}

		return result;
	}
	
	/**
	 * Returns the status column for the given id, or 0 when no row matches. On failure it removes
	 * the download saved under DL_ID and drops that key.
	 */
	private int queryDownloadStatus(long download_id) {
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(download_id);
		int status = 0;
		Cursor c = dm.query(query);
		if (c.moveToFirst()) {
			status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_FAILED:
				Log.v("down", "STATUS_FAILED");
				dm.remove(prefs.getLong(DL_ID, 0));
				prefs.edit().remove(DL_ID).commit();
				break;
			case DownloadManager.STATUS_PAUSED:
				break;
			case DownloadManager.STATUS_PENDING:
				break;
			case DownloadManager.STATUS_RUNNING:
				break;
			default:
				break;
			}
		}
		c.close();	
		return status;
	}
	
	private void queryDownloadStatus() {
		
		DownloadManager.Query query = new DownloadManager.Query();
		// A missing DL_ID queries id 0.
		query.setFilterById(prefs.getLong(DL_ID, 0));
		
		Cursor c = dm.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			// A failed download is removed from DownloadManager and forgotten, so a later
			// completion broadcast does not recheck it.
			case DownloadManager.STATUS_FAILED:
				dm.remove(prefs.getLong(DL_ID, 0));
				prefs.edit().remove(DL_ID).commit();
				break;
			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				break;			
			// Only a successful download leads to installFile; paused, pending and running states
			// wait for a later broadcast.
			case DownloadManager.STATUS_SUCCESSFUL:
				long dl_id = prefs.getLong(DL_ID, 0);
				Uri uri = dm.getUriForDownloadedFile(dl_id);
				dm.getMimeTypeForDownloadedFile(dl_id);
				installFile(uri);
				break;
			default:
				break;
			}
		}
		c.close();	
	}

	/**
	 * First deletes the collected message tied to this download (adapter.download_pk_id) and
	 * refreshes the list. Both preference keys are cleared at the end whether or not the installer
	 * opened, so a rejected APK is not offered again from this download.
	 */
	private void installFile(Uri uri) {
		VsdApp app = (VsdApp) getActivity()
				.getApplicationContext();
		
		String del_where = "_id = ? ";
		String[] del_whereArgs = { "" + adapter.download_pk_id};
		app.getDbHelper().deleteCollectedMessage(del_where,
				del_whereArgs);

		refresh_adapter();
		adapter.notifyDataSetChanged();
		
		// The installer opens only when verifyApkVersion accepts the file. FLAG_ACTIVITY_NEW_TASK
		// is added to the ACTION_VIEW intent before it is started.
		if (verifyApkVersion(uri)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
	        intent.setDataAndType(uri, "application/vnd.android.package-archive");
	        startActivity(intent);
		}

		prefs.edit().remove(APP_UPGRADE_ID).commit();
		prefs.edit().remove(DL_ID).commit();
	}
	
	
	/**
	 * Returns true only if the downloaded APK has the same package name as this app, a non-empty
	 * signature array equal to the installed one, and a strictly higher versionCode. For example,
	 * installed 12 and downloaded 12 gives the "already newest" toast and false; downloaded 13
	 * gives true. Each rejection shows its own toast.
	 */
	private boolean verifyApkVersion(Uri uri) {
		boolean result = true;
		PackageInfo info = null;
		PackageInfo apk_info = null;
		PackageManager pm = getActivity().getPackageManager();
		try {
			info = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			// The path comes from the id under DL_ID, not from the uri argument. This is why
			// installFile clears DL_ID only after calling this method.
			String apk_path = getDownloadedFilePath(prefs.getLong(DL_ID, 0));
			if (apk_path != null) {
				apk_info = pm.getPackageArchiveInfo(apk_path, PackageManager.GET_SIGNATURES);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// apk_info is null when the file path is missing or the archive cannot be parsed.
		if (apk_info == null || !info.packageName.equals(apk_info.packageName)
				|| apk_info.signatures == null || apk_info.signatures.length == 0
				|| !Arrays.equals(info.signatures, apk_info.signatures)) {
			String toast_msg = getActivity().getString(R.string.upgrade_invalid_package);			
			Toast toast = Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT);
			toast.show();
    		result = false;
    	} else {
    		String toast_msg;
    		if (info.versionCode > apk_info.versionCode) {
    			toast_msg = getActivity().getString(R.string.upgrade_version_lower_than);
    			Toast toast = Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT);
    			toast.show();
    			result = false;
    		} else if (info.versionCode == apk_info.versionCode) {
    			toast_msg = getActivity().getString(R.string.upgrade_version_alread_is_newest);
    			Toast toast = Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT);
    			toast.show();
    			result = false;
    		}
    	}

		return result;
	}
	
	/**
	 * Reads COLUMN_LOCAL_FILENAME for the id; returns null when DownloadManager has no row for it.
	 */
	private String getDownloadedFilePath(long download_id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(download_id);
		String path = null;
		Cursor c = dm.query(query);
		if (c.moveToFirst()) {
			path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
		}
		c.close();
		return path;
	}
	
	public boolean share_item_snap(View view) {
		
		Bitmap bitmap=Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        canvas.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        view.draw(canvas);
        
		byte[] B_images = new byte[0];
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
			B_images = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String saveDir = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "vsd";
		File dirfile = new File(saveDir);
		// mkdir creates only the last directory level, and its result is not checked.
		if (!dirfile.exists()) {
			dirfile.mkdir();
		}
		File file = new File(dirfile, "shared_temp.png");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(B_images);
		} catch (IOException e) {
			e.printStackTrace();
			return false; // share no empty or partial file
		}
		
		String path = file.getPath();
		path = "file://" + path;
		
		String share_title = getActivity().getString(R.string.share_to);
		Log.i("VsdApp ", "png file name:" + path);
		Uri uri = Uri.parse(path);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, share_title));				
		return true;
	}
	
	/**
	 * Fills the template placeholders in order (image, then title, content and datetime) with the
	 * row's image URL, title and the text currently shown in its views. It writes the result to
	 * vsd/shared_temp.html, overwriting earlier shares, and offers it through a chooser as
	 * text/html.
	 */
	public void share_to_in_html(ViewHolder holder) {
				
		String html = "<!DOCTYPE html><html><body>" +
				"<div class=\"icon\"><img src=\"%image%\" class=\"picture\">" +
				"<div class=\"title-body\" contenteditable=\"true\"><h4 class=\"massage-heading\">%title%</h4>%datetime%</div></div>" +
				"<div>%content%</div>" +
				"</body></html>";
		html = html.replace("%image%", holder.image_url);
		html= html.replace("%title%", holder.str_title).replace("%content%", holder.content.getText().toString()).replace("%datetime%", holder.date.getText().toString());
		
		String saveDir = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "vsd";
		File dirfile = new File(saveDir);
		if (!dirfile.exists()) {
			dirfile.mkdir();
		}
		File file = new File(dirfile, "shared_temp.html");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// String.getBytes encodes with the platform default charset. A write error is only
			// logged, and sharing continues with whatever the file holds.
			fos.write(html.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String path = file.getPath();
		path = "file://" + path;
		
		String share_title = getActivity().getString(R.string.share_to);
		Log.i(getClass().getName(), "html file name:" + path);
		Uri uri = Uri.parse(path);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, share_title));	
	}
	
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as unavailable; otherwise the network's connected state
		// decides.
		return (info == null) ? false : info.isConnected();
	}
	
	/**
	 * Handles a spinner position. Positions 0 to 6 map to category codes, and any other position
	 * changes nothing. Choosing a non-"ALL" category with no collected rows shows a toast and
	 * keeps the current category. For example, index 1 ("MISS") with no MISS rows gives count 0,
	 * the "no message" toast with the MISS title, and no requery.
	 */
	private void message_category_changed(int pos) {
		boolean refresh = true;
		VsdApp app = (VsdApp) getActivity()
				.getApplicationContext();
		String message_category = null;
		Log.i(getClass().getName(), "pos:" + pos);
		
		if (click_message_icon_event) {
			click_message_icon_event = false;
			TextView tv = (TextView)message_category_spinner.getSelectedView();
			// Shows the title of the still-active category on the spinner's visible text without
			// requerying.
			tv.setText(app.collected_category_title);
			Log.i(getClass().getName(), "click_message_icon_event: true ");
			return;
		}
		
		switch(pos) {
		case 0:
			message_category = "ALL";
			 break;
		case 1:
			message_category = "MISS";
			 break;
		case 2:
			message_category = "EVENT";
			 break;
		case 3:
			message_category = "MONTHLY";
			 break;
		case 4:
			message_category = "EVENT";
			 break;
		case 5:
			message_category = "AD";
			break;
		case 6:
			message_category = "PK";
			break;
		default: 
			refresh = false;
			break;
		}
		
		if (refresh) {
			SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
			String query_where = "message_category=?";
			String[] query_args = new String[] {message_category};
			Cursor cursor = db.query(
					"collection", 
					// The table to query
					null, // The columns to return
					query_where, // The columns for the WHERE clause
					query_args, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			int count = cursor.getCount();
			cursor.close();
			if (count == 0) {
				// "ALL" is exempt because the count query filters on the literal value "ALL"; here
				// "ALL" means no filter at all.
				if (!message_category.equals("ALL")) {refresh = false;
				String title = getMessageCategoryTitle(message_category);
				String fmt = getString(R.string.no_message_format);
				String tips = String.format(fmt, title);
				Toast toast = Toast.makeText(getActivity(), tips, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, -200);
				toast.show();}
			}
		}
		
		if (refresh) {
			app.collected_category = message_category;
			// The stored title is the spinner text at this position, and it is later written back
			// onto the spinner when the selection is changed from code.
			app.collected_category_title = message_category_spinner.getItemAtPosition(pos).toString();
			refresh_adapter();
			adapter.notifyDataSetChanged();
			Log.i(getClass().getName(), "refresh: " + refresh);
			// When online, the header is hidden, so index 1 is the first message; when offline,
			// index 0 keeps the warning in view.
			if (app.mqtt_online) {
				listView.setSelection(1);
			} else {
				listView.setSelection(0);
			}
		} else {
			// For this ArrayAdapter the item id equals the position. When index 5 is already
			// selected, no callback follows, so the flag is cleared here. Otherwise the flag makes
			// the callback from setSelection(5) only restore the previous title on the spinner.
			if (message_category_spinner.getSelectedItemId() == 5) {
				click_message_icon_event = false;
			} else {
				click_message_icon_event = true;
				message_category_spinner.setSelection(5);
			}
		}
	}
	
	/**
	 * Handles the icon-click broadcast, whose sender has already set app.collected_category; the
	 * list is requeried for it unconditionally. The spinner is then moved to index 5, where the
	 * flag set by the receiver suppresses a second requery, and its visible text is replaced with
	 * the stored category title.
	 */
	private void message_category_changed(String message_category) {	
		VsdApp app = (VsdApp) getActivity().getApplicationContext();
		Log.i(getClass().getName(), "message category changed: " + message_category);
		
		refresh_adapter();
		adapter.notifyDataSetChanged();
		if (app.mqtt_online) {
			listView.setSelection(1);
		} else {
			listView.setSelection(0);
		}
			
		if (message_category_spinner.getSelectedItemId() == 5) {
			click_message_icon_event = false;
		} else {
			message_category_spinner.setSelection(5);
		}
		
		TextView tv = (TextView)message_category_spinner.getSelectedView();
		tv.setText(app.collected_category_title);
	}
	
	/**
	 * Turns a category code into its spinner index, the reverse of the switch in
	 * message_category_changed. Unknown codes give -1, and no code gives index 4.
	 */
	private int get_message_category_id(String message_category) {
		int id = -1;
		if (message_category.equals("ALL")) {
			id = 0;
		} else if (message_category.equals("MISS")) {
			id = 1;
		} else if (message_category.equals("EVENT")) {
			id = 2;
		} else if (message_category.equals("MONTHLY")) {
			id = 3;
		} else if (message_category.equals("AD")) {
			id = 5;
		} else if (message_category.equals("PK")) {
			id = 6;
		}
		return id;
	}
	
}
