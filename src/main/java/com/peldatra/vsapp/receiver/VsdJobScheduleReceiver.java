/*
 * Routes broadcasts to ImsIntentService. On boot it schedules a job through VsdJobSched. On the
 * job-schedule or connectivity action it sends a START action, but only when the application's
 * online flag is set. On the stop action it sends STOP with no such check. Service starts go
 * through startWakefulService, so a wake lock is held until the service calls
 * completeWakefulIntent on the intent it receives.
 */
package com.peldatra.vsapp.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.job.VsdJobSched;
import com.peldatra.vsapp.service.ImsIntentService;

public class VsdJobScheduleReceiver extends WakefulBroadcastReceiver {
    static final String TAG = "VsdJobScheduleReceiver";

    public static final String JOB_ACTION = "com.peldatra.vsapp.JOB_SCHEDULE";

    public static final String JOB_STOP_ACTION = "com.peldatra.vsapp.JOB_SCHEDULE_STOP";

    public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";

    public static final String NET_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application object must be a VsdApp for this cast; it supplies the online flag
        // checked below.
        VsdApp app = (VsdApp) context.getApplicationContext();

        String act = intent.getAction();
        if (act.equals(BOOT_ACTION)) {
            VsdJobSched schd = new VsdJobSched(context);
            schd.scheduleJob();
        } else if (act.equals(JOB_ACTION) || act.equals(NET_ACTION)) {
            // When offline, job and connectivity broadcasts start nothing.
            if (app.online) {
                Intent aIntent = new Intent(context, ImsIntentService.class);
                aIntent.setAction("com.peldatra.vsapp.MqttService.START");
                startWakefulService(context, aIntent);
            }
        } else if (act.equals(JOB_STOP_ACTION)) {
            // STOP is sent whether or not the app is online.
            Intent aIntent = new Intent(context, ImsIntentService.class);
            aIntent.setAction("com.peldatra.vsapp.MqttService.STOP");
            startWakefulService(context, aIntent);
        }

        // Every action is logged, including unmatched ones, which otherwise do nothing.
        Log.i(TAG, "recevicer action: " + intent.getAction());
    }
}
