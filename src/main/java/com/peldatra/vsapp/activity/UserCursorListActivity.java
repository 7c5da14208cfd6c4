/*
 * Lists the rows of the "clients" table and lets the user pick one row or delete rows. Tapping a
 * row returns its pk_id with result code 100 and finishes. The context menu deletes one row by
 * _id, and the action mode's delete item removes every row. Both paths call refresh_adapter, which
 * requeries the table and updates the count in the action mode title. Back or the done button sets
 * to_finish_activity, so ending the action mode finishes the activity.
 */
package com.peldatra.vsapp.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;
import com.peldatra.vsapp.adapter.UserCursorListAdapter;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.sqlite.VsdMasterSqliteHelper;

public class UserCursorListActivity extends SherlockFragmentActivity {
	private ListView listView;
	protected ActionMode mActionMode;
	private boolean to_finish_activity = false;
	private UserCursorListAdapter adapter;
	/**
	 * Row count shown in the action mode title; onCreate sets it from the first cursor and
	 * refresh_adapter updates it.
	 */
	private int user_count = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_app);
		listView = (ListView)findViewById(R.id.ApplistView);
        // The cursor from this helper stays in the adapter until onDestroy or the first
        // refresh_adapter replaces it.
        VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
        SQLiteDatabase db = db_helper.getWritableDatabase();
        // All columns and rows are queried, and the cursor is handed to the adapter. The count is
        // read here and again after each delete, for the title.
        Cursor cursor = db.query("clients", null, null, null, null, null, null);
        user_count = cursor.getCount();
        
        adapter = new UserCursorListAdapter(this, cursor);
        listView.setAdapter(adapter);
        listView.setFocusable(true);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("com.peldatra.vsapp.MqttService", "user list---> position 000: "+position);
				// Each row view's tag is cast to the adapter's ViewHolder, and its pk_id
				// identifies the row.
				UserCursorListAdapter.ViewHolder holder = (UserCursorListAdapter.ViewHolder)view.getTag();
				
			    Intent intent = new Intent();
			    intent.putExtra("pk_id", holder.pk_id);
			    // Result code 100 with a "pk_id" extra is what the starting activity receives.
			    setResult(100, intent);
				
				finish();
			}
        });
	}
	
	@Override
	public void onDestroy() {
		// Closes whichever cursor the adapter holds at this point: the first one, or the last one
		// set by refresh_adapter.
		adapter.getCursor().close();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("com.peldatra.vsapp.MqttService", "AppInstallActivity: onOptionItemSelected.... ");
    	boolean ret;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            ret = true;
        	break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
	
	@Override
	protected void onStart() {
		super.onStart();

		// The action mode is started on each onStart; its menu, user_contextual_acb, holds the
		// delete item.
		mActionMode = this.startActionMode(mActionModeCallback);
		// For example, 3 rows give "ACME 用户列表 （3）". user_count is set in onCreate and by deletes.
		String title = "ACME 用户列表 （"+user_count+"）";
		mActionMode.setTitle(title);     
   
	    int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
	    View doneButton = findViewById(doneButtonId);
	    if (doneButton != null) doneButton.setOnClickListener(
	    		new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				Log.i("com.peldatra.vsapp.MqttService", "user list setOnclckListenre===========================");
	    				to_finish_activity = true;
	    				mActionMode = null;
	    				finish();
	    			}
	    		});
	    
	    // Returning false leaves the long press unconsumed, so the context menu registered in
	    // onCreate still opens.
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("setOnItemLongClickListener", "setOnItemLongClickListener");
				Log.i("com.peldatra.vsapp.MqttService", "user list---> position 111: "+position);
				return false;
			}
		});
	}
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {		        	       
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {		        
            MenuInflater mi = mode.getMenuInflater();
		    mi.inflate(R.menu.user_contextual_acb, menu);  
		    return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done.
        }
 
        // A fresh helper is opened on each click and closed in both branches before the method
        // returns true.
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {	        	
        	VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(UserCursorListActivity.this);
        	SQLiteDatabase db = db_helper.getWritableDatabase();
            switch (item.getItemId()) {
            case R.id.menu_message_item_delete:
            	// A null where clause deletes every row of clients, not just the selected ones.
            	db.delete("clients", null, null);
            	refresh_adapter();
            	db_helper.close();
            	break;
            default:
            	Log.i("com.peldatra.vsapp.MqttService", "AppInstallActivity: onActionItemClcked default.... ");
            	db_helper.close();
            	break;
            }
            return true;
        }

        // Ends the mode; the activity finishes only if Back or the done button set the flag first.
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            if(to_finish_activity == true) {
            	finish();
            }
            to_finish_activity = false;
            
        }
    };
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i("com.peldatra.vsapp.MqttService", "Login dispathchKey");
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			to_finish_activity = true;
			return super.dispatchKeyEvent(event);
			}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("用户管理");
		// Item id 2 is the one onContextItemSelected matches for a delete.
		menu.add(com.actionbarsherlock.view.Menu.NONE, 2, 1, "删除用户");

	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		android.widget.AdapterView.AdapterContextMenuInfo menuInfo = 
				(android.widget.AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		UserCursorListAdapter.ViewHolder holder = null;
		
		
		if(menuInfo != null) {
			Log.i("com.peldatra.vsapp.MqttService", "message list---> position 3333: "+menuInfo.position);
			// The long-pressed row's view tag supplies the pk_id of the row to delete.
			holder = (UserCursorListAdapter.ViewHolder)menuInfo.targetView.getTag();
		}
		
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();

		// pk_id is matched against _id as a bound argument; for example, pk_id 7 becomes "7" and
		// deletes the row whose _id is 7.
		String where = "_id = ? ";
		String[] seletionArgs = {holder.pk_id+""};
		
		switch(item.getItemId()) {
		case 2:
			Log.i("com.peldatra.vsapp.MqttService", "message list longclick:  FIRST+1");
			db.delete("clients", where, seletionArgs);
			refresh_adapter();
			break;

		}
		// The helper is closed after the switch whatever the item id, and only after
		// refresh_adapter has read from the app's own helper.
		db_helper.close();
		return super.onContextItemSelected(item);
	}

	// Shows the clients rows as they are now, with their count in the title. The app's master
	// helper stays open, so the new cursor outlives this call; changeCursor closes the old one.
	private void refresh_adapter() {
		adapter.changeCursor(((VsdApp) getApplication()).getMasterDbHelper().getReadableDatabase()
				.query("clients", null, null, null, null, null, null));
		user_count = adapter.getCount();
		if (mActionMode != null)
			mActionMode.setTitle("ACME 用户列表 （"+user_count+"）");
	}
}
