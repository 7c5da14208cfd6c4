/*
 * Logs a device user in to the app's server and fetches a demo account, keeping the server's reply
 * in public fields for callers to read afterwards. execute() builds a device UUID with
 * getDeviceUUID(), posts it with the credentials and OS details as JSON to DEVICE_USER_LOGIN on
 * port 9901 of VsdApp.HOST, and on a 2xx reply copies ids, session, organisation and URL values
 * into this object. fetch_demo_acc() posts the default locale to FETCH_DEMO_ACC and overwrites
 * user_name and user_password with the returned account, so calling it before execute() logs in
 * with that account. Both requests run synchronously on the calling thread.
 */
package com.peldatra.vsapp.httpclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.common.AppTool;
import com.peldatra.vsapp.common.VsdMessage;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login{
	public Context context;

	/**
	 * Placeholder credentials that execute() sends unless setUserName, setUserPassword or
	 * fetch_demo_acc() replace them first.
	 */
	public String user_name = "test_user";
	public String user_password = "test_password";
	public String ogp_user_name = "ogp_user_name";
	public int api_user_id = 0;
	/**
	 * Recomputed at the start of execute() and fetch_demo_acc(), then replaced by the server's
	 * device_uuid after a parsed login reply; session_uuid stays null until such a reply.
	 */
	public String device_uuid = null;
	public String session_uuid = null;
	public String user_icon64 = null;
	public String ogp_base_url = null;
	public String ogp_about_url = null;
	public String ogp_help_url = null;
	public String app_share_desc = null;
	public String ogp_report_url = null;
	public String ogp_sub_url = null;
	public int user_id = 0;
	public int org_id = 0;
	public String org_name= null;

	/**
	 * Captured once when the object is built, for example "en_US", and sent only by
	 * fetch_demo_acc().
	 */
	public String locale = Locale.getDefault().toString();
    /**
     * Set by fetch_demo_acc() from the reply's welcome object and cleared when the reply has none;
     * a failed or unparsable reply leaves the previous value.
     */
    public VsdMessage vsd_msg = null;

    public Login(Context context){
    		this.context = context;
    }
    
    /**
     * Gives the same UUID on every call for the same model, manufacturer, user name and MAC. The
     * high 64 bits are the sign-extended hashCode of android_id; the low 64 bits combine
     * deviceId's hash, shifted into the upper half, with deviceSerial's hash.
     */
    public String getDeviceUUID(){
		final TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		final String deviceId = "VSD-OGPApp";
		final String deviceSerial = "VSD-OGPApp-Sn";
		// Because user_name is part of the input, changing it changes the UUID; a null MAC is
		// concatenated as the text "null".
		final String android_id = "ANDROID-VSAPI" + getModel() + getManufacturer() +
				this.user_name + this.getMacAddr();	

		// Deterministic UUID built from device properties and the user name
		UUID deviceUuid = new UUID(android_id.hashCode(), ((long)deviceId.hashCode() << 32) | deviceSerial.hashCode());
		String uuid = deviceUuid.toString();
		
		Log.i("YVda Login", "******* android_id = " + android_id + 
			" deviceID: " + deviceId + "   Serial: " + deviceSerial + "   device UUID: " + uuid );
        return uuid;
	}
    
	/**
	 * Returns the MAC reported for the current Wi-Fi connection, or null when the Wi-Fi service or
	 * its connection info is unavailable.
	 */
	public String getMacAddr(){
        String macStr = null;
        
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
         
        if (wifiInfo != null){
            macStr = wifiInfo.getMacAddress();
        }
         
        return macStr;
    }
	
	public void setUserName(String uname){
		user_name = uname;
	}
	
	public void setUserPassword(String userpwd){
		user_password = userpwd;
	}
	
	public int getApiUserId(){
		return api_user_id;
	}
	
	public void setDeviceUuid(String device_uuid){
		this.device_uuid = device_uuid;
	}

	public String getDeviceUuid(){
		return this.device_uuid;
	}

	public String getSessionUuid(){
		return this.session_uuid;
	}
	
	/**
	 * Returns true only for a 2xx reply that parses as JSON, holds every required key and has
	 * error_code 0. A JSON build error, I/O error, non-2xx status or parse error all give false.
	 * Reply fields are stored before error_code is read, so a reply with a nonzero error_code
	 * still overwrites api_user_id, session_uuid and the rest.
	 */
	public boolean execute(){
        final VsdApp appContext = (VsdApp) context.getApplicationContext();

			JSONObject parmas = new JSONObject();
		    boolean retCode = false;
		    device_uuid = getDeviceUUID();
			try {
				parmas.put("login_id", user_name);
				parmas.put("password", user_password);
				parmas.put("device_ostype", "Android " + getBuildVersionRelease());
				parmas.put("device_api_level", getSdkInt());
				parmas.put("device_osversion",appContext.getVersion());
				parmas.put("device_uuid",device_uuid);
				
			} catch (JSONException e2) {
			
				return retCode;
			}
			
			HttpClient httpclient = new DefaultHttpClient();
			// Connect and read timeouts are both 15000 ms, that is 15 seconds.
			httpclient.getParams().setParameter( "http.connection.timeout", 15000);  
			httpclient.getParams().setParameter( "http.socket.timeout"   , 15000);  
			
		    // The credentials are stored on the application object before the request, so they
		    // remain there even when the login fails.
		    appContext.login_name = user_name;
		    appContext.login_password = user_password;

			HttpPost httppost = new HttpPost("http://" + appContext.HOST + ":9901/DEVICE_USER_LOGIN"); 
			httppost.addHeader("Content-Type", "application/json");
			Log.i("Login ", "params: login_id=" + user_name + ", device_uuid=" + device_uuid);
			
			try {
				httppost.setEntity(new StringEntity(parmas.toString(), "utf-8"));
			
				HttpResponse response = httpclient.execute(httppost);
			
				int statusCode = response.getStatusLine().getStatusCode();
				Log.i("返回值是：：：：：", statusCode+"");
				if(statusCode >= 200 && statusCode < 300){
					String Rev = EntityUtils.toString(response.getEntity());
					try{
						JSONObject result = new JSONObject(Rev);
						// getInt and getString throw when a key is missing, which the catch below
						// turns into false; the optString fields give "" instead.
						this.api_user_id = result.getInt("api_user_id");
						this.device_uuid = result.getString("device_uuid");
						this.session_uuid = result.getString("session_uuid");
						this.ogp_user_name = result.getString("user_name");
						this.user_id = result.getInt("user_id");
						this.org_name = result.getString("org_name");
						this.org_id = result.getInt("org_id");
						this.ogp_base_url = result.optString("ogp_base_url");
						this.ogp_about_url = result.optString("ogp_about_url");
						this.app_share_desc = result.optString("app_share_desc");
						this.ogp_help_url = result.optString("ogp_help_url");
						this.ogp_report_url = result.optString("report_url");
						this.ogp_sub_url = result.optString("sub_url");
						
						Log.i("Login", "base_url: " + this.ogp_base_url);
						Log.i("Login", "about_url: " + this.ogp_about_url);
						Log.i("Login", "help_url: " + this.ogp_help_url);
						Log.i("Login", "share_desc: " + this.app_share_desc);
						Log.i("Login", "report_url: " + this.ogp_report_url);
						Log.i("Login", "sub_url: " + this.ogp_sub_url);
						
						// The stored icon is always the bundled default image as a PNG data URI,
						// whatever the reply contains.
						Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.default_user_icon);
						this.user_icon64 = "data:image/png;base64," + AppTool.bitmapToBase64(bm);
						
						int service_error_code = result.getInt("error_code");
						Log.i("返回值是sssss：：：：", service_error_code+"");
						if(service_error_code == 0){
							return true;
						}else{
							return false;
						}
					}catch(Exception e){
						e.printStackTrace();
					}				
				}
			
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit from the try, including the early returns, so the client's
				// connections are released.
				httpclient.getConnectionManager().shutdown();
			}
		
		return false;
	}
	
	/**
	 * Returns true only for a 2xx JSON reply with error_code 0. The demo login_id and password
	 * replace user_name and user_password before error_code is checked, so a nonzero code still
	 * changes them.
	 */
	public boolean fetch_demo_acc(){
		JSONObject parmas = new JSONObject();
	    boolean retCode = false;
	    // Computed from the user name held before this call, since the demo login_id is assigned
	    // only later; execute() derives it again.
	    device_uuid = getDeviceUUID();

		try {
			parmas.put("locale", locale);
			
		} catch (JSONException e2) {
		
			return retCode;
		}
		
		// No timeout parameters are set on this client, so its defaults apply.
		HttpClient httpclient = new DefaultHttpClient();
		final VsdApp appContext = (VsdApp) context.getApplicationContext(); 
		HttpPost httppost = new HttpPost("http://" + appContext.HOST + ":9901/FETCH_DEMO_ACC"); 

		httppost.addHeader("Content-Type", "application/json");
		
		try {
			httppost.setEntity(new StringEntity(parmas.toString(), "utf-8"));
		
			HttpResponse response = httpclient.execute(httppost);
		
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode >= 200 && statusCode < 300){
				String Rev = EntityUtils.toString(response.getEntity());
				try{
					JSONObject result = new JSONObject(Rev);
					this.user_name = result.getString("login_id");
					this.user_password = result.getString("password");
					
					JSONObject welcome = result.optJSONObject("welcome"); 
					if(welcome != null){
						String title = welcome.optString("title");
						String content = welcome.optString("content");
						String imageURL = welcome.optString("imageURL");
						String targetURL = welcome.optString("targetURL");
						// Message timestamp in seconds since the epoch, for example 1700000000123
						// ms becomes 1700000000.
						long ts = System.currentTimeMillis() / 1000L;

						String ctg = context.getString(R.string.message_ad);
						
						vsd_msg = new VsdMessage(title, content, "TEXT", "AD", ctg , ts , 0, null,
								0, null, imageURL, targetURL, false);						
					}else{
						Log.i("Fetch Demo Acc", "welcome is null");
						this.vsd_msg = null;
					}
					
					int service_error_code = result.getInt("error_code");						
					if(service_error_code == 0){
						return true;
					}else{
						return false;
					}
				}catch(Exception e){
					e.printStackTrace();
				}				
			
			}
		
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	
	return false;
	}
	
	public String getPhoneNumber(){
    	TelephonyManager mTelephonyMgr;
        mTelephonyMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
	}
	
	public int getSdkInt(){
        return android.os.Build.VERSION.SDK_INT;
    }
    
    public String getBuildVersionRelease(){
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public String getModel(){
        return android.os.Build.MODEL;
    }

    public String getManufacturer(){
        return android.os.Build.MANUFACTURER;
    }
}
