/*
 * Ends the server session by posting a request with no body to DEVICE_USER_LOGOUT. It identifies
 * the session through headers taken from VsdApp, which must already hold the device UUID, API user
 * id and session UUID from an earlier login. Returns true only for a 2xx reply whose JSON
 * error_code is 0; other outcomes give false.
 */
package com.peldatra.vsapp.httpclient;

import android.content.Context;

import com.peldatra.vsapp.app.VsdApp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Logout {
	public Context context;
	
	public Logout(Context context){
		this.context = context;
	}
	
	public boolean execute(){
		HttpClient httpclient = new DefaultHttpClient();
		final VsdApp appContext = (VsdApp) context.getApplicationContext(); 
		HttpPost httppost = new HttpPost("http://" + appContext.HOST + ":9901/DEVICE_USER_LOGOUT"); 

			httppost.addHeader("Content-Type", "application/json");
			httppost.addHeader("X-Device-UUID", appContext.client_uuid);
			// The numeric id is turned into text by concatenation, for example 42 becomes "42".
			httppost.addHeader("X-APIUser-ID", appContext.api_user_id + "");
			httppost.addHeader("X-Session-UUID", appContext.session_uuid);

		
			try {
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode >= 200 && statusCode < 300){
					String Rev = EntityUtils.toString(response.getEntity());
					try{
						JSONObject result = new JSONObject(Rev);
						int service_error_code = result.getInt("error_code");
						if(service_error_code == 0){
							return true;
						}else{
							return false;
						}
					}catch(Exception e){
						// Unparsable response is treated as a failed logout
					}				
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit from the try, including the returns inside it, so the
				// connections are released.
				httpclient.getConnectionManager().shutdown();
			}
	return false;
	}
}
