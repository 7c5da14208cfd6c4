/*
 * Keeps an MQTT connection to the app's broker as a started Android service and turns incoming
 * JSON messages into stored messages, notifications and broadcasts. Callers start it with intents
 * whose action onStartCommand dispatches on: start, stop, subscribe, unsubscribe and publish.
 * Connect, disconnect and ping run on a worker thread in BackgroundAsyncTask, guarded by the
 * asyn_task_running flag, and the shared mClient is set to null whenever a connection is dropped
 * so that the next start builds a fresh client. A connectivity receiver sends ACTION_START on
 * every network change, and connectionLost reconnects, while online state goes both into the
 * application object and out as MQTT_ONLINE_STATE_CHANGE broadcasts.
 */
package com.peldatra.vsapp.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.common.VsdMessage;
import com.peldatra.vsapp.util.DateFormatUtil;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service implements MqttCallback {
	
	
	private static final int MQTT_PORT = 1883;
	/**
	 * Milliseconds; onCreate divides by 1000 because the connect options take seconds.
	 */
	private static final int MQTT_KEEP_ALIVE = 10*60*1000; // 10分钟
	private static final String MQTT_URL_FORMAT	= "tcp://%s:%d";
	private static final boolean MQTT_CLEAN_SESSION = true;
	
	/**
	 * Used as a boolean extra key on the MQTT_NEW_MESSAGE_ACTION broadcast, not as an action.
	 */
	public static final String MQTT_MESSAGE_ARRIVED = "MQTT_MESSAGE_ARRIVED";
	/**
	 * Broadcast action carrying a boolean "online" extra, sent by send_broadcast_for_online_state.
	 */
	public static final String MQTT_ONLINE_STATE_CHANGE = "MQTT_ONLINE_STATE_CHANGE";
	
	public static final int MQTT_QOS_0 = 0; /* QOS Level 0 ( Broker/Client will deliver the message once, with no confirmation ) */
	public static final int MQTT_QOS_1 = 1; /* QOS Level 1 ( Broker/Client will deliver the message at least once, with confirmation required ) */
	public static final int MQTT_QOS_2 = 2; /* QOS Level 2 ( Broker/Client will deliver the message exactly once by using a four step handshake ) */

	public static final String MQTT_UPDATE_MESSAGE_STATE_ACTION = "com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE";	
	public static final String MQTT_MESSAGE_STATE_UPDATE = "MQTT_MESSAGE_ARRIVED";	
	
	

	public static final String MQTT_NEW_MESSAGE_ACTION = "com.peldatra.vsapp.MQTT_NEW_MESSAGE";

	public static final String MQTT_TASK_REMOVED_ACTION = "com.peldatra.vsapp.MQTT_TASK_REMOVED";

	
	/**
	 * onCreate always builds mDataStore, so this is only created if that store is null; connect
	 * uses whichever one exists.
	 */
	private MemoryPersistence mMemStore; // On-memory data store
	private MqttDefaultFilePersistence mDataStore; // Default file Data store

	private MqttConnectOptions mOpts;	

	/**
	 * Replaced by app.client_uuid in connect before any client is built.
	 */
	private String mDeviceId = "mqtt-android-002";
	/**
	 * Null means no client exists; set by connect and cleared by disconnect, connectionLost,
	 * onDestroy and a failed connect.
	 */
	private MqttClient2 mClient = null;

	
	public static final String DEBUG_TAG = "com.peldatra.vsapp.MqttService"; 
	
	
	private SharedPreferences prefs;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread; start, stop,
	 * reconnectIfNecessary and preCommandStart queue no new task while it is true.
	 */
	private boolean asyn_task_running = false; 
	/**
	 * Read in connect from default preferences under the client uuid key; true once that client id
	 * has subscribed before.
	 */
	private boolean subscribed = false; 
	/**
	 * Parallel to qoss: qoss[i] is the QoS requested for topic_filters[i].
	 */
	private String[] topic_filters;
	private int[]    qoss;
		
	private ConnectivityManager mConnectivityManager;

	private static final String ACTION_KEEPALIVE = "com.peldatra.vsapp.MqttService.KEEPALIVE";

	private static final String ACTION_KEEPALIVE_BREAK = "com.peldatra.vsapp.MqttService.KEEPALIVE_BREAK";
	public static final String ACTION_START = "com.peldatra.vsapp.MqttService.START";

	public static final String ACTION_STOP = "com.peldatra.vsapp.MqttService.STOP";

	public static final String ACTION_SUBSCRIBE = "com.peldatra.vsapp.MqttService.SUBSCRIBE";

	public static final String ACTION_UNSUBSCRIBE = "com.peldatra.vsapp.MqttService.UNSUBSCRIBE";

	public static final String ACTION_PUBLISH = "com.peldatra.vsapp.MqttService.PUBLISH";
	public static final String ACTION_RECONNECT = "com.peldatra.vsapp.MqttService.RECONNECT";

	/**
	 * The connectivity receiver also calls this, so network changes go through the same
	 * ACTION_START path.
	 */
	public static void actionStart(Context ctx) {
		Log.i(DEBUG_TAG, " Kim actionStart.........");
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}	
	
	public static void actionKeepalive(Context ctx) {
		Log.i(DEBUG_TAG, " Kim 000  actionKeepalive.........");
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction(ACTION_KEEPALIVE);
		ctx.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mClient = null;
		// File persistence in the cache directory holds in-flight QoS 1 and 2 messages for the
		// client.
		mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
		if (mDataStore == null) {
			mMemStore = new MemoryPersistence();
		}
		
		mOpts = new MqttConnectOptions();
		mOpts.setCleanSession(MQTT_CLEAN_SESSION);
		// 600000 ms / 1000 gives a keep-alive of 600 seconds.
		mOpts.setKeepAliveInterval(MQTT_KEEP_ALIVE/1000);

		mConnectivityManager = (ConnectivityManager) this.
				getSystemService(CONNECTIVITY_SERVICE);

		
		
		Log.i(DEBUG_TAG, "on create....... ");
		// Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		registerReceiver(mConnectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// Incoming flags are 0 to 3, so OR-ing in START_STICKY (1) and START_REDELIVER_INTENT (3)
		// always yields 3, which is returned as the start mode START_REDELIVER_INTENT and makes a
		// killed service restart with its last intent.
		flags |= START_STICKY | START_REDELIVER_INTENT;
		// Expects a non-null intent that carries an action.
		final String action = intent.getAction();
		Log.i(DEBUG_TAG, "Received action of " + action);
		
		// preCommandStart decides first; only when it returns false does the next branch call
		// start(), e.g. no client but a live network gives false and start() connects.
		if(action.equals(MqttService.ACTION_START) && preCommandStart()) {
			// preCommandStart() has already handled this start
		}
		else if (action.equals(ACTION_START)) {
			Log.i(DEBUG_TAG, "Received ACTION_START");
			start();
		} else if (action.equals(MqttService.ACTION_STOP)) {
			Log.i(DEBUG_TAG, " ACTION_STOP...");
			stop();
		} 	
		else if (action.equals(MqttService.ACTION_SUBSCRIBE)) {
			Log.i(DEBUG_TAG, " ACTION_SUBSCRIBE.........");
			// The extras must hold parallel arrays; subscribe does nothing when their lengths
			// differ.
			String[] subtopics = intent.getExtras().getStringArray("sub_topic_list");
			int[]    qoslist = intent.getExtras().getIntArray("sub_qos_list");
			subscribe(subtopics,qoslist);
		} 
		else if (action.equals(MqttService.ACTION_UNSUBSCRIBE)) {
			Log.i(DEBUG_TAG, " ACTION_UNSUBSCRIBE.........");
			String[] unsubtopics = intent.getExtras().getStringArray("unsub_topic_list");
			unsubscribe(unsubtopics);
		} 		
		else if (action.equals(MqttService.ACTION_PUBLISH)) {
			String topic = intent.getExtras().getString("topic");
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] payload = intent.getExtras().getString("message").getBytes();
			// A missing "qos" extra reads as 0, so such a publish goes out at QoS 0.
			int    qos = intent.getExtras().getInt("qos");
			publish(topic,payload,qos);
		} 				
		return flags;
	}
	
	@Override
	public void onDestroy() {
		Log.i(DEBUG_TAG, " MQTT Service Destroy.........");
		// isConnected covers a null client; disconnect is sent only to a live connection, but
		// close runs either way.
		if( isConnected() ) {
			Log.i(DEBUG_TAG, " onDestroy ---> disconnection ......");
			try {
				
				if (mClient.isConnected())
					mClient.disconnect();
				mClient.close();
			} catch (MqttException ex){
				ex.printStackTrace();
			}
		}
		mClient = null;
		unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	// Asyn task 

	public static final int ASYN_TASK_STATE_UPDATE = 200;
	/**
	 * Result code from doInBackground; onPostExecute broadcasts online state only for this value.
	 */
	public static final int ASYN_TASK_STATE_STARTED = 201;
	public static final int ASYN_TASK_STATE_STOPPED = 202;

	/**
	 * Operation codes passed as the first execute argument of BackgroundAsyncTask.
	 */
	public static final int ASYN_TASK_CONNECT = 100;
	public static final int ASYN_TASK_DISCONNECT = 101;
	public static final int ASYN_TASK_SUBSCRIBE = 102;			
	public static final int ASYN_TASK_PUBLISH = 103;
	public static final  int ASYN_TASK_PING = 104;
	
	
	/**
	 * Runs one blocking client operation on a worker thread, then reports the resulting connected
	 * state on the main thread.
	 */
	public class BackgroundAsyncTask  extends AsyncTask<Integer, Integer, Integer> {
		protected void onPreExecute (){
			asyn_task_running = true;
			super.onPreExecute();
		}

		protected Integer doInBackground(Integer... params) {
			// Every operation returns this same code, so each finished task leads onPostExecute to
			// broadcast when a client remains.
			Integer result = ASYN_TASK_STATE_UPDATE;
			// Only the first argument is read; any further arguments are ignored.
			int op = params[0];
			switch(op){
			case ASYN_TASK_CONNECT:
				connect();
				break;
			case ASYN_TASK_DISCONNECT:				
				disconnect();
				break;
			case ASYN_TASK_PING:
				try {
					Log.i(DEBUG_TAG, "doInBackgroud: wakeup_pingreq --------- " );
					if(mClient != null)
						mClient.wakeup_pingreq();
				} catch (MqttException e) {
					e.printStackTrace();
				}
				break;
			// Any other code does no client work but still ends in an online-state broadcast.
			default:
				break;
			}
			return result;
		}

		protected void onPostExecute(Integer state) {
				super.onPostExecute(state);
				// After a disconnect mClient is null, so nothing is sent here; disconnect has
				// already broadcast offline itself.
				if (state == ASYN_TASK_STATE_UPDATE) {
					if(mClient != null)
						send_broadcast_for_online_state ( mClient.isConnected() );
				}


				// Cleared last so that new tasks can be queued only after this one has reported.
				asyn_task_running = false;
		}
	}	
	
	/**
	 * Connects only when the application reports it is registered, the client is not already
	 * connected, the network is up and no task is pending.
	 */
	private void start(){
		VsdApp app = (VsdApp) this.getApplicationContext();
		if( app.mIsRegistered ){
			
			if(isConnected()) {
				Log.i(DEBUG_TAG, "Attempt to start while already started");
				return;
			}
			if (isNetworkAvailable() == true) {
				if( !asyn_task_running ){
					BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
					asyncTask.execute(ASYN_TASK_CONNECT);
				}
				
		    }		
		}

	}	
	
	
	/**
	 * Runs from connectionLost on the client's callback thread; synchronized like the other client
	 * operations.
	 */
	private synchronized void reconnectIfNecessary() {
		if ( isNetworkAvailable() == true ){
			if( asyn_task_running == false ){
				BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
				asyncTask.execute(ASYN_TASK_CONNECT);
			}
			
		}
	}
	/**
	 * Blocking; runs on the worker thread. It builds the URL, topic filters and credentials from
	 * the application object, creates a client if none exists (preferring the file store),
	 * connects, then subscribes to all filters at QoS 2; on failure it closes and drops the client
	 * so the next attempt starts fresh.
	 */
	private synchronized void connect()  {
		VsdApp app = (VsdApp) this.getApplicationContext();
		String url = String.format(Locale.US, MQTT_URL_FORMAT, app.HOST, MQTT_PORT);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String prefs_id = app.client_uuid;
		// The key is the client uuid and defaults to false for a uuid not seen before.
		subscribed = prefs.getBoolean(prefs_id, false);
		
		// Example: org_id 7, user_id 42 and api_user_id 9 give "ORG7/#", "PSN42/#",
		// "APK_UPGRADE/#" and "SRV42/9/#"; "#" matches the prefix level and everything below it.
		String subtopic0 = "ORG" + app.org_id + "/#";
		String subtopic1 = "PSN" + app.user_id + "/#";
		String subtopic3 = "SRV" + app.user_id + "/" + app.api_user_id + "/#";
		topic_filters = new String[] {subtopic0, subtopic1, "APK_UPGRADE/#",subtopic3};
		qoss = new int[] {MQTT_QOS_2,MQTT_QOS_2, MQTT_QOS_2, MQTT_QOS_2};

		mDeviceId = app.client_uuid;
		mOpts.setUserName(app.client_uuid);
		// The broker sees the client uuid as username and client id, and the session uuid as
		// password.
		mOpts.setPassword(app.session_uuid.toCharArray());

		// With a clean session the broker discards earlier subscriptions at each connect, which is
		// why the subscribe below repeats after every connect.
		mOpts.setCleanSession(MQTT_CLEAN_SESSION);
		Log.i(DEBUG_TAG, "Connecting with URL: " + url);

		if ( mClient == null ) {
			try {

				if (mDataStore != null) {
					Log.i(DEBUG_TAG, "Connecting with DataStore");
					mClient = new MqttClient2(url, mDeviceId, mDataStore);
				} else {
					Log.i(DEBUG_TAG, "Connecting with MemStore");
					mClient = new MqttClient2(url, mDeviceId, mMemStore);
				}
			} catch (MqttException e) {
				e.printStackTrace();
				return;
			}
		}
		else {
			// An existing, connected client needs no work; a disconnected one is reconnected
			// below.
			if(mClient.isConnected())
				return;
		}
		if(mClient != null){
			try {
				// Blocks until connected or throws; the exception is only logged and isConnected
				// below decides what follows.
				mClient.connect(mOpts);
				// Set after each connect so connectionLost and messageArrived reach this service.
				mClient.setCallback(this);
			} catch (MqttException e) {
				e.printStackTrace();
			}
			
			if(mClient.isConnected()) {
				try {
					if( !subscribed ){
						prefs = PreferenceManager.getDefaultSharedPreferences(this);
						// commit writes synchronously, recording that this client uuid has
						// subscribed once.
						prefs.edit().putBoolean(prefs_id, true).commit();
					}	
					else {
						mClient.isSessionPresent();
					}	
					// Subscribes all filters in one request, every one at QoS 2.
					mClient.subscribe(topic_filters, qoss);
					Log.i(DEBUG_TAG, "Successfully connected and subscribed starting keep alives");

				} catch (MqttException e) {
					e.printStackTrace();
				}
			 
			} else {	   	
				try {
					// Drops the failed client so the next connect builds a new one; if close
					// throws, the old client stays in mClient.
					mClient.close();
					mClient = null;
					
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
		return ;
	}
	
	/**
	 * Queues a disconnect on the worker thread; while another task is pending this stop request
	 * does nothing.
	 */
	private void stop(){

		if(!asyn_task_running){
			BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
			asyncTask.execute(ASYN_TASK_DISCONNECT);
		}

	}
	/**
	 * Closes and drops the client, then broadcasts offline from the worker thread; does nothing
	 * when not connected.
	 */
	private synchronized void disconnect(){
		
		if( isConnected() ) {						
			try {				
				if (mClient.isConnected())
					mClient.disconnect();
				mClient.close();
				mClient = null;
				send_broadcast_for_online_state ( false );
			} catch (MqttException ex){
				ex.printStackTrace();
			}
		    Log.i(DEBUG_TAG, "stop connection ......end.... ");
		}
	}

	/**
	 * Publishes with retained set to false; while not connected the message is dropped, not
	 * queued.
	 */
	private synchronized void publish(String topic, byte[] payload, int qos){

		if( isConnected() ) {	
			
			try {
				mClient.publish(topic, payload, qos, false);
		    									
			} catch(MqttException ex){
				ex.printStackTrace();
			}
		}
		
	}	

	/**
	 * Topic and QoS arrays must have equal length; otherwise the call is ignored without error.
	 */
	private synchronized void subscribe(String[] topic,int[] qos ){
		
		if( isConnected() ) {	
			try {
				if(topic.length == qos.length ) {
					mClient.subscribe(topic, qos);
				}
			} catch (MqttException ex){
				ex.printStackTrace();
			}
		}
	}	

	/**
	 * Does nothing while not connected.
	 */
	private synchronized void unsubscribe(String[] untopic ){
		
		if( isConnected() ) {	
			try {
					mClient.unsubscribe(untopic);
			} catch (MqttException ex){
				ex.printStackTrace();
			}
		}
	}	
	
	/**
	 * A null active network counts as no network.
	 */
	private boolean isNetworkAvailable() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return (info == null) ? false : info.isAvailable();
	}
	
	/**
	 * Null-safe: a missing client counts as not connected.
	 */
	private boolean isConnected() {
		boolean result = false;
		if(mClient != null)
			result = mClient.isConnected();
		
		return result;
	}
	/**
	 * Synchronous client that records the CONNACK session-present flag and can send a ping on
	 * demand.
	 */
	private class MqttClient2 extends MqttClient {
		public MqttClient2(String serverURI, String clientId, MqttClientPersistence persistence)
				throws MqttException {
			super(serverURI, clientId, persistence);
		}
		
		private boolean sessionPresent = false;

		@Override
		public void connect(MqttConnectOptions options) throws MqttException {
			// connectWithResult returns the connect token, whose session-present flag comes from
			// the broker's CONNACK.
			sessionPresent = connectWithResult(options).getSessionPresent();
		}

		public boolean isSessionPresent() {
			return sessionPresent;
		}
		
		/**
		 * Sends a PINGREQ without waiting, by reading the non-public "comms" field of
		 * MqttAsyncClient through reflection on the wrapped aClient; a failed field lookup or
		 * access is rethrown as MqttException.
		 */
		public void wakeup_pingreq() throws MqttException {
			MqttDeliveryToken token = new MqttDeliveryToken(getClientId());

	        MqttPingReq wkupMsg = new MqttPingReq();

			try {
				Field comms = MqttAsyncClient.class.getDeclaredField("comms");
				comms.setAccessible(true);
				((ClientComms) comms.get(aClient)).sendNoWait(wkupMsg, token);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				throw new MqttException(e);
			}

			Log.i(DEBUG_TAG, "MqttClient2 wakeup_pingreq wait finished  --------- " );
		}
	}
	
	// Returns true when the start request has been handled here and needs no connect
	private synchronized boolean preCommandStart () {
		// True means the start request was handled here and start() must not run.
		boolean handled = true;
					
			// Without a network it queues a disconnect, unless a task is pending, and broadcasts
			// offline at once.
			if (isNetworkAvailable() != true) {
				// We have no data connection
				stop();
				send_broadcast_for_online_state ( false );
			} else if (mClient == null) {
				// We are not started, so let start() connect
				handled = false;
			} else {
				// Connected with no pending task: a ping is queued and the request is handled.
				// Connected with a pending task: false is returned, and start() then returns early
				// because the client is connected.
				if( mClient.isConnected() ) {

					if( asyn_task_running == false ){
						BackgroundAsyncTask asyncTask = new BackgroundAsyncTask();
						asyncTask.execute(ASYN_TASK_PING);
						return handled;
					}
				} else {
					// Here isConnected is false, so disconnect leaves the client in place, and the
					// connect queued by start() reuses it.
					disconnect();

				}
				Log.i(DEBUG_TAG, "asyn_task_running = "+asyn_task_running);
				handled = false;
			}
		
		return handled;
	}

	
	
	/**
	 * Called on the client's thread: broadcasts offline, closes and drops the client, then
	 * reconnects if the network is up.
	 */
	public  void connectionLost(Throwable cause) {
	 		
		Log.i(DEBUG_TAG, "connectionLost  00000 ");
		// Called when the connection to the server has been lost;
		// drop the client and reconnect when the network is available.
		
		send_broadcast_for_online_state ( false );
		
		try{
			mClient.close();
			mClient = null;
			
		}catch (MqttException ex) {
			ex.printStackTrace();
		}
		
		if ( isNetworkAvailable() == true ) {
			reconnectIfNecessary();
		}
	}
	
	
	/**
	 * Only logs the delivered message; nothing waits on this.
	 */
	public  void deliveryComplete(IMqttDeliveryToken token){
		try {
			Log.i(DEBUG_TAG,"deliveryComplete ..."+token.getMessage() );
		} catch (MqttException e) {
			Log.w(DEBUG_TAG,"deliveryComplete exception: "+e.getMessage() );
		}		
	}
	
	
	

	
	/**
	 * The payload must be JSON: keys read with get* are required, and a missing one throws
	 * JSONException, which is logged and the message dropped; keys read with opt* fall back to
	 * defaults.
	 */
	public void  messageArrived(String topic,MqttMessage message) throws Exception {

		Log.i(DEBUG_TAG,"message ---> topic: "+topic
				+" QoS: "+message.getQos() );
		try {
			JSONObject json_obj = new JSONObject(message.toString());
			
			long from_id = json_obj.getLong("from_id");
			long to_id = json_obj.getLong("to_id");
			String from_type = json_obj.getString("from_type");
			String message_category = json_obj.getString("message_category");
			String message_category_name = json_obj.optString("category_name");
			String media_type = json_obj.getString("media_type");
			String title = json_obj.getString("title");
			String content = json_obj.getString("content");
			long timestamp = json_obj.getLong("timestamp");
			String from_name = json_obj.optString("from_name");
			String image_url = json_obj.optString("imageURL");
			String target_url = json_obj.optString("targetURL");
			boolean secured = json_obj.optBoolean("secured", false);
			long event_timestamp = json_obj.optLong("event_timestamp", 0);
			if( message_category.equals("UPLOAD") && event_timestamp > 0) {
				// event_timestamp is in seconds, e.g. 1000 becomes 1,000,000 ms, and the formatted
				// time is prepended to the content as its own line.
				Date dt = new Date(1000 * event_timestamp );

				VsdApp app = (VsdApp) getApplicationContext();
				String timestr = DateFormatUtil.getDateTimeString(app, dt);
				content = app.getString(R.string.event_time_title) + ": " + timestr + "\n" +content;
			}
			// For this category the content is itself JSON with a version_code, and the message is
			// dropped unless that version is newer than the installed one.
			if(message_category.equals("AKP_UPGRADE")){
				JSONObject json_upgrade_obj = new JSONObject(content);
				int version_code = json_upgrade_obj.getInt("version_code");
				if( !verifyApkVersion(version_code) )
					return;
			}
			VsdMessage vsd_msg = new VsdMessage(title, content, media_type, message_category, message_category_name,
					timestamp, from_id, from_type, to_id, from_name,image_url, target_url, secured);
			VsdApp app = (VsdApp) getApplicationContext();
			if( app == null)
				Log.e(DEBUG_TAG,"getApplicationContext() return null" );
			try {
				app.save_message(vsd_msg);
			} catch (Exception e) {
				e.printStackTrace();
				// A save failure is rethrown to the MQTT client instead of being swallowed, so no
				// notification or broadcast follows.
				throw e;
			}
			
			Intent intent = new Intent(MqttService.MQTT_NEW_MESSAGE_ACTION);
			intent.putExtra(MqttService.MQTT_MESSAGE_ARRIVED, true);
			String inform = app.getString(R.string.ogp_inform);
			// Above API 15 the platform builder is used; older versions use the support-library
			// builder.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				notify(inform, inform, title, 0, message_category);
			else
				compatable_notify(inform, inform, title, 0, message_category);
			sendBroadcast(intent);
			
		} catch (JSONException e) {
			Log.w(DEBUG_TAG,"JSONException: "+e.getMessage() );
		}
	}
	/**
	 * Opens MainActivity with group_id and group_type extras through a TaskStackBuilder back
	 * stack; request code 0 with FLAG_UPDATE_CURRENT means each call returns the same
	 * PendingIntent with its extras replaced.
	 */
	private PendingIntent getNotificationPendingIntent(int group_id,String group_type  ){
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("group_id", group_id);
		resultIntent.putExtra("group_type", group_type);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		
		return resultPendingIntent;
	}	
	
	
	 private void compatable_notify(String inform, String title , String message, int group_id, String group_type ) {
		 NotificationManager nm  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		 // Cancels the current PendingIntent so that the one built for the content intent below is
		 // a new one.
		 getNotificationPendingIntent(group_id, group_type ).cancel();
		 NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(this)
		    .setSmallIcon(R.drawable.vsapp_logo48)
		    .setContentTitle(title)
		    .setContentText(message)
		    .setDefaults(Notification.DEFAULT_ALL) // requires VIBRATE permission
		    .setOnlyAlertOnce(true)
		    .setAutoCancel(true)
		    .setContentIntent(getNotificationPendingIntent(group_id, group_type ))		
		    .setWhen(System.currentTimeMillis());		
		 Notification notification = mBuilder.build();

		 // A fixed id of 321 makes each new message replace the previous notification, so only the
		 // latest is shown.
		 nm.notify(321, notification);
	 }

	 @SuppressLint("NewApi")
	 private void notify(String inform, String title , String message, int group_id, String group_type ) {
		 NotificationManager nm  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		 getNotificationPendingIntent(group_id, group_type ).cancel();
		// The Notification.Builder constructor was added in Android 3.0 (API level 11)
		 Notification.Builder mBuilder =
		         new Notification.Builder(this)
		         .setSmallIcon(R.drawable.vsapp_logo48)
		         .setContentTitle(title)
		         .setContentText(message)
		         .setDefaults(Notification.DEFAULT_ALL) // requires VIBRATE permission
		         .setOnlyAlertOnce(true)
		         .setAutoCancel(true)
		         .setContentIntent(getNotificationPendingIntent(group_id, group_type  ))		 
		         .setWhen(System.currentTimeMillis());		 
	
		 Notification notification = mBuilder.build();
	
		// Now we can notify the user.
		nm.notify(321, notification );
	 }
	 
	 /**
	  * Called from both the main and worker threads; updates the application flag before
	  * broadcasting.
	  */
	 public void send_broadcast_for_online_state ( boolean online ) {
		VsdApp app = (VsdApp) this.getApplicationContext();
		app.mqtt_online = online;
		Intent intent = new Intent(MQTT_ONLINE_STATE_CHANGE);
		intent.putExtra("online", online);
		this.sendBroadcast(intent);
	}

	/**
	 * True only when the offered version is higher than the installed versionCode, e.g. installed
	 * 12 and offered 13; equal, lower or a failed package lookup gives false.
	 */
	private boolean verifyApkVersion(int version_code) {
		boolean result = false;
        PackageManager pm = getPackageManager();
        PackageInfo pkginfo = null;
		try {
			pkginfo = pm.getPackageInfo(getPackageName(), 0);
	        if( pkginfo.versionCode < version_code ){
	        	result = true;
	        }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}	


	
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(DEBUG_TAG, " MQTT Task Removed.........");
		Intent i  = new Intent(JOB_ACTION);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
		sendBroadcast(i);		
	}	
	
	/**
	 * Every connectivity change, whether lost or regained, sends ACTION_START; preCommandStart
	 * then stops without a network or pings and reconnects with one.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(DEBUG_TAG, "ConnecttivityReceiver: "+intent.getAction() );
			if( intent.getBooleanExtra("noConnectivity", false) ){
				Log.i(DEBUG_TAG, "NetWork has lost *********** " );
			}
			actionStart(context);
		}
	};
	public static final String JOB_ACTION = "com.peldatra.vsapp.JOB_SCHEDULE"; 

}
