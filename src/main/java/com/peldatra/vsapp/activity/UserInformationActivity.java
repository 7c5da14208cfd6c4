/*
 * Shows a user's name and icon, which come from the "user_name" and "user_icon" intent extras. The
 * icon string is decoded from the Base64 text after its ";base64," marker into a bitmap. The
 * "direction" extra decides whether the button is shown, and the button only finishes the
 * activity. As in the other screens, an action mode acts as the title bar. The done button or Back
 * sets to_finish_activity, so ending that mode also closes the activity.
 */
package com.peldatra.vsapp.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;

public class UserInformationActivity extends SherlockFragmentActivity {
	protected ActionMode mActionMode;
	private boolean to_finish_activity = false;
	private String user_name;
	private String user_icon64;
	/**
	 * Read from the intent with default 0, so a missing extra hides the button just as 0 does.
	 */
	private int direction;
	private TextView user_name_view;
	private ImageView user_icon_view;
	private Button send_message_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		user_name = this.getIntent().getStringExtra("user_name");
		user_icon64 = this.getIntent().getStringExtra("user_icon");
		direction = this.getIntent().getIntExtra("direction", 0);
		this.setContentView(R.layout.user_information);
		
		
		user_name_view = (TextView)findViewById(R.id.user_full_name);
		user_icon_view = (ImageView)findViewById(R.id.user_icon);
		send_message_button = (Button)findViewById(R.id.confirm_button);
		
		Resources res = this.getResources();
		
		// Base64 decoding image
		int prefix_len = ";base64,".length();
		// The payload starts just past the marker. For "data:image/png;base64,..." the marker is
		// at index 14, so the offset is 14 + 8 = 22. If the marker is absent, indexOf returns -1
		// and decoding starts at index 7.
		int offset = user_icon64.indexOf(";base64,")+prefix_len;
		// The offset and length count chars but index the byte array. They line up only when each
		// char encodes to one byte.
		byte[] image64 = user_icon64.getBytes();// using getBytes() for base64 decoding
		int content_length = user_icon64.length()-offset;
		// Malformed input makes decode throw IllegalArgumentException,
		// and decodeByteArray returns null for bytes that are not an image.
		byte[] image_png = Base64.decode(image64, offset, content_length, Base64.DEFAULT);
		Bitmap bm = BitmapFactory.decodeByteArray(image_png, 0, image_png.length);
		// Passing the Resources lets the drawable use the display density.
		BitmapDrawable drawable = new BitmapDrawable(res, bm);
		
		user_name_view.setText(user_name);
		user_icon_view.setImageDrawable(drawable);
		
		if(direction == 0) { // the button is hidden for direction 0
			send_message_button.setVisibility(View.GONE);
		}
		
		// the button just closes the current activity
		send_message_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onDestroy() {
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
		
		String title = "用户信息 ";
		mActionMode = this.startActionMode(mActionModeCallback);
		// A fixed title is set each time the action mode starts in onStart.
		mActionMode.setTitle(title);     
   
	    // The close button is found by its platform id name; if it is not found, no listener is
	    // attached.
	    int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
	    View doneButton = findViewById(doneButtonId);
	    if (doneButton != null) doneButton.setOnClickListener(
	    		new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				Log.i("com.peldatra.vsapp.MqttService", "message list setOnclckListenre===========================");
	    				to_finish_activity = true;
	    				mActionMode = null;
	    				finish();
	    			}
	    		});
	}
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {		        	       
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {		        
            MenuInflater mi = mode.getMenuInflater();
		    mi.inflate(R.menu.blank_contextual_acb, menu);  
		    return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done.
        }
 
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {	        	
        	UserInformationActivity.this.getContentResolver();
        	int item_id = item.getItemId();
            switch (item_id) {
            default:
            	Log.i("com.peldatra.vsapp.MqttService", "InformMessageListActitivy ---> onActionItemClcked default.... ");
            	break;
            }
            return true;
        }

        // Ends the mode; the activity finishes only when the flag was set by Back or the done
        // button.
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
		// Setting the flag before dispatch means that a Back that ends the action mode also
		// finishes the activity.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			to_finish_activity = true;
		
		// The Sherlock layer gets the key first, and normal dispatch runs only if it did not
		// handle the key.
		if(getSherlock().dispatchKeyEvent(event) == false)
			return super.dispatchKeyEvent(event);
		return true;
	}
}
