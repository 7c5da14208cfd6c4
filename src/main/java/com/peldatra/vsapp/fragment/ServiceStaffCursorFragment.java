/*
 * Lists every row of the local "service_staff" table in a ListView topped by a network-warning
 * header, and opens a chat screen when a row is tapped. Three receivers, registered in onAttach
 * and removed in onDetach, keep the screen current: a new-message broadcast requeries the table, a
 * message-clicked broadcast only redraws, and an online-state broadcast toggles the header. A tap
 * hands the row's unread count to the app object, broadcasts MQTT_MESSAGE_RECEIVED, zeroes that
 * row's unread column, requeries, then starts ChattingCursorActivity. onResume and the online
 * receiver share hide_net_warning, which relies on onCreateView having created the header views.
 */
package com.peldatra.vsapp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.adapter.ServiceStaffCursorListAdapter;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.chat.ChattingCursorActivity;
import com.peldatra.vsapp.service.MqttService;

import java.util.Locale;

public class ServiceStaffCursorFragment extends Fragment {

	private String current_language = Locale.getDefault().toString();
	private final Locale[] locales = { Locale.ENGLISH,
			                           Locale.SIMPLIFIED_CHINESE,
			                           Locale.TRADITIONAL_CHINESE };
	/**
	 * Parallel to locales: countries[i] is the display name of locales[i], rendered in the default
	 * locale when the fragment is built.
	 */
	private final String[] countries = { Locale.ENGLISH.getDisplayName(),
			                             Locale.SIMPLIFIED_CHINESE.getDisplayName(),
			                             Locale.TRADITIONAL_CHINESE.getDisplayName() };

    @Override 
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Receivers are registered on the activity, not the fragment, so they keep firing while
        // the fragment is paused and must be removed from the same activity in onDetach.
        activity.registerReceiver(mMessageReceiver, 
        		new IntentFilter("com.peldatra.vsapp.MQTT_NEW_MESSAGE"));
        activity.registerReceiver(mMessageClickedReceiver, 
        		new IntentFilter("com.peldatra.vsapp.MQTT_MESSAGE_RECEIVED"));
        activity.registerReceiver(mMqttOnlineReceiver,
        		new IntentFilter("MQTT_ONLINE_STATE_CHANGE"));
    } 

    @Override 
    public void onDetach() { 
    	// Each of the three receivers registered in onAttach is removed here, before
    	// super.onDetach(), while getActivity() still returns the activity.
    	getActivity().unregisterReceiver(mMessageReceiver);
        getActivity().unregisterReceiver(mMessageClickedReceiver);
        getActivity().unregisterReceiver(mMqttOnlineReceiver);
        super.onDetach();
    }
    
    @Override
    public void onResume() {
    	VsdApp app = (VsdApp) getActivity().getApplication();
    	// Resyncs the header with the app-wide mqtt_online flag; when offline this may also start
    	// MqttService.
    	hide_net_warning(app.mqtt_online);
        super.onResume();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("com.peldatra.vsapp.MqttService", "current language name : " + Locale.getDefault().getDisplayLanguage());
		Log.i("com.peldatra.vsapp.MqttService", "current language: " + Locale.getDefault().getLanguage());
		
		View rootView = inflater.inflate(
				R.layout.fragment_service_category, container, false);
		
		VsdApp app = (VsdApp)getActivity().getApplicationContext();
		SQLiteOpenHelper dbhelper = app.getDbHelper();
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// No selection, grouping or order, so every staff row is returned in the table's storage
		// order; the adapter owns this cursor, and refresh_adapter closes it when it is replaced.
		Cursor cursor = db.query("service_staff", 
				null,       // Return all columns
				null,       // Columns for the "where" clause
				null,       // Values for the "where" clause
				null,       // group by
				null,       // having
				null);      // order
		
		listView = (ListView)rootView.findViewById(R.id.ApplistView);
		listView.setHeaderDividersEnabled(true);
		headerView = MakeHeaderView();
		headerItemContainer = headerView.findViewById(R.id.item_container);
		net_warning_text = (TextView)headerView.findViewById(R.id.net_warning);
		// Passing false makes the header unselectable; it occupies position 0, so row positions
		// are shifted by one, which the click handler avoids by reading the view's tag instead of
		// using position.
		listView.addHeaderView(headerView, null, false);
		
		adapter = new ServiceStaffCursorListAdapter(getActivity(), cursor);
		listView.setAdapter(adapter);
		listView.setFocusable(true);

		/* Show the service staff chatting activity. */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentview, View view,
					int position, long id) {
				// The tag on each row view is a ViewHolder carrying that row's staff id, unread
				// count, icon, type and name.
				ServiceStaffCursorListAdapter.ViewHolder holder = (ServiceStaffCursorListAdapter.ViewHolder)view.getTag();
				VsdApp app = (VsdApp)getActivity().getApplication();
				//把被点击客服的未读消息数传给全局，以便减去
				app.mMessageNum = holder.unread_num;
				Intent intent0 = new Intent("com.peldatra.vsapp.MQTT_MESSAGE_RECEIVED");
				getActivity().sendBroadcast(intent0);
				//清零该客服消息数据库的值，notify更新adapter
				holder.unread_num = 0;
				VsdApp app_staff = (VsdApp)getActivity().getApplicationContext();
				SQLiteOpenHelper dbhelper_staff = app_staff.getDbHelper();
				SQLiteDatabase db_staff = dbhelper_staff.getWritableDatabase();
				String whereClause = "id = ? ";
				// Only the clicked staff member's row is updated; the id is bound as a string
				// argument.
				String [] whereArgs = new String[]{String.valueOf(holder.staff_id)};
				ContentValues values = new ContentValues();
				values.put("unread", 0);
				db_staff.update("service_staff", values, whereClause, whereArgs);
				// The old cursor still holds the previous unread value, so the list would redraw
				// the stale count without this requery.
				refresh_adapter();
				adapter.notifyDataSetChanged();
				
				// Extras are read from the holder, so they describe the tapped row even after the
				// cursor swap above.
				Intent intent = new Intent(getActivity(), ChattingCursorActivity.class);
				intent.putExtra("staff_id", holder.staff_id);
				intent.putExtra("staff_icon_resid", holder.icon_resid);
				intent.putExtra("staff_type", holder.staff_type);
				intent.putExtra("staff_name", holder.staff_name);
				startActivity(intent);
			}
		});
		
		String title = getActivity().getString(R.string.title_customer_service);
		getActivity().setTitle(title);
		return rootView;
	}
	
	/**
	 * Opens a fresh cursor over the whole table; swapCursor hands back the previous one, which the
	 * adapter no longer uses, so it is closed here to avoid leaking one cursor per refresh.
	 */
	private void refresh_adapter() {
		VsdApp app = (VsdApp)getActivity().getApplicationContext();
		SQLiteOpenHelper dbhelper = app.getDbHelper();
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Cursor cursor = db.query("service_staff", 
				                  null,       // Return all columns
				                  null,       // Columns for the "where" clause
				                  null,       // Values for the "where" clause
				                  null,       // group by
				                  null,       // having
				                  null);      // order
		adapter.swapCursor(cursor).close();
	}
	/* 新消息到达时重新查询并更新service staff界面 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false, so only broadcasts that explicitly flag an arrival
			// trigger a requery.
			boolean new_msg = intent.getBooleanExtra("MQTT_MESSAGE_ARRIVED", false);
			if (new_msg) {
				refresh_adapter();
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/* 消息被点击后刷新列表显示 */
	private final BroadcastReceiver mMessageClickedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws from the current cursor without requerying the table.
			adapter.notifyDataSetChanged();
		}
	};
	
	private final BroadcastReceiver mMqttOnlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "online" extra is treated as offline, which sends control through
			// hide_net_warning's connectivity check.
			boolean online = intent.getBooleanExtra("online", false);
			hide_net_warning(online);
		}
	};
	
	private ServiceStaffCursorListAdapter adapter;
	private ListView listView;
	private View headerView;
	private View headerItemContainer;
	private TextView net_warning_text;
	public static final String ARG_PLANET_NUMBER = "planet_number";
	
	public View MakeHeaderView() {  
		Context thisContext = getActivity();
		// Inflates the network warning header layout from the XML
		LayoutInflater inflater = 
		LayoutInflater.from(thisContext);
		// Inflated with no parent, so the view comes back unattached and addHeaderView attaches it
		// to the list.
		return inflater.inflate(R.layout.list_header_net_warning, null);
	}
	
	/* Hides the warning header when online; otherwise restarts the MQTT service
	 * if the network is up, or shows the warning. */
	public void hide_net_warning(boolean online) {
		if (online) {
			headerItemContainer.setVisibility(View.GONE);
		} else {
			// Offline but with a connected network: the header is hidden and MqttService is asked
			// to start, so the warning shows only when there is no network at all.
			if (isNetworkAvailable()) {
				headerItemContainer.setVisibility(View.GONE);
				Intent intent = new Intent(getActivity(), MqttService.class);
				intent.setAction("com.peldatra.vsapp.MqttService.START");
				getActivity().startService(intent);
			} else {
				net_warning_text.setText(R.string.net_warning);
				headerItemContainer.setVisibility(View.VISIBLE);
				// Scrolls to the header so the warning is on screen.
				listView.setSelection(0);
			}
		}
	}
	
	/**
	 * Logs three lines per available locale: display name, language code and toString form.
	 */
	public void print_locale_list() {
		Locale[] al =Locale.getAvailableLocales();
		for (int i = 0; i < al.length; i++) {
			Log.i("com.peldatra.vsapp.MqttService", "Locale:" + al[i].getDisplayName());
			Log.i("com.peldatra.vsapp.MqttService", "Locale Language:" + al[i].getLanguage());
			Log.i("com.peldatra.vsapp.MqttService", "Locale Locale to str:" + al[i].toString());
		}
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A null active network means no default connection, reported as unavailable.
	    return activeNetworkInfo == null ? false : activeNetworkInfo.isConnected();
	}

}
