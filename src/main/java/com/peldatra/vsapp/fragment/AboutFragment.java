/*
 * Shows the About screen and runs an in-app upgrade. On each resume it shows the installed version
 * and, on Wi-Fi, posts the installed version code to the app's server, which answers whether a
 * newer build exists and where to fetch it. Any answer from the server swaps the static about text
 * for a web page. If an upgrade is offered, a button starts a DownloadManager download that is
 * polled on a background thread. The download id is kept in default shared preferences under
 * DL_ID, which the status queries, the file lookup and the cleanup all read. A finished file is
 * installed only when its package name and signatures match the installed app and its version code
 * is higher.
 */
package com.peldatra.vsapp.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the About screen; its view references are bound in onStart and used by the
 * main-thread callbacks of both async tasks.
 */
public class AboutFragment extends Fragment 
{  
	/**
	 * Upgrade details from the server's answer, filled on the check task's background thread and
	 * read later on the main thread; new_version_url is what the upgrade button downloads.
	 */
	private int new_version_code;
    private String new_version_name;
    private String new_version_url;
    private String new_version_desc;
    /**
     * Installed-version text shown in download_tips, rebuilt on every start and resume and
     * restored when a download ends.
     */
    private String curr_version_tips;
    /**
     * Set from the url field of a stored upgrade message by verifyApkVersion(long).
     */
    private String apk_url = null;
    
    private Button upgrade_button;
    private TextView app_version;
    private TextView download_tips;
    private ProgressBar progress_bar;
    private LinearLayout layout_text_about;
    private LinearLayout layout_web_about;
    /**
     * Directory type passed to setDestinationInExternalPublicDir, so the APK is written under that
     * folder of the public external storage.
     */
    private String DOWNLOADPATH = "/DOWNLOAD/";
    /**
     * Preference key for the id of the current DownloadManager download; written on enqueue,
     * removed on failure and after each download has been handled.
     */
    private static final String DL_ID = "VsdApkDownloadId";
    /**
     * Preference key for the _id of the stored upgrade message row; that row is deleted after each
     * download attempt.
     */
    private static final String APP_UPGRADE_ID = "VsAppUpgradeID";
    private WebView web_view;
	private DownloadManager dm;
	private SharedPreferences prefs;
	
    public AboutFragment() 
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.about, container, false);
        getActivity().setTitle(R.string.title_about);
        
        return rootView;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// Views are found through the activity, which only works once this fragment's layout is
    	// attached; that is true by onStart but not inside onCreateView.
    	upgrade_button = (Button)getActivity().findViewById(R.id.download_button);
    	app_version = (TextView)getActivity().findViewById(R.id.app_version);
    	download_tips = (TextView)getActivity().findViewById(R.id.download_tips);
    	progress_bar = (ProgressBar)getActivity().findViewById(R.id.progress_bar);
    	layout_text_about = (LinearLayout)getActivity().findViewById(R.id.text_view_about);
    	layout_web_about = (LinearLayout)getActivity().findViewById(R.id.web_view_about);
    	web_view = (WebView)getActivity().findViewById(R.id.web_view);
    	
    	Log.i("VsdApp ", "download_button:" + upgrade_button.getText().toString());
    	dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    	prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    	// Hiding the button before the download starts keeps a second tap from enqueuing another
    	// download; the tips and progress bar take its place.
    	upgrade_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				upgrade_button.setVisibility(View.GONE);
				String tips = getActivity().getString(R.string.download_apk_tips);
				download_tips.setText(tips);
				download_tips.setVisibility(View.VISIBLE);
				progress_bar.setVisibility(View.VISIBLE);
				
				DownloadApkAsyncTask asyncTask = new DownloadApkAsyncTask();
				// new_version_url comes from the last version check that returned 1, which is also
				// what made this button visible.
				asyncTask.execute(new_version_url);
			}
    		
    	});
    	
        PackageInfo info = null;
    	PackageManager pm = getActivity().getPackageManager();
        try {
			 info = pm.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        String title = "Ver " + info.versionName;
        app_version.setText(title);
        
        curr_version_tips = getActivity().getString(R.string.curr_version_tips) + info.versionName;
        download_tips.setText(curr_version_tips);
    }

    @Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		// Repeats the version text from onStart so that download_tips is reset on every resume.
		// The server check then runs again each time the screen resumes.
		PackageInfo info = null;
    	PackageManager pm = getActivity().getPackageManager();
        try {
			 info = pm.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        String title = "Ver " + info.versionName;
        app_version.setText(title);
        
        curr_version_tips = getActivity().getString(R.string.curr_version_tips) + info.versionName;
        download_tips.setText(curr_version_tips);
        
		this.CheckApkVerInfo();
		super.onResume();
	}

	/**
	 * Downloads the APK with DownloadManager and polls it until it stops. The result is the
	 * content Uri of the finished file, or null on failure or interruption.
	 */
	public class DownloadApkAsyncTask extends AsyncTask<String, Integer, Uri>
    {
    	@Override
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    	}
    	
		@Override
		protected Uri doInBackground(String... params) 
		{
			String url = params[0];
			// Any download still recorded from before is cancelled and its file removed before
			// enqueuing, so only one id is tracked at a time.
			if(prefs.contains(DL_ID))
			{
				dm.remove(prefs.getLong(DL_ID, 0));
				prefs.edit().remove(DL_ID).commit();
			}
			
			Uri resource = Uri.parse(url);
			Uri result = null;
			DownloadManager.Request request = new DownloadManager.Request(resource);
			// Restricted to Wi-Fi and not allowed while roaming; on other networks DownloadManager
			// holds the download back while the loop below keeps polling.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(false);
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			// The MIME type comes from the URL's extension; a URL ending in .apk gives
			// application/vnd.android.package-archive.
			String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			request.setMimeType(mimeString);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setVisibleInDownloadsUi(true);
			
			request.setDestinationInExternalPublicDir(DOWNLOADPATH, "vsapp.apk");
			request.setTitle("OGP app upgrade");
			long id = dm.enqueue(request);
			// commit writes synchronously, so the id is in preferences before the first status
			// query, which reads it on failure.
			prefs.edit().putLong(DL_ID, id).commit();
			
			try 
			{
				int status;
				int percent;
				while(true)
				{
					// Polls every 200 ms. PAUSED, PENDING and RUNNING keep looping, SUCCESSFUL
					// ends with the file's Uri, and FAILED or a missing row (status 0) ends with
					// null.
					Thread.sleep(200);
					status = queryDownloadStatus(id);
					if((status == DownloadManager.STATUS_PAUSED) 
							|| (status == DownloadManager.STATUS_PENDING)
								|| (status == DownloadManager.STATUS_RUNNING)
									|| (status == DownloadManager.STATUS_SUCCESSFUL))
					{
						percent = queryDownloadPercent(id);
						// A zero percent, as before the total size is known, is not published.
						if(percent > 0)
							publishProgress(percent);
						
						if(status == DownloadManager.STATUS_SUCCESSFUL)
						{
							result = dm.getUriForDownloadedFile(id);
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			int percent = values[0];
			// Runs on the main thread with a value from 1 to 100, computed by
			// queryDownloadPercent.
			progress_bar.setProgress(percent);
		}
		
		@Override
		protected void onPostExecute(Uri uri)
		{
			super.onPostExecute(uri);
			if(getActivity() == null) // the user left About while it ran
				return;
			download_tips.setVisibility(View.VISIBLE);
			progress_bar.setVisibility(View.GONE);
			if(uri != null)
			{
		    	// The check reads the file path through DL_ID rather than from this Uri, so DL_ID
		    	// must still be set here; it is removed only further down.
		    	if(verifyApkVersion(uri))
		    	{
		    		installFile(uri);
		    	}
			}
			
			// Runs whether or not the download succeeded. It deletes the stored upgrade message
			// row, clears both preference keys and resets the app-wide upgrade flag.
			long pk_id = prefs.getLong(APP_UPGRADE_ID, 0);
	    	VsdApp app = (VsdApp)getActivity().getApplicationContext();
	    	String where = "_id = ? ";
	    	String args[] = {String.valueOf(pk_id)};
	    	app.getDbHelper().deleteMessage(where, args);
	    	prefs.edit().remove(APP_UPGRADE_ID).commit();
	    	
	    	prefs.edit().remove(DL_ID).commit();
	    	app.has_apk_upgrade = false;
	    	download_tips.setText(curr_version_tips);
		}
    }
    
    // the file DownloadManager wrote (it renames vsapp.apk when that name is taken)
    private String downloadedApkPath()
    {
    	String path = null;
    	// Looks up the id stored under DL_ID, so the result is null once that key is removed or
    	// DownloadManager no longer has the row.
    	Cursor c = dm.query(new DownloadManager.Query().setFilterById(prefs.getLong(DL_ID, 0)));
    	if(c.moveToFirst())
    		path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
    	c.close();
    	return path;
    }

    /**
     * Same as queryDownloadStatus(long) but takes the id from DL_ID; returns 0 when no row
     * matches.
     */
    private int queryDownloadStatus()
	{
    	DownloadManager.Query query = new DownloadManager.Query();
    	query.setFilterById(prefs.getLong(DL_ID, 0));
    	int status = 0;
    	Cursor c = dm.query(query);
    	if(c.moveToFirst())
    	{
    		status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
    		switch(status)
    		{
    			case DownloadManager.STATUS_PAUSED:
    				break;
    			case DownloadManager.STATUS_PENDING:
    				break;
    			case DownloadManager.STATUS_RUNNING:
    				break;
    			case DownloadManager.STATUS_SUCCESSFUL:
    				break;
    			case DownloadManager.STATUS_FAILED:
    				Log.v("down", "STATUS_FAILED");    				
    				dm.remove(prefs.getLong(DL_ID, 0));
    				prefs.edit().remove(DL_ID).commit();
    				break;
			default:	
    		}
    	}
    	c.close();
    	return status;
	}
    
    /**
     * Returns the DownloadManager status for dl_id, or 0 if no row exists. A failed download is
     * removed and DL_ID is cleared here, so the poll loop only has to stop.
     */
    private int queryDownloadStatus(long dl_id)
	{
    	DownloadManager.Query query = new DownloadManager.Query();
    	query.setFilterById(dl_id);
    	int status = 0;
    	Cursor c = dm.query(query);
    	if(c.moveToFirst())
    	{
    		status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
    		switch(status)
    		{
    			case DownloadManager.STATUS_PAUSED:
    				break;
    			case DownloadManager.STATUS_PENDING:
    				break;
    			case DownloadManager.STATUS_RUNNING:
    				break;
    			case DownloadManager.STATUS_SUCCESSFUL:
    				break;
    			case DownloadManager.STATUS_FAILED:
    				Log.v("down", "STATUS_FAILED");    				
    				dm.remove(prefs.getLong(DL_ID, 0));
    				prefs.edit().remove(DL_ID).commit();
    				break;
			default:	
    		}
    	}
    	c.close();
    	return status;
	}    
    
    /**
     * Percent uses long arithmetic so that downloaded_size * 100 cannot overflow an int. Example:
     * 5,242,880 of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25.
     */
    private int queryDownloadPercent(long dl_id)
    {
    	DownloadManager.Query query = new DownloadManager.Query();
    	query.setFilterById(dl_id);
    	Cursor c = dm.query(query);
    	int percent = 0;
    	if(c.moveToFirst())
    	{
    		int total_size = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    		int downloaded_size = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
    		// total size is unknown until the download has started
    		if(total_size > 0)
    			percent = (int)(downloaded_size * 100L / total_size);
    	}
    	c.close();
    	return percent;
    }
    
    /**
     * Checks a stored upgrade message found by its _id in the messages table. It returns false
     * unless the category is "AKP_UPGRADE", the JSON content has version_code, version_name,
     * description and url, and version_code is higher than the installed code. Example: installed
     * 12 and message 12 gives false, while 13 gives true. When the JSON parses, it also saves url
     * in apk_url and labels the upgrade button with version_name.
     */
    private boolean verifyApkVersion(long pk_id)
    {	
    	boolean result = true;
    	VsdApp app = (VsdApp)getActivity().getApplicationContext();
    	SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
    	String where = "_id=? ";
    	String args[] = {String.valueOf(pk_id)};
    	Cursor cursor = db.query("messages", null, where, args, null, null, null);
    	cursor.moveToFirst();
    	String text = cursor.getString(cursor.getColumnIndex("message_content"));
    	String message_category = cursor.getString(cursor.getColumnIndex("message_category"));
    	if(!message_category.equals("AKP_UPGRADE"))
    	{
    		result = false;
    	}
    	else
    	{
    		int version_code;
        	String version_name;
        	try 
        	{
				JSONObject json_obj = new JSONObject(text);
				version_code = json_obj.getInt("version_code");
				version_name = json_obj.getString("version_name");
				// description is read only so that a message without it fails the JSON check and
				// returns false.
				json_obj.getString("description");
				apk_url = json_obj.getString("url");
				cursor.close();
			} 
        	catch (JSONException e) 
        	{
        		Log.w("OGP Upgrade Message","JSONException: " + e.getMessage());
				cursor.close();
				return false;
			}
        	
        	PackageInfo info = null;
        	PackageManager pm = getActivity().getPackageManager();
            try 
            {
				 info = pm.getPackageInfo(getActivity().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
            if(info.versionCode >= version_code) // current version is already the latest
            {
            	result = false;
            }
            
            String button_text = getActivity().getString(R.string.upgrade_apk) + version_name;
            upgrade_button.setText(button_text);
    	}
		return result;
    }
    
    /**
     * Validates the downloaded archive against the installed app. A package name mismatch or
     * unequal signature arrays (compared element by element) show the invalid-package toast. A
     * lower or an equal version code each show their own toast. Only a strictly higher code
     * returns true, e.g. installed 12 with archive 13.
     */
    private boolean verifyApkVersion(Uri uri)
    {	
    	boolean result = true;
    	PackageManager pm = getActivity().getPackageManager();
    	try 
    	{
			PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			PackageInfo apkinfo = pm.getPackageArchiveInfo(
					             downloadedApkPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
			if(apkinfo == null || !info.packageName.equals(apkinfo.packageName)
					|| apkinfo.signatures == null || apkinfo.signatures.length == 0
					|| !Arrays.equals(info.signatures, apkinfo.signatures))
			{
				String toast_msg = getActivity().getString(R.string.upgrade_invalid_package);
				Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT).show();
				result = false;
			}
			else if(info.versionCode > apkinfo.versionCode)
			{
				String toast_msg = getActivity().getString(R.string.upgrade_version_lower_than);
				Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT).show();
				result = false;
			}
			else if(info.versionCode == apkinfo.versionCode)
			{
				String toast_msg = getActivity().getString(R.string.upgrade_version_alread_is_newest);
				Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT).show();
				result = false;
			}
    	}
    	catch (PackageManager.NameNotFoundException e) 
    	{
			e.printStackTrace();
			return false;
		}
    	
		return result;
    }
    
    /**
     * Starts the version check only when the active network is Wi-Fi; otherwise it just shows the
     * static about text.
     */
    private void CheckApkVerInfo()
    {
    	PackageManager pm = getActivity().getPackageManager();
        PackageInfo info = null;
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = cm.getActiveNetworkInfo();
		if(net_info != null && net_info.getType() == ConnectivityManager.TYPE_WIFI)
		{
	        try 
	        {
				 info = pm.getPackageInfo(getActivity().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			CheckNewVersionApkAsyncTask asyncTask = new CheckNewVersionApkAsyncTask();
			asyncTask.execute(info.versionCode);
		}
		else
		{
			layout_text_about.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Posts the installed version code to the app's server. Returns -1 on any failure, 1 when a
     * newer version is offered, or 2 when the installed version is the latest.
     */
    public class CheckNewVersionApkAsyncTask extends AsyncTask<Integer, Integer, Integer>
    {
    	@Override
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();
    	}
    	
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			Integer result = -1;
			int curr_version_code = params[0];
			HttpClient client = new DefaultHttpClient();
			VsdApp app = (VsdApp)getActivity().getApplicationContext();
			// Port 9901 on app.HOST; the device, API user and session identifiers from the
			// application object are sent as headers.
			HttpPost httpPost = new HttpPost("http://" + app.HOST + ":9901/FETCH_NEW_VERSION_APK_INFO");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("X-Device-UUID", app.client_uuid);
			httpPost.addHeader("X-APIUser-ID", String.valueOf(app.api_user_id));
			httpPost.addHeader("X-Session-UUID", app.session_uuid);
			
			// The request body is {"current_version_code": N}.
			JSONObject json_data = new JSONObject();
			try 
			{
				json_data.put("current_version_code", curr_version_code);
			} 
			catch (JSONException e1) 
			{
				return result;
			}
			
			try 
			{
	    			httpPost.setEntity(new StringEntity(json_data.toString(),"utf-8"));
	    			HttpResponse response;
					response = client.execute(httpPost);
	    			int res_code = response.getStatusLine().getStatusCode();
	    			HttpEntity httpEntity = response.getEntity();
	    			String str_rev = EntityUtils.toString(response.getEntity());
	        		// Only a 200 answer is parsed. Any other status, an I/O error or a body that
	        		// is not valid JSON leaves the result at -1.
	        		if(httpEntity != null && (response.getStatusLine().getStatusCode() == 200))
	        		{
						try
						{
							JSONObject obj = new JSONObject(str_rev);
							// A missing is_last_version counts as false, so such an answer offers
							// an upgrade, with missing fields falling back to 0 or an empty
							// string.
							boolean is_last_version =  obj.optBoolean("is_last_version",false); 
							if(is_last_version == false)
							{
					            new_version_code = obj.optInt("version_code");
					            new_version_name = obj.optString("version_name");
					            new_version_url = obj.optString("target_url");
					            new_version_desc = obj.optString("description");
					            result = 1;
							}
							else
							{
								result = 2;
							}
						} 
						catch (Exception e) 
						{}
	        		}
				} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer state)
		{
			super.onPostExecute(state);
			VsdApp app = (VsdApp)getActivity().getApplicationContext();
			// Both 1 and 2 mean the server answered, so the web about page replaces the static
			// text; -1 keeps the static text and hides the tips.
			if(state > 0)
			{
				layout_text_about.setVisibility(View.GONE);
				layout_web_about.setVisibility(View.VISIBLE); 
				load_web_about(app.ogp_about_url);
				download_tips.setVisibility(View.VISIBLE);
			}
			else
			{
				// 加载失败，使用默认提示信息
				layout_text_about.setVisibility(View.VISIBLE);
				layout_web_about.setVisibility(View.GONE);
				download_tips.setVisibility(View.GONE);
			}
					
			// Only state 1 offers the upgrade: the button shows the upgrade_apk string followed by
			// the new version name, and the app-wide flag records that an upgrade is pending.
			if(state == 1)
			{
				String button_text = getActivity().getString(R.string.upgrade_apk) + new_version_name;
				upgrade_button.setText(button_text);
				upgrade_button.setVisibility(View.VISIBLE);
				download_tips.setVisibility(View.VISIBLE);
				app.has_apk_upgrade = true;
			}
		}
    }
    
    private void load_web_about(String url)
    {	
    	web_view.getSettings().setJavaScriptEnabled(true);
    	web_view.getSettings().setSupportZoom(true);
    	web_view.getSettings().setBuiltInZoomControls(true);
    	web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	web_view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	// Returning true means the WebView never loads a clicked URL on its own. The exact about
    	// URL is reloaded here, and any other URL goes to whatever app handles ACTION_VIEW.
    	web_view.setWebViewClient(new WebViewClient(){	
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {  
                // 如果待载入的 Url 为关于页面，则直接显示在自己的 WebView 中，否则用系统程序处理
                VsdApp app = (VsdApp)getActivity().getApplicationContext();
                if(url != null && (url.equals(app.ogp_about_url)))
                {  
                    view.loadUrl(url);  
                }  
                else
                {  
                    Intent intent = new Intent();  
                    intent.setAction("android.intent.action.VIEW");  
                    Uri uri = Uri.parse(url);  
                    intent.setData(uri);
                    startActivity(intent); 
                }  
                return true;  
            }  
        	});
    	web_view.loadUrl(url); 
    	web_view.setWebChromeClient(new WebChromeClient(){ 
    		@Override
            public void onProgressChanged(WebView view, int newProgress)
            {
    		}
    		});
    	}
    	
    	/**
    	 * Opens the file with ACTION_VIEW, using a file Uri and the MIME type for its extension.
    	 * NEW_TASK lets a non-activity Context start it. If starting the activity throws, the
    	 * update_file string is shown as a toast instead.
    	 */
    	public void openFile(File file, Context context)
    	{
    	Intent intent = new Intent();

    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setAction(android.content.Intent.ACTION_VIEW);

    	String type = getMIMEType(file);

    	intent.setDataAndType(Uri.fromFile(file), type);
    	String title = getString(R.string.update_file);


    	try {
    		context.startActivity(intent);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
    	    }
    	}
    	
    	/**
    	 * 获取要安装的文件的MIME类型
    	 */

    	public String getMIMEType(File f) {

    	// The extension is everything after the last dot, lowercased, so "VsApp.APK" gives "apk".
    	// With no dot, lastIndexOf returns -1 and the whole name is used.
    	String fName = f.getName();

    	/* 取得扩展名 */

    	String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();

    	/* 按扩展名的类型决定MimeType */

    	 MimeTypeMap mime = MimeTypeMap.getSingleton();

    	   // Returns null when MimeTypeMap does not know the extension.
    	   return mime.getMimeTypeFromExtension(end);

    	}
    
    /**
     * Verifies the archive again, then hands it to the installer. Before Android 6.0 it uses the
     * DownloadManager content Uri with the package-archive MIME type. From 6.0 on it uses the file
     * path looked up through DL_ID, and only if that file exists.
     */
    private void installFile(Uri uri) 
    {    	
    	if(verifyApkVersion(uri))
    	{
	    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	    	{
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(uri,"application/vnd.android.package-archive");
		        startActivity(intent);
	    	}
	    	else
	    	{
	    		File file = new File(downloadedApkPath()); 
	    		if(file.exists()) 
	    		{ 
	    			openFile(file, getActivity());     
	    		} 
	    	}
    	}
    }
}
