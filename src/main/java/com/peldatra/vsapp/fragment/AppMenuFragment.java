/*
 * Runs the app's side navigation menu. It shows five menu entries plus the user's photo and name,
 * and hands the chosen screen to MainActivity.switchContent. Broadcast receivers are registered on
 * the host activity in onAttach and removed in onDetach. They refresh the list, the user info or
 * the photo's online transparency, or ask to log out. onActivityCreated builds the adapter, draws
 * the photo from a base64 data string, and, when the user is registered, opens either the service
 * screen or the message screen. Logout does its network call on a HandlerThread, then marks the
 * client offline in the local database and stops MqttService; mUiHandler then tells the worker
 * looper to quit.
 */
package com.peldatra.vsapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.adapter.MenuListAdapter;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.httpclient.Logout;
import com.peldatra.vsapp.service.MqttService;
import com.peldatra.vsapp.util.Util;

public class AppMenuFragment extends ListFragment {
	/**
	 * Bound to the worker thread that Logout creates, so it stays null until Logout has run.
	 */
	private Handler mHandler;
	private Logout mLogout = null;

	/**
	 * FINISH goes to mUiHandler from the worker, and QUIT_LOOPER goes to mHandler on the worker.
	 */
	private static final int HANDLER_MSG_FINISH = 0;
	private static final int HANDLER_MSG_GET_TOPIC_LIST_COMPLETED = 1;
	private static final int HANDLER_MSG_QUIT_LOOPER = 100;

	private MenuListAdapter adapter;
	public TextView user;
	private ImageView photo;
	/**
	 * These indices must match the row order of the adapter's icon array and main_menu_array, and
	 * the switch in onListItemClick; they are also passed on as "planet_number".
	 */
	private static final int MENU_MESSAGE = 0;
	private static final int MENU_SERVICE = 1;
	private static final int MENU_SETTING = 2;
	private static final int MENU_COLLECT = 3;
	private static final int MENU_ABOUT = 4;

	/**
	 * Created without an explicit looper, so it runs on the thread that builds the fragment.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_FINISH:
				// The quit is sent through the worker's own handler, so it runs on that thread
				// after the posted logout job.
				mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
				break;
			default:
				break;
			}
		}
	};

	// listening relogin broadcasts.
	private final BroadcastReceiver mLoginedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false, so the broadcast is then ignored.
			boolean reLogin = intent.getBooleanExtra("Relogined", false);
			if (reLogin) {
				refresh_user_icon_name();
				Log.i("VsdApp ", "AppMenuFragment mLoginedReceiver...");
				// After a relogin the photo and name are refreshed and MainActivity is started
				// again.
				Intent i = new Intent(getActivity(),
						com.peldatra.vsapp.activity.MainActivity.class);
				getActivity().startActivity(i);
			}
		}
	};

	// Received logout intent.
	private final BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean logout = intent.getBooleanExtra("logout", false);
			if (logout) {
				confirm_exit_dialog();
			}
		}
	};

	// Received user setting changed intent.
	private final BroadcastReceiver mUserSettingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean user_setting = intent.getBooleanExtra("user_setting", false);
			if (user_setting) {
				refresh_user_icon_name();
				adapter.notifyDataSetChanged();
			}
		}
	};

	// listening mqtt online state change.
	private final BroadcastReceiver mMqttOnlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean online = intent.getBooleanExtra("online", false);
			// A missing extra gives false, which dims the photo.
			setIconAlpha(online);
		}
	};

	// listening new message broadcasts.
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean mqtt_message_arrived = intent.getBooleanExtra(
					"MQTT_MESSAGE_ARRIVED", false);
			if (mqtt_message_arrived) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	// listening messages after a message item clicked.
	private final BroadcastReceiver mMessageClickedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Expects user_icon as a data string "<prefix>;base64,<data>" and decodes only the part after
	 * the marker. For "data:image/png;base64,QUJD", index is 14 and len is 8, so decoding starts
	 * at 22 for 4 characters. If the marker is absent, indexOf returns -1 and decoding starts at
	 * 7.
	 */
	private void refresh_user_icon_name() {
		VsdApp app = (VsdApp) getActivity().getApplication();
		app.check_online_state();
		if (app.mIsRegistered) {
			getActivity().getResources();
			String user_icon = app.user_icon;
			int len = ";base64,".length();
			int index = user_icon.indexOf(";base64,");
			// For ASCII text the character offsets used below equal the byte offsets in this
			// array.
			byte[] image_base64 = user_icon.getBytes();
			byte[] image_png = Base64
					.decode(image_base64, index + len,
							user_icon.length() - (index + len), Base64.DEFAULT);
			Bitmap bm = BitmapFactory.decodeByteArray(image_png, 0,
					image_png.length);
			photo.setImageBitmap(Util.toRoundBitmap(bm));
			user.setText(app.user_name);
		}
	}

	@Override
	public void onResume() {
		VsdApp app = (VsdApp) getActivity().getApplication();
		// Restores the photo's transparency from the app's stored MQTT state each time the
		// fragment resumes.
		setIconAlpha(app.mqtt_online);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so no parent layout params are applied.
		return inflater.inflate(R.layout.menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		VsdApp app = (VsdApp) getActivity().getApplication();
		String group_type = getActivity().getIntent()
				.getStringExtra("group_type");
		Log.i(getClass().toString(), "group_type: " + group_type);
		// The launching intent can ask for the service screen by passing group_type
		// "SERVICE_CHAT".
		boolean has_service_message = "SERVICE_CHAT".equals(group_type);
		app.check_online_state();
		String[] planets = getResources()
				.getStringArray(R.array.main_menu_array);

		adapter = new MenuListAdapter(
				getActivity(),
				(new int[] { R.drawable.navi_message, R.drawable.navi_service,
						R.drawable.navi_setting,
						R.drawable.composer_rating_icon, R.drawable.navi_about }),
				planets);
		setListAdapter(adapter);

		// Both views are looked up through the activity, not through this fragment's returned
		// view.
		photo = (ImageView) getActivity().findViewById(
				R.id.menu_list_userphoto);
		user = (TextView) getActivity().findViewById(R.id.menu_list_username);
		Log.i("VsdApp ", "AppMenuFragment onCreate....");

		if (app.mIsRegistered) {
			Log.i("VsdApp ", "mIsRegistered is TRUE");
			getActivity().getResources();
			String user_icon = app.user_icon;
			int len = ";base64,".length();
			int index = user_icon.indexOf(";base64,");
			byte[] image_base64 = user_icon.getBytes();
			byte[] image_png = Base64
					.decode(image_base64, index + len,
							user_icon.length() - (index + len), Base64.DEFAULT);
			Bitmap bm = BitmapFactory.decodeByteArray(image_png, 0,
					image_png.length);
			photo.setImageBitmap(Util.toRoundBitmap(bm));
			user.setText(app.user_name);
		}
		else {
			Log.i("VsdApp ", "mIsRegistered is FALSE");
			// An unregistered user gets the layout's default image, made round; the cast assumes
			// that drawable is a BitmapDrawable.
			Bitmap image = ((BitmapDrawable) photo.getDrawable()).getBitmap();
			photo.setImageBitmap(Util.toRoundBitmap(image));
		}

		// Chooses the first screen. Service opens if the intent asked for it, or if there are no
		// messages but some unread service messages (for example 0 messages and 3 unread service
		// messages); otherwise the message list opens.
		if (app.mIsRegistered) {
			if (!has_service_message
					&& app.getMessageNum() == 0
					&& app.getUnreadServiceMessageNum() > 0)
				has_service_message = true;
			if (has_service_message) {
				Fragment newContent = new ServiceStaffCursorFragment();
				Bundle args = new Bundle();
				args.putInt("planet_number", MENU_SERVICE);
				newContent.setArguments(args);
				switchFragment(newContent, MENU_SERVICE);
			} else {
				Fragment newContent = new MessageListFragment();
				Bundle args = new Bundle();
				args.putInt("planet_number", MENU_MESSAGE);
				newContent.setArguments(args);
				switchFragment(newContent, MENU_MESSAGE);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Each of the six receivers registered here is unregistered in onDetach, and the two lists
		// must stay in step. Unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		super.onAttach(activity);
		/*
		 * listening new message broadcasts.
		 */
		activity.registerReceiver(mMessageReceiver,
				new IntentFilter("com.peldatra.vsapp.MQTT_NEW_MESSAGE"));
		/*
		 * listening a message item clicked.
		 */
		activity.registerReceiver(mMessageClickedReceiver,
				new IntentFilter("com.peldatra.vsapp.MQTT_MESSAGE_RECEIVED"));
		activity.registerReceiver(mLoginedReceiver,
				new IntentFilter("com.peldatra.vsapp.RELOGINED"));
		activity.registerReceiver(mMqttOnlineReceiver,
				new IntentFilter("MQTT_ONLINE_STATE_CHANGE"));
		// logout broadcast
		activity.registerReceiver(mLogoutReceiver,
				new IntentFilter("com.peldatra.vsapp.LOGINOUT"));
		activity.registerReceiver(mUserSettingReceiver,
				new IntentFilter("com.peldatra.vsapp.USERSETTING"));
	}

	@Override
	public void onDetach() {
		// Runs before super.onDetach, while getActivity still returns the activity these receivers
		// were registered on.
		getActivity().unregisterReceiver(mMessageReceiver);
		getActivity().unregisterReceiver(mMessageClickedReceiver);
		getActivity().unregisterReceiver(mLoginedReceiver);
		getActivity().unregisterReceiver(mMqttOnlineReceiver);
		getActivity().unregisterReceiver(mLogoutReceiver);
		getActivity().unregisterReceiver(mUserSettingReceiver);
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions outside the five menu constants fall to PlanetFragment.
		Fragment newContent = null;
		switch (position) {
		case MENU_MESSAGE:
			newContent = new MessageListFragment();
			break;
		case MENU_SERVICE:
			newContent = new ServiceStaffCursorFragment();
			break;
		case MENU_SETTING:
			newContent = new UserSettingFragment();
			break;
		case MENU_COLLECT:
			newContent = new CollectedMessageListFragment();
			break;
		case MENU_ABOUT:
			newContent = new AboutFragment();
			break;
		default:
			newContent = new PlanetFragment();
			break;
		}
		// The clicked position is passed to the new screen as "planet_number".
		Bundle args = new Bundle();
		args.putInt("planet_number", position);
		newContent.setArguments(args);

		switchFragment(newContent, position);
		// Redraws the rows after the switch.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("AppMenuFragment ", "User Settings---> requestCode:"
				+ requestCode + "resultCode:" + resultCode);
		// Only request code 300 is handled: result 500 refreshes the user info and list, and
		// result 600 asks to log out.
		if (requestCode == 300) {
			if (resultCode == 500) {
				refresh_user_icon_name();
				adapter.notifyDataSetChanged();
			} else if (resultCode == 600) {
				confirm_exit_dialog();
			}
		}
	}

	public void notifyDataSetChange() {
		adapter.notifyDataSetChanged();
	}

	private void switchFragment(Fragment fragment, int position) {
		// Does nothing once the fragment is detached, such as when a late callback arrives.
		if (getActivity() == null)
			return;
		MainActivity ra = (MainActivity) getActivity();
		ra.switchContent(fragment, position);
	}

	/**
	 * Only the network logout waits on the worker thread. The database update, the flag reset and
	 * the service stop below run at once on the calling thread, without waiting for that call.
	 */
	private void Logout() {
		Context ctx = getActivity();
		mLogout = new Logout(getActivity());
		// A new thread is started on every call, and it ends once the QUIT_LOOPER round trip
		// completes.
		HandlerThread t1 = new HandlerThread(
				"MQTT_HTTP_THREAD_FOR_GET_SUBTOPICLIST");
		t1.start();
		mHandler = new Handler(t1.getLooper()) {
			// new thread handle it!
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_MSG_QUIT_LOOPER:
					getLooper().quit();
					break;
				default:
					break;
				}
			}
		};

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				VsdApp app = (VsdApp) ctx.getApplicationContext();
				app.get_default_host();
				mLogout.execute();
				// Signals the UI handler, which posts QUIT_LOOPER back to this thread.
				mUiHandler.sendEmptyMessage(HANDLER_MSG_FINISH);
			}
		});
		VsdApp app = (VsdApp) ctx.getApplicationContext();
		SQLiteDatabase db = app.getMasterDbHelper().getWritableDatabase();
		String where = "_id = ?";
		// Only the clients row whose _id equals the app's pk_id is updated.
		String[] args = { "" + app.pk_id };
		ContentValues values = new ContentValues();
		// SQLite has no boolean type, so false is stored as 0.
		values.put("online", false);
		db.beginTransaction();
		try {
			db.update("clients", values, where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Later checks of mIsRegistered, such as in refresh_user_icon_name, now skip the user
		// info.
		app.mIsRegistered = false;
		
		Intent intent = new Intent(ctx, MqttService.class);
		// The stop request reaches the service through startService with this action.
		intent.setAction("com.peldatra.vsapp.MqttService.STOP");
		ctx.startService(intent);
	}

	private void setIconAlpha(boolean online) {
		if (online) {
			// 255 is fully opaque; offline uses 128, about half transparency.
			photo.setAlpha(255);
		} else {
			photo.setAlpha(128);
		}
	}

	protected void confirm_exit_dialog() {
		// Get AlertDialog builder object
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String logout_confirm = getActivity().getString(R.string.logout_confirm);
		String confirm = getActivity().getString(R.string.confirm);
		String cancel = getActivity().getString(R.string.cancel);
		builder.setMessage(logout_confirm);
		builder.setTitle("OGP");
		// Set Cancel button
		builder.setNegativeButton(cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Logout runs before finish, so it captures the activity as its context
						// while getActivity still returns it.
						Logout();
						getActivity().finish();
					}
				});
		// create the AlertDialog and show
		builder.create().show();
	}
}
