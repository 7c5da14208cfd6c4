/*
 * Lets the user change the stored password of the account passed in as user_id. onCreate inflates
 * the layout, binds the views, fills in the default user's name and avatar from the clients table,
 * and then attaches the listeners. The confirm button needs all three fields filled, the two new
 * entries equal, and the old entry equal to the password held by VsdApp. Only then does it write
 * the new value to the clients row on a HandlerThread. That worker posts back to mUiHandler on the
 * main thread, which stops the worker's looper and closes the screen.
 */
package com.peldatra.vsapp.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.httpclient.Login;
import com.peldatra.vsapp.sqlite.VsdMasterSqliteHelper;

public class ChangePasswordActivity extends SherlockFragmentActivity {

	/**
	 * Replaced in onCreate by the user_id extra, which falls back to 0 when the extra is absent;
	 * it selects the clients row that the update changes.
	 */
	private int user_id = -1;
	
	private ProgressDialog progressDialog;
	/**
	 * Handler on the worker thread created by an accepted confirm; mUiHandler sends it the message
	 * that stops that thread's looper.
	 */
	private Handler mHandler;
	private EditText userPwd0;
	private EditText userPwd1;
	private EditText userPwd2;
	private ImageView delPwd0;
	private ImageView delPwd1;
	private ImageView delPwd2;
	private ImageButton userIcon;
	private TextView userFullName;

	private Button confirm_btn;
	/**
	 * Last text seen by each field's onTextChanged; the matching afterTextChanged reads its length
	 * to decide whether to hide the clear icon.
	 */
	private CharSequence tempPwd0;
	private CharSequence tempPwd1;
	private CharSequence tempPwd2;
	/**
	 * New password handed from the click listener to the worker runnable; it is set just before
	 * the runnable is posted.
	 */
	private String password = null;
	/**
	 * Set when the action bar's close button is pressed and cleared by the back key, so
	 * onDestroyActionMode can tell whether closing the action mode should also close the activity.
	 */
	private boolean to_finish_activity = false;
	
	protected ActionMode mActionMode ;
	
	private Login mLogin = null;
	private static final int HANDLER_MSG_FINISH = 0;
	private static final int HANDLER_MSG_PASSWORD_ERROR = 2;
	private static final int HANDLER_MSG_QUIT_LOOPER = 100;
	
	private boolean there_is_default_user = false;

	/**
	 * Built while the activity is constructed on the main thread, so its messages run there and
	 * may touch views and call finish.
	 */
	private Handler mUiHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case HANDLER_MSG_FINISH:
				// The quit message reaches the worker after the update runnable has returned,
				// because this message is sent at the end of that runnable, so the write is never
				// cut short.
				mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
				finish();
				break;
				
			case HANDLER_MSG_PASSWORD_ERROR:
				progressDialog.dismiss();
				
				Toast toast = Toast.makeText(ChangePasswordActivity.this, "密码错误！",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, -200);
				toast.show();
				
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		user_id = i.getIntExtra("user_id", 0);

		Log.i("com.peldatra.vsapp.MqttService", "change password  user_id: " + user_id);

		// The layout must be set before init, because init finds the views by id, and init must
		// run before listener, which attaches to those fields.
		setContentView(R.layout.change_password);
		init();
		listener();
	}
	private void init()
	{
		userIcon = (ImageButton) findViewById(R.id.user_icon);
		userFullName = (TextView)findViewById(R.id.user_full_name);
		userPwd0 = (EditText) findViewById(R.id.login_user_pwd0);
		delPwd0 = (ImageView) findViewById(R.id.login_del_pwd0);
		userPwd1 = (EditText) findViewById(R.id.login_user_pwd1);
		delPwd1 = (ImageView) findViewById(R.id.login_del_pwd1);
		userPwd2 = (EditText) findViewById(R.id.login_user_pwd2);
		delPwd2 = (ImageView) findViewById(R.id.login_del_pwd2);
		confirm_btn = (Button) findViewById(R.id.confirm_button);
		
		// Shows the avatar and name of the row marked is_default = 1, if there is one.
		getDefaultUser();
		
	}


	private void listener()
	{
		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.i("com.peldatra.vsapp.MqttService", "pwd0 length: " + userPwd0.length() + " pwd1 length: " + userPwd1.length() + "  pwd2 length: " + userPwd2.length() );
				
				// All three fields must be non-empty; if any is empty, a toast is shown and
				// nothing is saved.
				if ( !(userPwd0.length() == 0 ||  userPwd1.length() == 0 || userPwd2.length() == 0) )
				{
					
					String pwd0 = userPwd0.getText().toString();
					String pwd1 = userPwd1.getText().toString();
					String pwd2 = userPwd2.getText().toString();
					
					// The new password must be typed the same way twice, and the old one must
					// match VsdApp's user_password, before anything is written.
					if ( pwd1.equals(pwd2) )
					{
						VsdApp app = (VsdApp)getApplicationContext();
						if ( !pwd0.equals(app.user_password) )
						{
							Toast toast = Toast.makeText(ChangePasswordActivity.this, "原密码错！",
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, -200);
							toast.show();
						}
						else
						{
							password = pwd1;
							
							// Each accepted confirm starts its own thread and points mHandler at
							// that thread's looper, so the database write runs off the main
							// thread.
							HandlerThread thread = new HandlerThread("MQTT_HTTP_THREAD_FOR_GET_SUBTOPICLIST");
							thread.start();
							mHandler = new Handler(thread.getLooper()){
								@Override
								public void handleMessage(Message msg){
									switch (msg.what){									
									case HANDLER_MSG_QUIT_LOOPER:
										getLooper().quit();
									break;
									}					
								}
								
							};
							mHandler.post(new Runnable(){
								public void run(){

									// Stores the new password in this user's clients row, off the
									// main thread, then closes the screen.
									VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(ChangePasswordActivity.this);
									ContentValues values = new ContentValues();
									values.put("user_password", password);
									// The where argument is user_id as text; if no row has that
									// id, the update changes nothing and the screen still closes.
									db_helper.getWritableDatabase().update("clients", values, "user_id = ?", new String[] { "" + user_id });
									db_helper.close();
									// Sent only after the helper is closed, so the main thread
									// finishes the activity after the write is done.
									mUiHandler.sendEmptyMessage(HANDLER_MSG_FINISH);
								}
							});
						}
					}
					else
					{
						Toast toast = Toast.makeText(ChangePasswordActivity.this, "两次输入的新密码不一致！",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, -200);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(ChangePasswordActivity.this, "密码不能为空！",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -200);
					toast.show();
				}
			}

		});

		// Each field's watcher shows its clear icon on any change and hides it again once the text
		// is empty; the three watchers differ only in the field and icon they use.
		userPwd0.addTextChangedListener(new TextWatcher() {



			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

				delPwd0.setVisibility(View.VISIBLE);
				tempPwd0 = s;


			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// tempPwd0 is set by this point, because onTextChanged runs before
				// afterTextChanged for the same edit.
				if (tempPwd0.length() == 0) {
					delPwd0.setVisibility(View.INVISIBLE);
					
				}
			}
		});

		userPwd1.addTextChangedListener(new TextWatcher() {



			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

				delPwd1.setVisibility(View.VISIBLE);
				tempPwd1 = s;


			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (tempPwd1.length() == 0) {
					delPwd1.setVisibility(View.INVISIBLE);
					
				}
			}
		});

		userPwd2.addTextChangedListener(new TextWatcher() {



			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

				delPwd2.setVisibility(View.VISIBLE);
				tempPwd2 = s;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (tempPwd2.length() == 0) {
					delPwd2.setVisibility(View.INVISIBLE);
					
				}
			}
		});

		delPwd0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				// Clearing the text also fires the watcher, which shows the icon and then hides it
				// again because the field is now empty.
				delPwd0.setVisibility(View.INVISIBLE);
				userPwd0.setText("");

			}
		});

		delPwd1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				delPwd1.setVisibility(View.INVISIBLE);
				userPwd1.setText("");

			}
		});

		delPwd2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				delPwd2.setVisibility(View.INVISIBLE);
				userPwd2.setText("");

			}
		});

		userIcon.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 100 is the value onActivityResult checks for.
				startActivityForResult(new Intent(ChangePasswordActivity.this, UserCursorListActivity.class), 100);
			}
		});

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		super.onActivityResult(requestCode, resultCode, data);

		// Both codes must be 100, so the picker's result code is compared with 100 rather than
		// RESULT_OK; any other result leaves the shown user unchanged.
		if ( resultCode == 100 && requestCode == 100 )
		{

				
			Bundle bundle = data.getExtras();
			// pk_id is read as an int and matched against the _id column of clients.
			int pkid = bundle.getInt("pk_id");
			getDefaultUser(pkid);
		}
	}
	
    
    @Override
    protected void onStart(){
    	super.onStart();
		getSupportActionBar().setTitle("龙外更改密码");
        
        
        // Looks up the platform's action-mode close button by name; if the id is not found or the
        // view is not in this window, findViewById gives null and no listener is attached.
        int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View doneButton = this.findViewById(doneButtonId);
        if(doneButton != null){
            doneButton.setOnClickListener(new View.OnClickListener(){
            	@Override
                public void onClick(View v){
					// Marks that the activity should close along with the action mode, then
					// finishes directly.
					to_finish_activity = true;
                	mActionMode = null;
                	finish();
                }
            });
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.change_password_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.i("com.peldatra.vsapp.MqttService", "LoginActivity: onOptionItemSelected.... " + item.getItemId() );
    	boolean ret;
        switch (item.getItemId()) {
            // The home item is consumed and does nothing else.
            case android.R.id.home:
            	ret = true;
	        break;
	        case R.id.menu_item_setting:
	            // The settings item opens the hosts list on top of this screen.
	            Intent intent = new Intent(this, HostsCursorListActivity.class);
	            startActivity(intent);
	            ret = true;
	            break;
	        default:
	        	ret = super.onOptionsItemSelected(item);
        }
    	
        return ret;
    }
    

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back clears the flag, so an action mode closed by back does not also finish the activity
        // in onDestroyActionMode.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
        	to_finish_activity = false;
        }
        boolean ret;
    	// ActionBarSherlock gets the key first; the framework's handling runs only when it does
    	// not consume the event.
    	if (getSherlock().dispatchKeyEvent(event))
            ret =  true;
    	else 
    		ret =  super.dispatchKeyEvent(event);
    	return ret;
    }
	    /**
	     * Callback for a contextual action bar with a blank menu; whichever item is clicked, the
	     * mode is closed.
	     */
	    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
	
	             	    	
	    	// Called when the action mode is created
	    	@Override
	    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    		// Inflate a menu resource providing context menu items
	    	    MenuInflater inflater = mode.getMenuInflater();
	    	    inflater.inflate(R.menu.blank_contextual_acb, menu);
	    	    return true;
	    	}
	
	    	// Called each time the action mode is shown. Always called after onCreateActionMode, but
	    	// may be called multiple times if the mode is invalidated.
	    	@Override
	    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    		return false; // Return false if nothing is done
	    	}
	
	    	// Called when the user selects a contextual menu item
	    	@Override
	    	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    		
	    		Log.i("com.peldatra.vsapp.MqttService", "AppInstallActivity: onActionItemClcked default.... 0000");
	    		
	    		switch (item.getItemId()) {
	    	    	case R.id.action_appinstall_cancel:	    		
	    	    	break;
	    	        default:
	    	    }
	        	// Every click, including the cancel item, closes the mode, which then calls
	        	// onDestroyActionMode.
	        	mode.finish(); // Action picked, so close the CAB
	            return false;
	    	}
	
	    	// Called when the user exits the action mode
	    	@Override
	    	public void onDestroyActionMode(ActionMode mode) {
	    	
	    		mActionMode = null;
				// Finishes only when the close button set the flag, then resets it so a later
				// action mode starts from false.
				if (to_finish_activity)
					finish();
				to_finish_activity = false;
	    	}
	    };

	
	/**
	 * Shows the name and decoded avatar of the first clients row with is_default = 1; with no such
	 * row the views keep whatever the layout gave them.
	 */
	private void getDefaultUser(){
            
    	VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		
		String where ="is_default = ?";
		String[] selectionArgs = {"1"};
		// Every column is fetched, but only user_name and icon are shown.
		Cursor cursor = db.query("clients", null, where, selectionArgs, null, null, null);
		
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
				
			String user_name = cursor.getString(cursor.getColumnIndex("user_name"));				
			cursor.getString(cursor.getColumnIndex("login_id"));
			String icon = cursor.getString(cursor.getColumnIndex("icon"));	
			
			// The icon is stored as text with a ';base64,' marker in front of the encoded image,
			// and decoding starts just past that marker. For example, in
			// 'data:image/png;base64,AAAA' the marker is at 14, so index1 is 22 and 26 − 22 = 4
			// characters are decoded.
			int index1 = icon.indexOf(";base64,") + ";base64,".length();
			
			// Byte offsets in this array equal character offsets in the string only while the text
			// is single-byte, as base64 characters are.
			byte[] image_base64 = icon.getBytes();
			byte[] image_png = Base64.decode(image_base64, index1, icon.length() - index1, Base64.DEFAULT);
			
			Bitmap bm = BitmapFactory.decodeByteArray(image_png, 0,
					image_png.length);
			
			Resources res = getResources();
			BitmapDrawable drawable = new BitmapDrawable(res, bm);
			userIcon.setImageDrawable(drawable);
			userFullName.setText(user_name);
			there_is_default_user = true;
		}else{
			there_is_default_user = false;
		}
		cursor.close();
		db_helper.close();
	}
	
	/**
	 * Same display steps as getDefaultUser(), but the row is chosen by its _id, as returned from
	 * the user list.
	 */
	private void getDefaultUser(int pkid){
		
		VsdMasterSqliteHelper db_helper = new VsdMasterSqliteHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		
		String where ="_id = ?";
		String[] selectionArgs = { "" + pkid };
		Cursor cursor = db.query("clients", null, where, selectionArgs, null, null, null);
		// An unknown id takes the else branch and leaves the current name and icon on screen.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
				
			String user_name = cursor.getString(cursor.getColumnIndex("user_name"));				
			cursor.getString(cursor.getColumnIndex("login_id"));
			String icon = cursor.getString(cursor.getColumnIndex("icon"));	
			
			int index1 = icon.indexOf(";base64,") + ";base64,".length();
			
			byte[] image_base64 = icon.getBytes();
			byte[] image_png = Base64.decode(image_base64, index1, icon.length() - index1, Base64.DEFAULT);
			
			Bitmap bm = BitmapFactory.decodeByteArray(image_png, 0,
					image_png.length);
			
			Resources res = getResources();
			BitmapDrawable drawable = new BitmapDrawable(res, bm);
			userIcon.setImageDrawable(drawable);
			userFullName.setText(user_name);
			there_is_default_user = true;
		}else{
			there_is_default_user = false;
		}
		cursor.close();
		db_helper.close();
	}
}
