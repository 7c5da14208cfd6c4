/*
 * Shows the rows of the SQLite "messages" table in a list, filtered by a category code kept on the
 * application object, and keeps that list current as broadcasts arrive. onCreateView runs the
 * first query and builds the adapter and category spinner. Spinner picks and folder-icon
 * broadcasts both go through the message_category_changed overloads, which update the app's
 * category and call refresh_adapter to requery. Long-pressing a row opens a context menu to share
 * a snapshot, favorite a category in the background, or delete rows after a confirmation dialog. A
 * download-complete receiver checks the stored download, checks the APK's package and version, and
 * starts installation if the checks pass. The click_message_icon_event flag and the fields copied
 * during a long press carry state between callbacks, so the order of those callbacks matters.
 */
package com.peldatra.vsapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.adapter.VsdMessageCursorListAdapter;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.service.MqttService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends Fragment {


    private int group_count = 0;
    /**
     * Set when code, not the user, is about to change the spinner. The next onItemSelected call
     * then only relabels the selected view and clears the flag, without requerying or touching the
     * app's category.
     */
    private boolean click_message_icon_event = false;

    /**
     * Non-selectable list header at adapter position 0. That is why the list scrolls to position 1
     * when MQTT is online and to position 0 when the warning is shown.
     */
    private View headerView;// 网络警告列表头
    /**
     * Toggled between GONE and VISIBLE by hide_net_warning, so the header row stays in the list
     * but can collapse.
     */
    private View headerItemContainer;
    private TextView net_warning_text;

    public static final String ARG_PLANET_NUMBER = "planet_number";


    private VsdMessageCursorListAdapter adapter;
    private SharedPreferences prefs;
    private DownloadManager dm;
    /**
     * Preference key holding the DownloadManager id of the APK download. Both queryDownloadStatus
     * overloads and verifyApkVersion read it, and it is removed after a failure or after
     * installFile.
     */
    private static  final String DL_ID = "VsdApkDownloadId";
    /**
     * Only removed in installFile; no shown code in this class writes it.
     */
    private static  final String APP_UPGRADE_ID = "VsAppUpgradeID";

    private SpinnerAdapter spinner_adapter;
    private Spinner message_category_spinner;

    private ListView listView;

    // 给菜单传值的临时变量
    static String message_category_name = null;
    /**
     * Seconds since the epoch. onCreateContextMenu overwrites it with the long-pressed row's
     * timestamp, and delete option 7 reads it.
     */
    long timestamp = System.currentTimeMillis()/1000;


    /**
     * Receivers are registered on the activity here and unregistered in onDetach. Each register
     * needs its matching unregister, because unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The message receiver refreshes the list only when the intent carries
        // MQTT_MESSAGE_ARRIVED=true.
        activity.registerReceiver(this.mMessageReceiver,
                new IntentFilter("com.peldatra.vsapp.MQTT_NEW_MESSAGE"));

        activity.registerReceiver(this.mMqttOnlineReceiver,
                new IntentFilter("MQTT_ONLINE_STATE_CHANGE"));

        activity.registerReceiver(this.mFetchImageDoneReceiver,
                new IntentFilter("FETCH_IMAGE_DONE"));

        // 点击tab文件夹图标的 事件
        activity.registerReceiver(this.mClickIconReceiver,
                new IntentFilter("ICON_BE_CLICKED"));

        activity.registerReceiver(this.mClickCollectReceiver,
                new IntentFilter("COLLECT_CHANGED"));
        
        
    }

    @Override
    public void onDetach() {
        // super.onDetach() is called last so getActivity() is still attached while the five
        // receivers from onAttach are removed.
        getActivity().unregisterReceiver(mMessageReceiver);
        getActivity().unregisterReceiver(mMqttOnlineReceiver);
        getActivity().unregisterReceiver(mFetchImageDoneReceiver);
        getActivity().unregisterReceiver(mClickIconReceiver);
        getActivity().unregisterReceiver(mClickCollectReceiver);
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only a default branch exists, so every item is logged and then handled by the
        // superclass.
        switch (item.getItemId()) {
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                Log.i("MessageFragment --- > onOptionsItemSelected", "item ID:" + item.getItemId() );
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vsd_message, container, false);

        String[] column = null;
        String selection = null;
        String[] selectionArgs = null;
        String orderBy = "timestamp DESC";

        VsdApp app = ((VsdApp)getActivity().getApplicationContext());

        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();

        // "ALL" means no WHERE clause. Any other code filters on the message_category column, the
        // same rule refresh_adapter uses.
        if(app.message_category.equals("ALL")) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = "message_category=?";
            selectionArgs = new String[]{app.message_category};
        }
        // The adapter takes ownership of this cursor. refresh_adapter later closes it when
        // swapping in a new one.
        Cursor cursor = db.query("messages", column, selection, selectionArgs,null,null,orderBy);

        listView = (ListView) rootView.findViewById(R.id.ApplistView);
        listView.setHeaderDividersEnabled(true);

        headerView = MakeHeaderView();
 		headerItemContainer = headerView.findViewById(R.id.item_container);
 		net_warning_text = (TextView) headerView.findViewById(R.id.net_warning);

		// Header is added before setAdapter, which older ListView versions require.
		// isSelectable=false keeps it from being clicked.
		listView.addHeaderView(headerView, null, false);

        adapter = new VsdMessageCursorListAdapter(getActivity(), cursor);
        listView.setAdapter(adapter);

        String title  = getActivity().getString(R.string.title_message);

        getActivity().setTitle(title);
        // Long presses on rows, but not on the header, lead to onCreateContextMenu.
        registerForContextMenu(listView);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        spinner_adapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.message_category,
                        R.layout.vsd_drop_down_item);

        message_category_spinner = (Spinner) rootView.findViewById(R.id.message_category_spinner);
        message_category_spinner.setAdapter(spinner_adapter);

        // Codes without a spinner entry give -1, and the spinner then stays on position 0. For
        // example, "EVENT" gives 2 and an unknown code gives -1.
        int pos = get_message_category_id(app.message_category);


        if (pos >= 0) {
            message_category_spinner.setSelection(pos);
        }

        // Spinner reports its current selection after layout, so message_category_changed also
        // runs once for the initial position even though the listener is set after setSelection.
        message_category_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                Log.i(this.getClass().getName(),
                        "spinner selected: " + spinner_adapter.getItem(arg2)+ arg2);

                // arg2 is the spinner position; message_category_changed(int) maps it to a
                // category code.
                message_category_changed(arg2);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        return rootView;
    }

    
    @Override
    public void onPause() {
        VsdApp app;
        app = (VsdApp) getActivity().getApplication();
        // Leaving the screen zeroes the app's unread counter and cancels every notification this
        // app has posted.
        app.resetMessageNum();


        NotificationManager nm;
        nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancelAll();

        // Paired with the registration in onResume, so download completion is only handled while
        // this fragment is resumed.
        getActivity().unregisterReceiver(download_receiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        VsdApp app;
        app = (VsdApp) getActivity().getApplication();

        // When MQTT is offline, this also checks connectivity and may start MqttService, so it
        // runs on each resume.
        hide_net_warning(app.mqtt_online);
        
        
        getActivity().registerReceiver(download_receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        super.onResume();
    }


    /**
     * The pressed row's category name and timestamp are copied into fields here. The submenu items
     * 5 to 8 can arrive in onContextItemSelected without menu info, so those cases read these
     * fields instead of a ViewHolder.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo mi) {
        String[] items = getResources().getStringArray(R.array.message_contenxt_menu_array);
        String[] sub_items = getResources().getStringArray(R.array.message_contenxt_submenu_array);
        menu.setHeaderTitle(R.string.message_contenxt_menu_title);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)mi;


        VsdMessageCursorListAdapter.ViewHolder holder = (VsdMessageCursorListAdapter.ViewHolder)info.targetView.getTag();

        message_category_name = holder.message_category_name;
        timestamp = holder.timestamp;

        // Top-level ids are 1 to 3, taken from items[0..2]. Id 3, which deletes the single
        // message, is left out for a collected row, so such a row only offers ids 1 and 2.
        for(int i=0; i < 3; i++) {
            if (i == 2 && holder.is_collected == true) { continue; }
            menu.add(Menu.NONE, i+1 , Menu.NONE, items[i]);
        }

        // Submenu id 4 holds ids 5 to 8, matching sub_items[0..3], and these map to the bulk
        // deletes in onContextItemSelected.
        SubMenu delete_submenu = menu.addSubMenu(Menu.NONE, 4, Menu.NONE, items[3]);

        for(int i =0; i < 4; i++) {
            delete_submenu.add(Menu.FIRST, i+5, Menu.FIRST, sub_items[i]);
        }

        super.onCreateContextMenu(menu, v, mi);
    }

    public boolean onContextItemSelected(MenuItem item) {

        // While the adapter reports an APK download in progress, every menu choice is ignored.
        if (adapter.apk_downloading == true) {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo info = null;

        info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        VsdMessageCursorListAdapter.ViewHolder holder = null;

        // info is null for submenu selections, so holder stays null there. Only cases 1 and 3,
        // which come from top-level items, dereference holder.
        if (info != null)
            holder = (VsdMessageCursorListAdapter.ViewHolder)(info.targetView.getTag());

        // 是否点击了某些菜单
        boolean confirm_dialog = false;
        String dialog_msg = null;
        String where = null;
        String[] selectionArgs = null;

        VsdApp app;

        app = (VsdApp)getActivity().getApplicationContext();

        switch(item.getItemId()) {

            case 1:
            	//创建快照
            	
            	Toast.makeText(getActivity(), "222", 2000).show();

                // Renders the pressed row's layout into a PNG and opens a share chooser for it.
                share_item_snap(holder.layout);
                break;
            case 2:
            	//按分类收藏
                FavoriteAsyncTask asyncTask = new FavoriteAsyncTask ();
                // Uses the category name saved at long-press time. The database work runs off the
                // UI thread behind a progress dialog.
                asyncTask.execute(message_category_name);

                break;

            case 3:
                // 只删除未收藏的消息
                where = "_id = ? AND collect = ? ";
                selectionArgs = new String[] {String.valueOf(holder.pk_id), String.valueOf(0)};
                dialog_msg = getActivity().getString(R.string.confirm_delete_this_message);
                confirm_dialog = true;
                break;

            case 5:

                /* 集合是不允许删除的 */

                where = "message_category_name = ? AND collect = ? ";
                // Removes every uncollected message that shares the pressed row's category name,
                // not only the pressed row.
                selectionArgs = new String[] {message_category_name, String.valueOf(0)};
                dialog_msg = String.format(getActivity().getString(R.string.confirm_delete_this_category),
                        message_category_name);
                confirm_dialog = true;
                break;

            case 6:
                /* 集合是不允许删除的 */

                // 删除本月以前的消息
                Calendar cl = Calendar.getInstance();
                // Moves to day 1 of the current month at 00:00:00 local time. Milliseconds are not
                // reset, but dividing by 1000 drops them. For example, 15:42:10.345 on any day
                // becomes 00:00:00.345 on day 1, which is the whole second at midnight.
                cl.set(Calendar.DAY_OF_MONTH, 1);
                cl.set(Calendar.HOUR_OF_DAY, 0);
                cl.set(Calendar.MINUTE, 0);
                cl.set(Calendar.SECOND, 0);

                long befortimestamp= cl.getTimeInMillis()/1000;

                where = "timestamp < ? AND collect = ? ";
                selectionArgs = new String[] {String.valueOf(befortimestamp), String.valueOf(0)};
                dialog_msg = getActivity().getString(R.string.confirm_delete_before_this_month);

                confirm_dialog = true;
                break;
            case 7:
                /* 集合是不允许删除的 */

                // 所选消息当天的最后时刻
                Calendar cl_this_day = Calendar.getInstance();
                // Stored timestamps are in seconds, so they are multiplied by 1000 for Calendar.
                cl_this_day.setTimeInMillis(timestamp * 1000);

                cl_this_day.set(Calendar.HOUR_OF_DAY, 23);
                cl_this_day.set(Calendar.MINUTE, 59);
                cl_this_day.set(Calendar.SECOND, 59);
                cl_this_day.set(Calendar.MILLISECOND, 999);


                // Division truncates the 999 ms, so the bound is 23:59:59 of the pressed row's day
                // in seconds. Because the comparison is a strict less-than, rows stamped at
                // exactly that second are kept.
                long before_this_day_timestamp = cl_this_day.getTimeInMillis()/1000;

                where = "timestamp < ? AND collect = ? ";
                selectionArgs = new String[] {String.valueOf(before_this_day_timestamp), String.valueOf(0)};

                Date dt = new Date(cl_this_day.getTimeInMillis());

                // Formats the bound in the device locale's medium date style for the confirmation
                // text.
                java.text.DateFormat df = DateFormat.getMediumDateFormat(getActivity().getApplicationContext());

                String date_str =df.format(dt);

                dialog_msg = String.format(
                        getActivity().getString(R.string.confirm_delete_before_this_day),
                        date_str);

                confirm_dialog = true;
                break;
            case 8:
                /* 集合是不允许删除的 */
                where = "collect = ? ";
                // Deletes all uncollected messages in every category.
                selectionArgs = new String[] {String.valueOf(0)};
                dialog_msg = getActivity().getString(R.string.confirm_delete_all_messagses);
                confirm_dialog = true;
                break;

            default:
                break;

        }

        // Nothing is deleted yet. The dialog's confirm button runs the delete with this WHERE
        // clause and arguments, then refreshes the list.
        if (confirm_dialog) {
            confirm_delete_dialog(dialog_msg, where, selectionArgs);
        }

        return super.onContextItemSelected(item);

    }


    private void refresh_adapter() {
        // Requeries with the same category filter as onCreateView. swapCursor hands back the
        // previous cursor, which is closed right away so it does not stay open.
        VsdApp app = ((VsdApp)getActivity().getApplicationContext());

        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        String[] column = null;
        String selection;
        String[] selectionArgs;
        String orderBy = "timestamp DESC";
        Cursor cursor;


        if(app.message_category.equals("ALL")) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = "message_category=?";
            selectionArgs = new String[]{app.message_category};
        }


        cursor = db.query("messages", column, selection, selectionArgs,null,null,orderBy);

        adapter.swapCursor(cursor).close();
    }


	
    /* 网络警告列表头 */
    public View MakeHeaderView() {
    	// Inflated with no parent; ListView gives the view its layout params when it is added as a
    	// header.
    	Context context = getActivity();
    	
    	return LayoutInflater.from(context).inflate(R.layout.list_header_net_warning, null);
    	
    }

    /**
     * Pass true when MQTT is online, which hides the warning. When offline with a network
     * available, the warning stays hidden and MqttService is asked to start. With no network, the
     * warning text is shown and the list scrolls to the header.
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


    /**
     * Maps category codes to localized titles. Codes not in the chain, "ALL" included, return
     * app.message_category_title, so the initial message_all value is replaced on every path.
     */
    public String getMessageCategoryTitle(String message_category) {
        VsdApp app;

        app = (VsdApp)getActivity().getApplicationContext();


        String title = getActivity().getString(R.string.message_all);

        if (message_category.equals("MISS")) {
            title = getActivity().getString(R.string.message_miss);
        } else if (message_category.equals("EVENT")) {
            title = getActivity().getString(R.string.message_event);
        } else if (message_category.equals("MONTHLY")) {
            title = getActivity().getString(R.string.message_monthly);
        } else if (message_category.equals("AD")) {
            title = getActivity().getString(R.string.message_ad);
        } else if (message_category.equals("PK")) {
            title = getActivity().getString(R.string.message_pk);
        } else if (message_category.equals("AKP_UPGRADE")) {
            title = getActivity().getString(R.string.message_upgrade);
        } else {
            title = app.message_category_title;
        }

        return  title;
    }

    /**
     * While adapter.apk_downloading is set, newly arrived messages are not shown until a later
     * refresh.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //下载 APK 不自动刷新

            if (adapter.apk_downloading == true) {
                return;
            }
            boolean updateUI = intent.getBooleanExtra("MQTT_MESSAGE_ARRIVED", false);
            if(updateUI) {
            	refresh_adapter();
                adapter.notifyDataSetChanged();
            }
        }
    };
    
    /**
     * The online extra defaults to false, so an intent without it shows or re-checks the network
     * warning.
     */
    private final BroadcastReceiver mMqttOnlineReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean mqtt_online = intent.getBooleanExtra("online", false);
			hide_net_warning(mqtt_online);
		}
	};
	
	
	/**
	 * Refreshes so rows can pick up images that have finished fetching.
	 */
	private final BroadcastReceiver mFetchImageDoneReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean fetch_image_done = intent.getBooleanExtra("FETCH_IMAGE_DONE", false);
			if(fetch_image_done) {
            	refresh_adapter();
                adapter.notifyDataSetChanged();
            }
		}
	};
	

    /**
     * Returns the DownloadManager status for download_id, or 0 when no row matches. On
     * STATUS_FAILED it removes the download stored under DL_ID, not necessarily download_id, and
     * clears that key.
     */
    private int queryDownloadStatus(long download_id) {


        DownloadManager.Query query = new DownloadManager.Query();
        //query flter by id
        query.setFilterById(download_id);

        int download_status = 0;

        // moveToFirst is false for an empty cursor, so an unknown id leaves the status at 0.
        Cursor c = dm.query(query);
        if (c.moveToFirst()) {
            download_status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch(download_status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    break;
                case DownloadManager.STATUS_FAILED:

                    Log.v("down", "STATUS_FAILED");

                    dm.remove(prefs.getLong(DL_ID, 0));
                    prefs.edit().remove(DL_ID).commit();

                    break;
            }
        }
        c.close();

        return download_status;
    }


    /**
     * Checks the download stored under DL_ID. Paused, pending and running states do nothing.
     * Success goes to installFile; failure removes the download and clears the key.
     */
    private void queryDownloadStatus() {


        DownloadManager.Query query = new DownloadManager.Query();
        //query flter by id
        query.setFilterById(prefs.getLong(DL_ID, 0));

        Cursor c = dm.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch(status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.v("down", "下载完成");

                    long dl_id = prefs.getLong(DL_ID, 0);
                    // Both lookups use the stored id; the URI and MIME type are only logged before
                    // installation.
                    Uri uri = dm.getUriForDownloadedFile(dl_id);
                    String mimetype = dm.getMimeTypeForDownloadedFile(dl_id);
                    Log.v("mime type: ", mimetype);
                    Log.v("dl uri: ", uri.toString());
                    Log.v("dl uri0->path: ", uri.getPath());

                    installFile(uri);

                    break;
                case DownloadManager.STATUS_FAILED:

                    Log.v("down", "STATUS_FAILED");

                    dm.remove(prefs.getLong(DL_ID, 0));
                    prefs.edit().remove(DL_ID).commit();

                    break;
            }
        }
        c.close();
    }

    /**
     * Removes the message row tied to the download (adapter.download_pk_id) and refreshes the list
     * before the version check. The row is therefore gone whether or not installation starts, and
     * both preference keys are cleared either way.
     */
    private void installFile(Uri uri) {

        VsdApp app = ((VsdApp)getActivity().getApplicationContext());

        String where = "_id = ? ";
        String[] selectionArgs = new String[] {String.valueOf(adapter.download_pk_id)};


        app.getDbHelper().deleteMessage(where, selectionArgs);

        // 更新UI
        refresh_adapter();
        adapter.notifyDataSetChanged();


        if (verifyApkVersion(uri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets the package installer start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            startActivity(intent);
        }


        prefs.edit().remove(APP_UPGRADE_ID).commit();
        prefs.edit().remove(DL_ID).commit();

    }

    /**
     * Compares the installed package with the APK at the download's local file path. Installed
     * versionCode 12 against an APK of 12 gives "already newest" and false; 11 gives "lower" and
     * false; 13 gives true. A missing download row or an unreadable archive leaves apk_info null,
     * which is reported as an invalid package.
     */
    private boolean verifyApkVersion(Uri uri) {

        PackageInfo info = null;
        PackageInfo apk_info = null;

        PackageManager pm = getActivity().getPackageManager();

        try {
            info = pm.getPackageInfo(getActivity().getPackageName(),0);

            // the file DownloadManager wrote (/Download/, maybe renamed vsapp-1.apk)
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(prefs.getLong(DL_ID, 0)));
            // An empty cursor means no matching download, so apk_info stays null.
            if (c.moveToFirst())
                apk_info = pm.getPackageArchiveInfo(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)),
                        PackageManager.GET_ACTIVITIES);
            c.close();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String toast_msg;
        Toast toast;

        // 验证包名是否一致


        if (apk_info == null || info.packageName.equals(apk_info.packageName) == false) {

            toast_msg = getActivity().getString(R.string.upgrade_invalid_package);
            toast = Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT);
            toast.show();
            return false;

        } else if (info.versionCode > apk_info.versionCode) {

            toast_msg = getActivity().getString(R.string.upgrade_version_lower_than);
            toast = Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT);
            toast.show();
            return false;

        } else if (info.versionCode == apk_info.versionCode) {

            toast_msg = getActivity().getString(R.string.upgrade_version_alread_is_newest);
            toast = Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT);
            toast.show();

            return false;
        }

        return true;
    }

    /**
     * Fires for any DownloadManager completion while resumed. The broadcast id is only logged; the
     * status check always uses the id stored under DL_ID.
     */
    private BroadcastReceiver download_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            long downloadApkId = arg1.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            Log.v("intent", downloadApkId+"");

            // Cleared before the status check, so menus and auto-refresh work again even if the
            // download failed.
            adapter.apk_downloading = false;

            queryDownloadStatus();
        }
    };

    /**
     * The view must already be laid out; a zero width or height makes Bitmap.createBitmap throw.
     * DENSITY_DEFAULT sets the canvas density to 160 dpi.
     */
    public boolean share_item_snap(View view) {
    	
    	Bitmap bitmap = Bitmap.createBitmap(
    			view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		view.draw(canvas);
		
       
        
        // Stays empty if compression throws, so an empty file would then be written.
        byte[] imageBytes = {};

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            baos.close();
            imageBytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "vsd";

        File dirfile = new File(saveDir);
        if(!dirfile.exists()) {
            // mkdir creates only the last directory, relying on the external storage root already
            // existing.
            dirfile.mkdir();
        }

        File file = new File(dirfile,"shared_temp.png");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // FileOutputStream truncates the file, so each snapshot replaces the previous
        // shared_temp.png.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(imageBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return false; // share no empty or partial file
        }
        String path = file.getPath(); //在SD卡中的绝对路径

        path = "file://" + path;

        String share_title = getActivity().getString(R.string.share_to);

        Log.i("VsdApp ", "png file name:" + path);

        Uri uri=Uri.parse(path);

        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");

        intent.putExtra(Intent.EXTRA_STREAM,uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, share_title));

    	return true;
    	
    }


    /**
     * Writes the HTML to shared_temp.html on external storage and sends the same string in both
     * EXTRA_TEXT and EXTRA_HTML_TEXT through a chooser.
     */
    public void share_to_in_html(VsdMessageCursorListAdapter.ViewHolder holder) {
        String message_format = "<!DOCTYPE html>" +
                "<body>" +
                "<div class=\"icon\">" +
                "<img src=\"%image%\" class=\"picture\">" +
                "<div class=\"title-body\" contenteditable=\"true\">" +
                "<h4 class=\"massage-heading\">%title%</h4>" +
                "%datetime%" +
                "</div>" +
                "</div>" +
                "<div>%content%" +
                "</div>" +
                "</body>" +
                "</html>";
        String html;

        html = message_format.replace("%image%", holder.image_url);
        html = html.replace("%title%", holder.str_title);
        html = html.replace("%content%", "测试内容");
        html = html.replace("%datetime%", "2015-1-6 12:00");

        html = "<h1>1234</h1>";

        String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "vsd";

        File dirfile = new File(saveDir);
        if(!dirfile.exists()) {
            dirfile.mkdir();
        }

        File file = new File(dirfile,"shared_temp.html");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Write errors are only printed, and the share still proceeds with the in-memory string.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(html.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String path = file.getPath(); //在SD卡中的绝对路径

        path = "file://" + path;

        String share_title = getActivity().getString(R.string.share_to);

        Log.i(this.getClass().getName(), "html file name:" + path);

        Uri uri=Uri.parse(path);

        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,"text/html");
        intent.putExtra(Intent.EXTRA_TEXT, html);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(intent, share_title));

    }
    
    private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null with no active network, which counts as unavailable.
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    return info == null ? false : info.isConnected();
	}

    /**
     * Positions map to codes as 0 ALL, 1 MISS, 2 and 4 EVENT, 3 MONTHLY, 5 AD, 6 PK. Any other
     * position skips the refresh and goes to the branch that moves the spinner back.
     */
    private void message_category_changed(int pos) {
        // 如果是 通过点击图标 这里不做处理
        VsdApp app = (VsdApp)getActivity().getApplicationContext();

        String message_category = null;

        boolean refresh = true;

        Log.i(this.getClass().getName(),
                "pos:" + pos);


        // Code-driven selection: clear the flag, show the app's current title on the selected
        // view, and stop, leaving both the adapter and the app's category unchanged.
        if (click_message_icon_event) {
            Log.i(this.getClass().getName(),
                    "click_message_icon_event: true ");
            // 不刷新 adapter 不改变 app 个静态数据
            click_message_icon_event = false;

            TextView tv = (TextView) message_category_spinner.getSelectedView();

            tv.setText(app.message_category_title);

            return;
        } else {
            Log.i(this.getClass().getName(),
                    "click_message_icon_event: false ");
        }

        switch (pos) {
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
        Log.i(this.getClass().getName(),
                "message category: " + message_category);

        // 检查是否存在这个分类

        if (refresh) {
            SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            Cursor cursor;
            String selection = "message_category=?";
            String[] selectionArgs = new String[] { message_category };

            // Counts rows for the chosen code. For "ALL" this counts rows whose column literally
            // equals ALL, which is why a count of 0 is still accepted for ALL below.
            cursor = db.query("messages",null, selection, selectionArgs,null,null, null);

            // not move to first at the first
            int  count = cursor.getCount();
            cursor.close();

            // A non-ALL category with no rows is rejected and a centered toast names it. For
            // example, an empty "PK" category shows its localized title in no_message_format.
            if (count == 0) {
                // 警告用户这个分类下面没有消息
                if (! message_category.equals("ALL")) {
                    refresh = false;
                    String title = getMessageCategoryTitle(message_category);
                    String fmt = getString(R.string.no_message_format);

                    String tips = String.format(fmt, title);

                    Toast toast= Toast.makeText(getActivity(),tips,Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, -200);
                    toast.show();
                } else {
                    refresh = true;
                }
            }
        }


        // Commits the choice to the shared app state, then requeries. The list scrolls past the
        // header to position 1 when online, or to 0 so the warning is visible.
        if (refresh) {
            app.message_category = message_category;
            app.message_category_title = message_category_spinner.getItemAtPosition(pos).toString();

            refresh_adapter();
            adapter.notifyDataSetChanged();

            Log.i(this.getClass().getName(),
                    "refresh: " + refresh + " title: " + app.message_category_title);

            if(app.mqtt_online)
                listView.setSelection(1);
            else
                listView.setSelection(0);

        }
        else {
            // 切换回文件夹项
            if (message_category_spinner.getSelectedItemId() == 5) {
                click_message_icon_event = false;
            } else {
                click_message_icon_event = true;
                message_category_spinner.setSelection(5);
            }
        }

    }

    // 用户点击了文件夹
    private void message_category_changed(String message_category) {

        // Called from the icon broadcast with click_message_icon_event already true. It requeries
        // using whatever app.message_category another component has set.
        VsdApp app = (VsdApp)getActivity().getApplicationContext();
 
        Log.i(this.getClass().getName(),
                "message category changed: " + message_category);

        // 用户点击了文件夹icon ，如果是其他会改变这个型，所以必须刷新adapter
        refresh_adapter();
        adapter.notifyDataSetChanged();

        if(app.mqtt_online)
            listView.setSelection(1);
        else
            listView.setSelection(0);


        // setSelection(5) causes a later onItemSelected, which consumes the flag. When the spinner
        // is already at 5 no callback comes, so the flag is cleared here.
        if (message_category_spinner.getSelectedItemId() == 5) {
            click_message_icon_event = false;
        } else {
            // 选择 文件夹
            message_category_spinner.setSelection(5);
        }

        // Relabels right away; the deferred callback relabels again with the same title.
        TextView tv = (TextView) message_category_spinner.getSelectedView();

        tv.setText(app.message_category_title);

        return ;
        
    }


    /**
     * Inverse of the position mapping in message_category_changed(int). EVENT returns 2 rather
     * than 4, and any code not listed returns -1.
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

    /**
     * Cancel only dismisses the dialog. Confirm deletes using the where and selectionArgs captured
     * from the context menu, then refreshes.
     */
    protected void confirm_delete_dialog(String message, final String where, final String[] selectionArgs) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String confirm = getActivity().getString(R.string.confirm);
        String cancel = getActivity().getString(R.string.cancel);
        String title = getActivity().getString(R.string.app_name);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNegativeButton(cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }

                });

        builder.setPositiveButton(confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        Log.i("VsdApp ", "where:" + where);

                        VsdApp app = ((VsdApp)getActivity().getApplicationContext());

                        // The deletion runs on the UI thread through the app's database helper.
                        app.getDbHelper().deleteMessage(where, selectionArgs);


                        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
                        Cursor cursor;


                        // If deleting emptied the current category, the app falls back to ALL and
                        // the spinner to position 0. That spinner change also reaches
                        // message_category_changed(0).
                        if (! app.message_category.equals("ALL")) {
                            String selection = "message_category=?";
                            String[] selectionArgs = new String[] {app.message_category};

                            cursor = db.query("messages", null, selection, selectionArgs,null,null, null);

                            // not move to first at the first
                            int  count = cursor.getCount();

                            cursor.close();

                            if (count == 0) {
                                // 变成全部
                                app.message_category = "ALL";
                                app.message_category_title = getMessageCategoryTitle(app.message_category);
                                message_category_spinner.setSelection(0);
                            }
                        }

                        refresh_adapter();
                        adapter.notifyDataSetChanged();

                    }

                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Runs on a background thread. Each uncollected message with this category name is copied into
     * "collection", with its _id stored as message_id, and the same rows are then flagged
     * collect=1. The copied collect value is always 0, because the query selects only collect = 0.
     */
    private void take_messagses_as_favorite(String category_name) {
        VsdApp app = ((VsdApp)getActivity().getApplicationContext());
        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        String selection = "message_category_name = ? AND collect = ?";
        String[] selectionArgs = new String[] {category_name, String.valueOf(0)};


        try {
            Cursor cursor = db.query("messages", null,
                    selection, selectionArgs, null, null, null);

            while (cursor.moveToNext()) {
                // 复制一条记录到收藏表

                ContentValues collect_values = new ContentValues();
                collect_values.put("message_id", cursor.getLong(cursor.getColumnIndex("_id")));

                collect_values.put("media_type", cursor.getString(cursor.getColumnIndex("media_type")));
                collect_values.put("message_category", cursor.getString(cursor.getColumnIndex("message_category")));
                collect_values.put("message_category_name", cursor.getString(cursor.getColumnIndex("message_category_name")));
                collect_values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                collect_values.put("message_content", cursor.getString(cursor.getColumnIndex("message_content")));

                collect_values.put("timestamp", cursor.getString(cursor.getColumnIndex("timestamp")));

                collect_values.put("image_url", cursor.getString(cursor.getColumnIndex("image_url")));
                collect_values.put("target_url", cursor.getString(cursor.getColumnIndex("target_url")));

                collect_values.put("secured", cursor.getInt(cursor.getColumnIndex("secured")));
                collect_values.put("state", cursor.getInt(cursor.getColumnIndex("state")));
                collect_values.put("collect", cursor.getInt(cursor.getColumnIndex("collect")));

                // Each copied row is inserted in its own short transaction.
                db.beginTransaction();
                db.insert("collection", "_id", collect_values);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();

            ContentValues values = new ContentValues();
            values.put("collect", 1);

            db.beginTransaction();
            // Uses the same selection as the copy query, so the rows just copied are the ones
            // marked collected.
            db.update("messages", values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    private void OnlinePing() {
        // Runs the ping on a background thread; the argument 0 is not read.
        OnlinePingAsyncTask asyncTask = new OnlinePingAsyncTask();
        asyncTask.execute(0);
    }

    // 【广播事件】点击了 图标
    private final BroadcastReceiver mClickIconReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            VsdApp app;
            app = (VsdApp)getActivity().getApplicationContext();

            // The flag is set before the call so that the spinner callback triggered by moving to
            // position 5 only relabels and does not requery again.
            click_message_icon_event = true;
            message_category_changed(app.message_category);
        }
    };
    
   
 // 【广播事件】点击收藏了
    private final BroadcastReceiver mClickCollectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	 // Requeries so changes to collect flags made elsewhere show in the list.
        	 refresh_adapter();
             adapter.notifyDataSetChanged();
            
        }
    };
    
    
    
    // 按分类收藏消息
    public class FavoriteAsyncTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Created in the constructor, so the task has to be constructed while the fragment is
         * attached.
         */
        ProgressDialog pd;  //进度条对话框
        public FavoriteAsyncTask () {
            pd = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String title = getActivity().getString(R.string.app_name);
            pd.setTitle(title);

            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getActivity().getString(R.string.set_favorite));

            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first argument, the category name, is used.
            String category_name = params[0];
            take_messagses_as_favorite(category_name);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pd.dismiss();

            // Runs on the UI thread after the background write; the adapter's swapCursor notifies
            // the list of the new data.
            refresh_adapter();
        }
    }
    
 // 发送上线信号到服务器
    public class OnlinePingAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Stays -1 on every path, and onPostExecute does not use it.
            Integer result = -1;
            HttpClient client = new DefaultHttpClient();


            VsdApp app = (VsdApp)getActivity().getApplicationContext();


            // The request body is the JSON object {"app_name":"VsApp"}, and the device, API user
            // and session values from the app are sent as headers.
            String url = "http://" + app.HOST + ":9901/APP_ONLINE_PING";

            HttpPost httpPost = new HttpPost(url);

            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("X-Device-UUID", app.client_uuid);
            httpPost.addHeader("X-APIUser-ID", "" + app.api_user_id);
            httpPost.addHeader("X-Session-UUID", app.session_uuid);

            JSONObject json_data = new JSONObject();

            try {
                json_data.put("app_name", "VsApp");

            } catch (JSONException e) {
                return result;
            }
            try {
                HttpEntity httpEntity = new StringEntity(json_data.toString(), "utf-8");

                httpPost.setEntity(httpEntity);

                // The response is not read; IO and state errors are only printed.
                HttpResponse httpResponse = client.execute(httpPost);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return result;
        }

        @Override
        protected void onPostExecute(Integer state) {
            super.onPostExecute(state);

        }
    }
    
}
