/*
 * Shows the login screen, signs a user in through Login on a background HandlerThread, and stores
 * the resulting session in the local clients table. onCreate wires the views, fills the form from
 * the row marked default, and builds the UI-thread handler that receives the worker's outcome
 * messages. onStart shows the window only when the app is not already online; otherwise it jumps
 * straight to MainActivity. A sign-in, typed or with the demo account, first stops the MQTT
 * service, then on the worker thread refreshes the host, checks the network, runs Login, clears
 * every row's default and online flags, and inserts or updates the user's row. The UI handler then
 * dismisses the progress dialog, asks the worker looper to quit, and on success enables the
 * job-schedule receiver and opens MainActivity.
 */
package com.peldatra.vsapp.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.httpclient.Login;
import com.peldatra.vsapp.job.VsdJobSched;
import com.peldatra.vsapp.receiver.VsdJobScheduleReceiver;
import com.peldatra.vsapp.service.ImsIntentService;

public class LoginActivity extends SherlockFragmentActivity {
	
	/**
	 * Broadcast action sent after a successful sign-in when the app reports itself online, and
	 * again from check_if_need_to_register on every start while online.
	 */
	public static final String ACTION_JOB_SCHEDULE = "com.peldatra.vsapp.JOB_SCHEDULE";
	
	/**
	 * Set only by the action-mode close button; onDestroyActionMode finishes the activity when it
	 * is true and then resets it, and the Back key clears it before finishing.
	 */
	private boolean to_finish_activity =false;
	protected ActionMode mActionMode;
	
	private ProgressDialog progressDialog;
	private EditText userName, userPwd;
	private ImageView delName, delPwd;
	public String welcome_image_url, welcome_target_url, welcome_title, welcome_content;
	private Button loginbtn, demo_loginbtn;
	private CharSequence tempName, tempPwd;
	private Login mLogin=null;
	
	/**
	 * Handler bound to the looper of the HandlerThread created for each sign-in attempt; it is
	 * replaced on every attempt and only handles HANDLER_MSG_QUIT_LOOPER, which stops that thread.
	 */
	private Handler mHandler;
	/**
	 * Main-thread handler that receives the outcome codes below from the worker Runnable, so all
	 * dialog, toast and activity changes happen on the UI thread.
	 */
	private Handler mUiHandler;
	private static final int HANDLER_MSG_FINISH = 0;
	private static final int HANDLER_MSG_GET_TOPIC_LIST_COMPLETED = 1;
	private static final int HANDLER_MSG_PASSWORD_ERROR = 2;
	private static final int HANDLER_MSG_NETWORK_ERROR = 3;
	
	/**
	 * Sent to mHandler, not mUiHandler, to quit the worker looper once an outcome has been
	 * handled.
	 */
	private static final int HANDLER_MSG_QUIT_LOOPER = 100;
	
	/**
	 * Set by both getDefaultUser overloads: true when a matching clients row was found and shown,
	 * false otherwise.
	 */
	private boolean there_is_default_user=false;
	private TextView userFullName;
	private ImageButton userIcon;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ben_login_with_selecting);
        // The window stays hidden until onStart decides whether to show the form or jump straight
        // to MainActivity.
        setVisible(false);
            
        // -- initializer ui part
        init();
        listener();
        mUiHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		switch(msg.what) {
        			case HANDLER_MSG_FINISH:
        				// Quitting the worker looper first; by now the Runnable has already posted
        				// its result and is done with the thread.
        				mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
        				VsdApp app = (VsdApp)getApplication();
        				
        				// Re-checks the online state so app.online reflects the row the worker
        				// just marked online before deciding whether to broadcast.
        				app.check_online_state();
        				
						// enable VsdJobScheduleReceiver
						ComponentName receiver = new ComponentName(LoginActivity.this, VsdJobScheduleReceiver.class);
						PackageManager pm = LoginActivity.this.getPackageManager();

						// Enables the job-schedule receiver at runtime; DONT_KILL_APP keeps this
						// process alive while the component state changes.
						pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
						
        				if(app.online) {
        					Intent intent = new Intent(ACTION_JOB_SCHEDULE);
        					sendBroadcast(intent);
        				} 
        				        				
        				progressDialog.dismiss();
        				
        				mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);

        				Intent intent_main = new Intent(LoginActivity.this, MainActivity.class);
        				startActivity(intent_main);
        				// Result code 200 with "Logined" set to true tells a caller that started
        				// this screen for a result that sign-in succeeded.
        				Intent rintent = new Intent();
        				rintent.putExtra("Logined", true);
        				setResult(200, rintent);
        				
        				finish();
        				break;
        			// Received but deliberately ignored; the dialog stays up.
        			case HANDLER_MSG_GET_TOPIC_LIST_COMPLETED:
        				break;
        			// Reached when Login.execute, or for the demo account fetch_demo_acc, returns
        			// false; the form stays open so the user can retry.
        			case HANDLER_MSG_PASSWORD_ERROR:
        				progressDialog.dismiss();
        				Toast toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failure), Toast.LENGTH_SHORT);
        				toast.setGravity(Gravity.CENTER, 0, -200);
        				toast.show();
        				
        				mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
        				break;	
        			// Reached when isNetworkAvailable is false; the Runnable returns before Login
        			// is run, so no database change happens.
        			case HANDLER_MSG_NETWORK_ERROR:
        				progressDialog.dismiss();
        				Toast toast1 = Toast.makeText(LoginActivity.this, getString(R.string.network_invalid), Toast.LENGTH_SHORT);
        				toast1.setGravity(Gravity.CENTER, 0, -200);
        				toast1.show();
        				
        				mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
        				break;
        			default:
        				break;
        		};
        	};
        };
    }
    
    // 初始化控件
    private void init() {
    	userIcon=(ImageButton) findViewById(R.id.user_icon);
    	userFullName=(TextView) findViewById(R.id.user_full_name);
    	userName = (EditText) findViewById(R.id.login_user_name);
		userPwd = (EditText) findViewById(R.id.login_user_pwd);
		delName = (ImageView) findViewById(R.id.login_del_name);
		delPwd = (ImageView) findViewById(R.id.login_del_pwd);
		loginbtn = (Button) findViewById(R.id.signin_button);
		demo_loginbtn = (Button) findViewById(R.id.signin_demo_button);
		
		// Runs after the views are looked up because it writes into userName, userIcon and
		// userFullName.
		getDefaultUser();
    }
    
    /*
     * Button Listeners
     */
    private void listener() {
    	userIcon.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Request code 100 is what onActivityResult checks to reload the form from the row
    			// the user picked.
    			startActivityForResult(new Intent(LoginActivity.this, UserCursorListActivity.class), 100);
    		}
    	});
    	
    	demo_loginbtn.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			auto_login_with_demo_account();
    		}
    	});
    	
    	loginbtn.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				VsdApp app = (VsdApp)getApplicationContext();
				
				String title = getString(R.string.logining);
				String tips = getString(R.string.pls_wait);
	    		// Indeterminate and not cancelable, so the user cannot dismiss it; only the UI
	    		// handler's outcome cases close it.
	    		progressDialog = ProgressDialog.show(LoginActivity.this,
	                      title, tips, true, false);
	    		
				// Stop MQTT Client connection
	    		Intent intent = new Intent(LoginActivity.this, ImsIntentService.class);
	    		// Asks ImsIntentService to stop the MQTT client before the session changes.
	    		intent.setAction("com.peldatra.vsapp.MqttService.STOP");
	    		startService(intent);
				
				// A new thread is started for each click; it lives until the UI handler sends
				// HANDLER_MSG_QUIT_LOOPER after an outcome.
				HandlerThread thread = new HandlerThread("MQTT_HTTP_THREAD_FOR_GET_SUBTOPICLIST");
				thread.start();
				mHandler = new Handler(thread.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case HANDLER_MSG_QUIT_LOOPER:
			        			getLooper().quit();
			        			break;
							default:
								break;
						}
					}
				};
				
				Log.i("com.peldatra.vsapp.MqttService", "login ---> user: " + userName.getText().toString());
				
				// Credentials are read from the fields on the UI thread here, so the worker never
				// touches the views.
				mLogin = new Login(LoginActivity.this);
				mLogin.setUserName(userName.getText().toString());
				mLogin.setUserPassword(userPwd.getText().toString());
				mLogin.setDeviceUuid(app.client_uuid);
		
				// Posting onto the worker looper keeps host lookup, the network call and database
				// writes off the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						/*
						 *在登陆时，首先获得host信息 
						 */
						VsdApp app = (VsdApp)getApplicationContext();
						Cursor cursor=null;
						// Host information is loaded before the network check and before
						// Login.execute uses it.
						app.get_default_host();
						
						if(!app.isNetworkAvailable()) {
							mUiHandler.sendEmptyMessage(HANDLER_MSG_NETWORK_ERROR);
							return;
						}
						if(mLogin.execute()) {
							/*
							 *  save last login session's parameters into the clients table
							 */
							SQLiteDatabase db=app.getMasterDbHelper().getWritableDatabase();
							/*
							 * - check if api_user_id has existed in clients table
							 */
							String where="api_user_id = ?";
							// The numeric id is turned into a string because SQLite selection
							// arguments are strings.
							String[] args={""+mLogin.api_user_id};
							// The existing-row lookup is done before the flags are cleared; the
							// update below does not add or remove rows, so the count stays valid.
							cursor=db.query("clients", null, where, args, null, null, null);
							
							/*
							 * - set all users's 'is_default' field to be false
							 */
							ContentValues upv=new ContentValues();
							upv.put("is_default", false);
							upv.put("online",false);
							db.beginTransaction();
							try
							{
								// A null where clause updates every row, so after this step no
								// user is default or online.
								db.update("clients", upv, null, null);
								// This clear is committed in its own transaction before the insert
								// or update below starts.
								db.setTransactionSuccessful();
							}
							finally
							{
								db.endTransaction();
							}
							
							/*
							 * - insert this client info into clients table if not existed, otherwise update it
							 */
							ContentValues values = new ContentValues();
		
							values.put("session_uuid", mLogin.session_uuid);
							values.put("user_password", mLogin.user_password);
							values.put("login_id", mLogin.user_name);
							values.put("api_user_id", mLogin.api_user_id);
							values.put("user_name", mLogin.ogp_user_name);
							values.put("user_id", mLogin.user_id);
							values.put("is_default", true);
							values.put("online", true);
							values.put("device_uuid", mLogin.device_uuid);
							values.put("icon", mLogin.user_icon64);
							values.put("ogp_base_url",mLogin.ogp_base_url);
							values.put("ogp_about_url",mLogin.ogp_about_url);
							values.put("app_share_desc",mLogin.app_share_desc);
							values.put("ogp_help_url",mLogin.ogp_help_url);
							values.put("ogp_report_url",mLogin.ogp_report_url);
							values.put("ogp_sub_url",mLogin.ogp_sub_url);
							values.put("org_name",mLogin.org_name);
							values.put("org_id",mLogin.org_id);
							db.beginTransaction();
							try 
							{
								// No row for this api_user_id means a first sign-in on this
								// device: insert a new row; otherwise refresh every row matching
								// that id with the new session data.
								if(cursor.getCount()==0) {
									values.put("api_user_id", mLogin.api_user_id);
									// "_id" is passed as the null-column hack
									// SQLiteDatabase.insert requires; values are never empty here.
									db.insert("clients", "_id", values);
									db.setTransactionSuccessful();
								} 
								else
								{
									db.update("clients", values, where, args);
									db.setTransactionSuccessful();
								}
							}
							finally
							{
								db.endTransaction();
							}
							cursor.close();
							// Cleared before check_online_state so the app state is recomputed
							// from the newly written row.
							app.subscribed=false;
							app.check_online_state();
							
							mUiHandler.sendEmptyMessage(HANDLER_MSG_FINISH);
						} else {
							mUiHandler.sendEmptyMessage(HANDLER_MSG_PASSWORD_ERROR);
						}
     				}
				});
			}
		});

		userName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Stored so afterTextChanged can test the new length; onTextChanged always fires
				// before afterTextChanged for the same edit.
				tempName = s;
				delName.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Hides the clear icon once the field is empty, for example after delName is
				// tapped or all text is deleted.
				if (tempName.length() == 0) {
					delName.setVisibility(View.INVISIBLE);
				}
			}

		});

		userPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				delPwd.setVisibility(View.VISIBLE);
				tempPwd = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as the user-name field: the clear icon is visible only while the
				// password field has text.
				if (tempPwd.length() == 0) {
					delPwd.setVisibility(View.INVISIBLE);
				}
			}

		});

		delName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delName.setVisibility(View.INVISIBLE);
				userName.setText("");
			}
		});
		
		delPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delPwd.setVisibility(View.INVISIBLE);
				userPwd.setText("");
			}
		});
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both codes must be 100: the request code from the user-icon click and a result code of
		// 100 from the picker; any other result, such as a cancel, leaves the form unchanged.
		if (requestCode == 100 && resultCode == 100) {
			// The picker returns the internal _id of the chosen clients row under "pk_id".
			int pkid = data.getExtras().getInt("pk_id");
			this.getDefaultUser(pkid);

		}
	}

	@Override
	protected void onStart() {
    	super.onStart();

    	ActionBar actionBar = getSupportActionBar();
    	
    	String title = getString(R.string.ogp_login);
    	actionBar.setTitle(title);
    	
    	// Looks up the platform's own action-mode close button by name, because its id is not a
    	// public constant; when it is not found, the listener is simply not set.
    	int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
    	View doneButton = findViewById(doneButtonId);
    	if (doneButton != null) 
    	{
    		doneButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				to_finish_activity=true;
    				mActionMode=null;
    			}
    		});
    	}
    	
    	/*
    	 * if already online, go straight to the main screen
    	 */
    	if(check_if_need_to_register()) {
    		// 並進入主畫面
    		Intent intent_main = new Intent(LoginActivity.this, MainActivity.class);
    		startActivity(intent_main);
    		finish();

    	} else {
    		// Only now does the hidden window from onCreate become visible, so an online user
    		// never sees the form.
    		setVisible(true);
    	}
    }
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.login_contextual_acb, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false tells the action mode nothing was changed in the menu.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			Log.i("com.peldatra.vsapp.MqttService","AppInstallActivity: onActionItemClcked default.... 0000");
			
			item.getItemId();
            
			// Closing the mode triggers onDestroyActionMode, which finishes the activity only if
			// to_finish_activity is set.
			mode.finish(); // Action picked, so close the CAB
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mActionMode = null;
			// The flag is true only after the system close button was tapped; any other way of
			// ending the mode leaves the activity open.
			if (to_finish_activity)
			{
				LoginActivity.this.finish();
			}
			to_finish_activity=false;
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
				        
		inflater.inflate(R.menu.login_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn =false;
		
		Log.i("com.peldatra.vsapp.MqttService","LoginActivity: onOptionItemSelected.... " + item.getItemId());
	
		switch(item.getItemId()) {
			case android.R.id.home:
				// Home is consumed here without any navigation.
				bReturn =true;
				break;
			case R.id.menu_item_setting:
				// After the hosts screen is started, control falls into default so the superclass
				// still sees the item.
				Intent intent = new Intent(this, HostsCursorListActivity.class);
				startActivity(intent);
				/*
				 * intentionally fall through.
				 */
				
			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}
		
		return bReturn;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{	       
		boolean bret = true;
		// Back finishes the activity on release, and a broadcast tells other parts of the app that
		// login was left this way; its key-down event takes the normal dispatch path below.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
		{
			to_finish_activity =false;
			finish();
			
			Intent iintent = new Intent( "com.peldatra.vsapp.LOGIN_PRESS_KEYBACK" );
			sendBroadcast( iintent );
		}
		else
		{
			// ActionBarSherlock gets the event first; the platform handles it only if Sherlock did
			// not consume it.
			if (getSherlock().dispatchKeyEvent(event) == false )
			{
				bret = super.dispatchKeyEvent(event);
			}
		}
		return bret;
	}
	
	/*
	 * get the default user record in table clients
	 */
	private void getDefaultUser() {

		// The default user is chosen by the is_default flag, which sign-ins set on exactly the row
		// they write.
		VsdApp app = (VsdApp) getApplicationContext();

		byte[] image_png = null;
		Bitmap bm = null;

		SQLiteDatabase db=app.getMasterDbHelper().getWritableDatabase();

		String where="is_default = ?";
		int offset = 0, base64_decode_len=0;
		String base64_contain_str="";
		// "1" matches because the boolean true stored through ContentValues is kept by SQLite as
		// the integer 1.
		String[] args={"1"};
		Cursor cursor=db.query("clients", null, where, args, null, null,
				null);
		if(cursor.getCount()>0) {
			
			// The cursor starts before the first row, so one moveToNext lands on the first match;
			// any further matches are ignored.
			cursor.moveToNext();
		
			String user_name = cursor.getString(cursor
					.getColumnIndex("user_name"));
		
			String login_id = cursor.getString(cursor
					.getColumnIndex("login_id"));
			
			String icon = cursor.getString(cursor.getColumnIndex("icon"));
			
			/*
			 *  User Icon need to be parsed before loading image. 
			 *  format eg: src='data:image/png;base64,XXXXXXXXXXXXX'
			 */
			userName.setText(login_id);
			
			base64_contain_str = ";base64,";												
			// Skips everything up to and including the ";base64," marker. For
			// "data:image/png;base64," followed by data, indexOf returns 14, the marker length is
			// 8, so decoding starts at 22, and the length is the icon length minus 22.
			offset =
	                 icon.indexOf(base64_contain_str) + base64_contain_str.length();
	        base64_decode_len = icon.length() - offset;
	        
	        byte[] image_base64 = icon.getBytes();
	
	        image_png = Base64.decode(image_base64,offset, base64_decode_len, Base64.DEFAULT);
			// The decoded bytes are turned into a Bitmap and wrapped with the app's resources so
			// the drawable gets the screen density.
			bm = BitmapFactory.decodeByteArray(image_png, 0, image_png.length);
			
			Resources res = getResources();
	
	        BitmapDrawable drawable = new BitmapDrawable(res,bm);
	
	        userIcon.setImageDrawable(drawable);
			userFullName.setText(user_name);
			there_is_default_user=true;
		}else {
	    	there_is_default_user=false;
	    }
		// The cursor is closed on both branches, including when no row matched.
		cursor.close();
	}
	
	/*
	 * by internal database primary key id
	 * @pkid: internal database primary key id
	 */
	private void getDefaultUser(int pkid) {

		VsdApp app = (VsdApp) getApplicationContext();

		byte[] image_png = null;
		Bitmap bm = null;

		SQLiteDatabase db=app.getMasterDbHelper().getWritableDatabase();

		String where="_id = ?";
		int offset = 0, base64_decode_len=0;
		String base64_contain_str="";
		// The int key is turned into a string for the selection argument.
		String[] args={""+pkid};
		Cursor cursor=db.query("clients", null, where, args, null, null,
				null);
		if(cursor.getCount()>0) {
			
			cursor.moveToNext();
		
			String user_name = cursor.getString(cursor
					.getColumnIndex("user_name"));
		
			String login_id = cursor.getString(cursor
					.getColumnIndex("login_id"));
			
			String icon = cursor.getString(cursor.getColumnIndex("icon"));
			
			/*
			 *  User Icon need to be parsed before loading image. 
			 *  format eg: src='data:image/png;base64,XXXXXXXXXXXXX'
			 */
			userName.setText(login_id);
			
			base64_contain_str = ";base64,";												
			offset =
	                 icon.indexOf(base64_contain_str) + base64_contain_str.length();
	        base64_decode_len = icon.length() - offset;
	        
	        byte[] image_base64 = icon.getBytes();
	
	        image_png = Base64.decode(image_base64,offset, base64_decode_len, Base64.DEFAULT);
			bm = BitmapFactory.decodeByteArray(image_png, 0, image_png.length);
			
			Resources res = getResources();
	
	        BitmapDrawable drawable = new BitmapDrawable(res,bm);
	
	        userIcon.setImageDrawable(drawable);
			userFullName.setText(user_name);
			there_is_default_user=true;
		}else {
	    	there_is_default_user=false;
	    }
		cursor.close();
	}
	
	/*
	 * - set all users's 'is_default' field to be false
	 * - update system default login id/name/icon...
	 * - update user's current login session info into database
	 */
	private void auto_login_with_demo_account()
	{
		String logining= getString(R.string.logining);
		String pls_wait = getString(R.string.pls_wait);
	    // Indeterminate and not cancelable, like the typed sign-in; only the UI handler's outcome
	    // cases dismiss it.
	    progressDialog = ProgressDialog.show(LoginActivity.this,
	                      logining, pls_wait, true, false);
	    
		// Stop MQTT Client connection
	    Intent intent = new Intent(LoginActivity.this, ImsIntentService.class);
	    intent.setAction("com.peldatra.vsapp.MqttService.STOP");
	    startService(intent);
		
		HandlerThread thread = new HandlerThread("MQTT_HTTP_THREAD_FOR_GET_SUBTOPICLIST");
		thread.start();
		mHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case HANDLER_MSG_QUIT_LOOPER:
	        			getLooper().quit();
	        			break;
					default:
						break;
				}
			}
		};
		
		// A local final Login shadows the mLogin field so the Runnable can capture it; the field
		// keeps whatever an earlier typed sign-in stored.
		final Login mLogin = new Login(LoginActivity.this);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				/*
				 *在登陆时，首先获得host信息 
				 */
				VsdApp app = (VsdApp)getApplicationContext();
				Cursor cursor=null;
				
				app.get_default_host();
				
				Log.i("com.peldatra.vsapp.MqttService", "auto login *************** ");

				if(!app.isNetworkAvailable()) {
					mUiHandler.sendEmptyMessage(HANDLER_MSG_NETWORK_ERROR);
					return;
				}
				// A failure to fetch the demo account is reported as a password error, the same
				// message as a failed Login.execute.
				if(mLogin.fetch_demo_acc()) 
	     		{
					if(mLogin.execute()) {
							/*
							 *  save last login session's parameters into the clients table
							 */
							SQLiteDatabase db=app.getMasterDbHelper().getWritableDatabase();
							/*
							 * - check if api_user_id has existed in clients table
							 */
							String where="api_user_id = ?";
							String[] args={""+mLogin.api_user_id};
							// Looked up before the flags are cleared, as in the typed sign-in; the
							// clear does not change which rows exist.
							cursor=db.query("clients", null, where, args, null, null, null);
							
							/*
							 * - set all users's 'is_default' field to be false
							 */
							ContentValues upv=new ContentValues();
							upv.put("is_default", false);
							upv.put("online", false);
							db.beginTransaction();
							try
							{
								// Clears the default and online flags on every row so only the row
								// written next carries them.
								db.update("clients", upv, null, null);
								db.setTransactionSuccessful();
							}
							finally
							{
								db.endTransaction();
							}
							
							Log.i("com.peldatra.vsapp.MqttService", "mLogin user: "+mLogin.user_name);
							
							/*
							 * - insert this client info into clients table if not existed, otherwise update it
							 */
							ContentValues values = new ContentValues();
		
							values.put("session_uuid", mLogin.session_uuid);
							values.put("user_password", mLogin.user_password);
							values.put("login_id", mLogin.user_name);
							values.put("api_user_id", mLogin.api_user_id);
							values.put("user_name", mLogin.ogp_user_name);
							values.put("user_id", mLogin.user_id);
							values.put("is_default", true);
							values.put("online", true);
							values.put("device_uuid", mLogin.device_uuid);
							values.put("icon", mLogin.user_icon64);
							values.put("ogp_base_url", mLogin.ogp_base_url);
							values.put("ogp_about_url", mLogin.ogp_about_url);
							values.put("app_share_desc", mLogin.app_share_desc);
							values.put("ogp_help_url", mLogin.ogp_help_url);
							values.put("ogp_report_url", mLogin.ogp_report_url);
							values.put("ogp_sub_url", mLogin.ogp_sub_url);
							values.put("org_name", mLogin.org_name);
							values.put("org_id", mLogin.org_id);
							
							db.beginTransaction();
							try 
							{
								// Insert on first use of this api_user_id, otherwise overwrite the
								// stored session data.
								if(cursor.getCount()==0) {
									values.put("api_user_id", mLogin.api_user_id);
									db.insert("clients", "_id", values);
									db.setTransactionSuccessful();
								} 
								else
								{
									db.update("clients", values, where, args);
									db.setTransactionSuccessful();
								}
							}
							finally
							{
								db.endTransaction();
							}
							cursor.close();
							app.subscribed=false;
							app.check_online_state();
							
							// Only the demo path saves the message returned by the server, and
							// only when it is present.
							if(mLogin.vsd_msg!=null) {
								app.save_ogp_message(mLogin.vsd_msg);
							}
							
							mUiHandler.sendEmptyMessage(HANDLER_MSG_FINISH);
					} else {
							mUiHandler.sendEmptyMessage(HANDLER_MSG_PASSWORD_ERROR);
					}
				} else {
					mUiHandler.sendEmptyMessage(HANDLER_MSG_PASSWORD_ERROR);
				}
     		}
		});
	}

	/*
	 * Determine if is online mode: 
	 */
    public boolean check_if_need_to_register() {
    	// Refreshes the host first so check_online_state works against the current default host.
    	VsdApp app= (VsdApp)getApplication();
    	app.get_default_host();
    	app.check_online_state();
    	
    	// When online, the job broadcast and VsdJobSched.scheduleJob both run; the returned flag
    	// then makes onStart skip the login form.
    	if(app.online) {
         	Log.i("com.peldatra.vsapp.MqttService", "onStart Activity------------------------------------------ ");
         	Intent intent = new Intent(ACTION_JOB_SCHEDULE);
 			sendBroadcast(intent);
 		
            VsdJobSched schd = new VsdJobSched(this);
    		schd.scheduleJob();
        }
    	return app.online;
    }

}
