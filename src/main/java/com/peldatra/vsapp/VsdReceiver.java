/*
 * Starts MqttService with its START action when the device finishes booting or when the app
 * broadcasts its MQTT_TASK_REMOVED action; any other action is only logged.
 */
package com.peldatra.vsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatra.vsapp.service.MqttService;

public class VsdReceiver extends BroadcastReceiver {
	static final String TAG = "VSAPP Receiver";
	final static String ACTION_COMP = Intent.ACTION_BOOT_COMPLETED;
	@Override
	public void onReceive(Context context, Intent intent) {
		 String act = intent.getAction();
		 Log.i(TAG, " Ben on recevicer for 0000 " + act);
		 // Both accepted actions lead to the same start request, so the service comes back after a
		 // reboot and after the task-removed broadcast.
		 if ( act.equals(ACTION_COMP) || act.equals("com.peldatra.vsapp.MQTT_TASK_REMOVED") )
		 {
			 Log.i(TAG, " Ben on recevicer for  1111 " + intent.getAction() );
			 
			 Intent intent_service =  new Intent(context, MqttService.class);
			 intent_service.setAction("com.peldatra.vsapp.MqttService.START");
			 context.startService(intent_service);
			 Log.i(TAG, " Ben on recevicer for " + intent.getAction() );
		 }
		 
	}

}
