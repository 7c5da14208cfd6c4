/*
 * Shows one image file, named by the "path" intent extra, in a zoomable WebView scaled to fit its
 * container. View sizes are not known during onCreate, so the work runs in a one-shot global
 * layout listener. That listener reads the container size, reads the image bounds from the file,
 * works out a fitted size and loads a one-tag HTML page. onStart opens an action mode that serves
 * as the title bar. The done button or Back sets to_finish_activity, so ending that mode also
 * finishes the activity.
 */
package com.peldatra.vsapp.activity;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;

public class PhotoWebViewActivity extends SherlockFragmentActivity {
	protected ActionMode mActionMode;
	private WebView web_view;
	/**
	 * Set by the done button and by Back, and read in onDestroyActionMode: only when true does
	 * ending the action mode finish the activity; it is reset to false there.
	 */
	private boolean to_finish_activity = false;
	private String title = null;
	private String html = null;
	private String path = null;
	private int w=0; // width of webview-container from layout
	private int h=0; // height
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.web_content);
		
		final RelativeLayout webview_container = (RelativeLayout)findViewById(R.id.webview_container);
		ViewTreeObserver viewTreeObserver = webview_container.getViewTreeObserver();
	    if (viewTreeObserver.isAlive()) {
	        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @SuppressWarnings("deprecation")
			@Override
	        public void onGlobalLayout() {
	        	// The listener removes itself first so it runs once; otherwise each later layout
	        	// pass would rebuild and reload the page.
	        	webview_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            // The width and height are only non-zero once layout has run, which is why they
	            // are read here and not in onCreate.
	            w = webview_container.getWidth();
	            h = webview_container.getHeight();
	    		web_view = (WebView)findViewById(R.id.web_view);
	    		
	    		title = getIntent().getStringExtra("title");
	    		path = getIntent().getStringExtra("path");
	    		
	    		web_view.getSettings().setBuiltInZoomControls(true);
	    		web_view.getSettings().setSupportZoom(true);
	    		
	    		// only the image bounds are read here
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inJustDecodeBounds = true;
	    		BitmapFactory.decodeFile(path, options);
	    		int w1;
	    		int h1;
	    		double img_height = options.outHeight;
	    		double img_width = options.outWidth;
	    		double container_hw_ratio =(double)h/(double)w;
	    		double img_hw_ratio = img_height/img_width;
	    		// The side whose ratio limits the fit sets the size. Example: a 1080x1500
	    		// container (ratio 1.39) and a 4000x3000 image (ratio 0.75) give w1 = 1080 and h1
	    		// = 0.75 * 1080 = 810.
	    		if(container_hw_ratio > img_hw_ratio) {
	    			w1 = w;
	    			h1 = (int)(img_height/img_width * w);
	    		}
	    		else {
	    			h1 = h;
	    			w1 = (int)(img_width/img_height * h);
	    		}
	    		// Multiplying before dividing keeps integer precision, and the result is
	    		// truncated: 1080 becomes 5400 / 11 = 490, and 810 becomes 4050 / 11 = 368.
	    		w1 = w1*5/11;   // for webview ,  zoom out may be needed
	    		h1 = h1*5/11;
	    		String file_path = "file://"+path;
	    		String html = "<HTML><IMG src=\"" +file_path+ "\" width=\""+w1 + 
	    				"px\" height=\""+h1+"px\" /></HTML>";
	    		Log.i("com.peldatra.vsapp.MqttService", "w: "+w1+"  h:"+h1);
	    		// The image's own file URL is the base URL, and the page is the only content
	    		// loaded.
	    		web_view.loadDataWithBaseURL(file_path, html, "text/html", "utf-8", null);
	        }});
	    }	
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
		// A new action mode is started on every onStart, and its menu is blank_contextual_acb.
		mActionMode = this.startActionMode(mActionModeCallback);
		mActionMode.setTitle("示例信息");     
   
	    // The close button is looked up by its platform id name; if no such view is found, no
	    // listener is attached.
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
            switch (item.getItemId()) {
            default:
            	break;
            }
            return true;
        }

        // Ends the mode; the activity finishes only when the done button or Back set the flag
        // beforehand.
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
		// The flag is set before dispatch, so if Back ends the action mode, onDestroyActionMode
		// also finishes the activity.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			to_finish_activity = true;
		
		// The Sherlock layer sees the key first; normal dispatch runs only if it did not consume
		// the event.
		if(getSherlock().dispatchKeyEvent(event) == false)
			return super.dispatchKeyEvent(event);
		return true;
	}

}
