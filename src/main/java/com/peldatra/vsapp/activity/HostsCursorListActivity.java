/*
 * Lists the rows of the SQLite "hosts" table and lets the user make one host the default, delete a
 * host, or add a new one. Tapping a row or choosing the default entry in the long-press menu
 * clears is_default on every row and then sets it on the chosen row. The action mode's add item
 * opens NewHostEditActivity, and the returned extras are inserted as a new row. After each
 * database change, refresh_adapter re-queries the table, swaps the adapter's cursor and writes the
 * row count into the action mode title, so mActionMode must exist before it runs. A nested
 * AsyncTask posts to a server and merges the host list it returns into the table, matching rows by
 * addr.
 */
package com.peldatra.vsapp.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;
import com.peldatra.vsapp.adapter.HostsCursorListAdapter;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.sqlite.VsdMasterSqliteHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the list adapter's cursor and the contextual action bar, which stays open while the
 * activity is visible and acts as its title bar.
 */
public class HostsCursorListActivity extends SherlockFragmentActivity {
	private HostsCursorListAdapter adapter;
	private ListView listView;
	/**
	 * Row count from the latest query of "hosts", shown in the action mode title.
	 */
	private int row_count;
	private int next_pk_id;
	/**
	 * Read and reset in onDestroyActionMode, so destroying the action mode finishes the activity
	 * only when this was set first.
	 */
	private boolean to_finish_activity = false; //点击了回退键或者“完成”，都为true，要结束这个activity
	private BitmapDrawable host_drawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host_list);
		listView = (ListView) findViewById(R.id.ApplistView);

		
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		// All columns, in table order; the adapter owns this cursor until refresh_adapter swaps it
		// out and closes it.
		Cursor cursor = db.query("hosts", null, null, null, null, null, null);
		row_count = cursor.getCount();
		adapter = new HostsCursorListAdapter(this, cursor);
		listView.setAdapter(adapter);
		listView.setFocusable(true);
	
		// A ListView keeps a single item-click listener, so the one set in onStart replaces this
		// logging-only listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Log.i("com.peldatra.vsapp.MqttService", "message list---> position 000: " + arg2);

			}
		});

		// Long-pressing a row opens the menu built in onCreateContextMenu, because the long-click
		// listener set in onStart returns false and does not consume the press.
		registerForContextMenu(listView);
	}

	@Override
	public void onDestroy() {
		// This is the newest cursor, since refresh_adapter closes each cursor it replaces.
		Cursor cursor = adapter.getCursor();
		cursor.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		if (item.getItemId() == android.R.id.home) {
			this.finish(); // similar to click on the back key.
			rc = true;
		} else {

			rc = super.onOptionsItemSelected(item);
		}

		return rc;
	}

	protected ActionMode mActionMode;

	@Override
	protected void onStart() {

		super.onStart();
		Log.i("com.peldatra.vsapp.MqttService", "InformMessageListActivity on start.... ");
		// Started before refresh_adapter is called, because refresh_adapter sets the title on
		// mActionMode and would fail on null.
		mActionMode = startActionMode(mActionModeCallback);
		
		VsdApp app  = (VsdApp) getApplicationContext();
		app.get_default_host();
		refresh_adapter(); //更新标题， 更新listView

		// Looks up the platform's action-mode close button by resource name; if no such view is
		// found, no click listener is attached.
		int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View doneButton = findViewById(doneButtonId);
		if (doneButton != null)
			doneButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("com.peldatra.vsapp.MqttService", "message list setOnclckListenre===========================");
					to_finish_activity = true;
					mActionMode = null;
					HostsCursorListActivity.this.finish(); // 结束activity

				}
			});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("setOnItemLongClickListener", "setOnItemLongClickListener");
				Log.i("com.peldatra.vsapp.MqttService", "message list---> position 111: " + position);

				return false;
			}

		});

		// below block for onItemClick
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row view's tag is the adapter's ViewHolder, and its pk_id is the row's _id
				// used in the update below.
				HostsCursorListAdapter.ViewHolder holder = (HostsCursorListAdapter.ViewHolder) (arg1.getTag());
				
				VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(HostsCursorListActivity.this);
				SQLiteDatabase db = db_helper.getWritableDatabase();
				String where_clause = "_id = ? ";
				String[] where_args = { ("" + holder.pk_id) };
				ContentValues upv = new ContentValues();
				// Two updates keep a single default: the first clears every row, then the same
				// ContentValues has is_default overwritten to true and applies only to the
				// selected _id.
				upv.put("is_default", false);
				db.update("hosts", upv, null, null); //所有记录is_default为false
				
				upv.put("is_default", true);
				db.update("hosts", upv, where_clause, where_args); //只有被选中的记录is_default为true
				db_helper.close();
				//更新UI，刷新标题，当前主机名 。adapter
				refresh_adapter();			
				// The adapter already holds the new cursor, so this only redraws the rows.
				adapter.notifyDataSetChanged();
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("InformMessageListActivity", "requestCode:" + requestCode + "resultCode:" + resultCode);
		// The result code, not the request code, decides whether the returned extras are saved.
		if (resultCode == 100) {
			if (resultCode == 100) {
				String hostname = data.getStringExtra("hostname");
				String hostaddr = data.getStringExtra("hostaddr");
				boolean is_default_host = data.getBooleanExtra("is_default", false);
				save_host_to_sqlite(hostname, hostaddr, is_default_host);
				/******************** update adapter ****************/
				refresh_adapter();
			}

		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When the action mode is open, Back closes it first, and this flag makes
		// onDestroyActionMode finish the activity as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			to_finish_activity = true;

		// ActionBarSherlock gets the key first; the framework handles it only if Sherlock does not
		// consume it.
		return (getSherlock().dispatchKeyEvent(event) || super.dispatchKeyEvent(event));
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.hosts_contextual_acb, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu needed no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_item_add_host:
				Intent intent = new Intent(HostsCursorListActivity.this, NewHostEditActivity.class);
				// onActivityResult saves a host only when the result code is 100.
				HostsCursorListActivity.this.startActivityForResult(intent, 100);
				break;

			
			default:
				Log.i("com.peldatra.vsapp.MqttService", "InformMessageListActivity: onActionItemClcked default.... ");

			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			// The flag is cleared afterwards, so a later action-mode teardown does not end the
			// activity unless the flag is set again.
			if (to_finish_activity) // 点击“完成”按钮后,结束这个activity
				HostsCursorListActivity.this.finish();
			to_finish_activity = false;
		}
	};


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo mi) {
		// shown on long click on a listView item.
		menu.setHeaderTitle(getString(R.string.menu_host_title));
		// Item ids 2 and 3 are the values switched on in onContextItemSelected.
		menu.add(0, 2, 1, getString(R.string.menu_host_default));
		menu.add(0, 3, 2, getString(R.string.menu_host_delete));
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The menu info identifies the long-pressed row, and its view's ViewHolder supplies the
		// _id used in the where clause.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		HostsCursorListAdapter.ViewHolder holder = null;
		if (menuInfo != null) {
			int pos = menuInfo.position;
			holder = (HostsCursorListAdapter.ViewHolder) menuInfo.targetView.getTag();
			String host_name = holder.name.getText().toString();
			Log.i("com.peldatra.vsapp.MqttService", "host name: " + host_name);
		}
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		String where_clause = "_id = ? ";
		String where_args[] = { ("" + holder.pk_id) };

		switch (item.getItemId()) {
		// Uses the same clear-then-set update pair as the row tap, so exactly one row ends up
		// marked default.
		case 2: // set default
			ContentValues upv = new ContentValues();
			upv.put("is_default", false);
			db.update("hosts", upv, null, null);
			
			upv.put("is_default", true);
			db.update("hosts", upv, where_clause, where_args);
			//更新UI，刷新标题，当前主机名 。adapter
			refresh_adapter();			
			adapter.notifyDataSetChanged();
			
			break;
		case 3: // delete
			Log.i("com.peldatra.vsapp.MqttService", "message list longclick:  FIRST+1");
			db.delete("hosts", where_clause, where_args);
			refresh_adapter();
			adapter.notifyDataSetChanged();

		}

		db_helper.close();
		// Returns the superclass result after handling the item.
		return super.onContextItemSelected(item);
	}

	private void save_host_to_sqlite(String hostname, String hostaddr, boolean is_default_host) {
		VsdApp application = (VsdApp) getApplication();
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		// Clearing the old default first makes the inserted row the only default when
		// is_default_host is true.
		if (is_default_host) {//要增加的记录是默认主机，先更新老的默认主机，让它不再是默认主机
			ContentValues upv = new ContentValues();
			upv.put("is_default", false);
			db.update("hosts", upv, null, null); //所有记录is_default为false
		}
		ContentValues values = new ContentValues();
		values.put("name", hostname);
		values.put("addr", hostaddr);
		values.put("is_default", is_default_host);

		// "_id" is the null-column hack argument to insert.
		db.insert("hosts", "_id", values);
		db_helper.close();
	}

	/**
	 * Runs the server fetch on a worker thread; onPostExecute runs on the UI thread, where
	 * refresh_adapter can update the list and title.
	 */
	public class FetchHostListAsyncTask extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected Long doInBackground(Integer... params) {
			fetch_host_list();
			return null;
		}
		@Override
		protected void onPostExecute(Long result) {
			refresh_adapter();
		}
		
		public boolean fetch_host_list() {
			// An empty JSON object, so the request body is "{}".
			JSONObject parmas = new JSONObject();
			HttpClient client = new DefaultHttpClient();
			VsdApp app = (VsdApp) getApplicationContext();
			HttpPost httpPost = new HttpPost("http://" + app.HOST + ":9901/FETCH_HOST_LIST");
			httpPost.addHeader("Content-Type", "application/json");
			boolean result = false;
			VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(HostsCursorListActivity.this);
			SQLiteDatabase db = db_helper.getWritableDatabase();
			try {
				httpPost.setEntity(new StringEntity(parmas.toString(), "utf-8"));
				HttpResponse response = client.execute(httpPost);
				int code = response.getStatusLine().getStatusCode();
				// Only a 2xx reply is parsed. A body without "host_list" or "error_code" throws a
				// JSONException, which is caught below and leaves result false.
				if (code >= 200 && code < 300) {
					String rev = EntityUtils.toString(response.getEntity());
					try {
						JSONObject obj = new JSONObject(rev);
						JSONArray jarr = obj.getJSONArray("host_list");
						if (obj.getInt("error_code") == 0) {
							int host_list_length = 0 ;
							host_list_length = jarr.length();
							for (int i = 0; i < host_list_length; i++) {								
								JSONObject job = jarr.getJSONObject(i);
								String name = job.getString("name");
								String addr = job.getString("addr");
								String where = "addr=? ";
								String[] where_args = {addr};
								Cursor cursor = db.query("hosts", null, where, where_args, null, null, null);
								if (cursor.getCount() > 0) {
									ContentValues upv = new ContentValues();
									upv.put("name", name);
									db.update("hosts", upv, where, where_args);
								}else{
									ContentValues values = new ContentValues();
									values.put("name", name);
									values.put("addr", addr);
									values.put("is_default", false);
									db.insert("hosts", "_id", values);
								}
								cursor.close();
							}
							// True only when error_code is 0 and every entry was merged without an
							// exception.
							result = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the HTTP connections are shut down and the
				// database helper is closed either way.
				client.getConnectionManager().shutdown();
				db_helper.close();
			}
			return result;
		}
	}

	/**
	 * Re-reads every row of "hosts". For example, with 3 rows the title becomes the
	 * title_host_list string followed by "（3）".
	 */
	private void refresh_adapter() {
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		Cursor cursor = db.query("hosts", null, null, null, null, null, null); 
		row_count = cursor.getCount();

		// swapCursor hands back the previous cursor, and it is closed here so that only the
		// adapter's current cursor stays open.
		Cursor old_cursor  = adapter.swapCursor(cursor);			
		old_cursor.close();		

		String hoststr = getString(R.string.title_host_list);
		hoststr += "（" + row_count + "）";
		mActionMode.setTitle(hoststr);
	}
}
