package com.peldatra.vsapp.receiver;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.peldatra.vsapp.service.ImsIntentService;
import com.peldatra.vsapp.service.ImsJobSchedService;

/**
 * Starts ImsIntentService for every broadcast, whatever its action, and on API 21 and up also
 * schedules ImsJobSchedService.
 */
public class VsdReceiver extends WakefulBroadcastReceiver {
    final static String ACTION = "android.intent.action.BOOT_COMPLETED";
    static final String TAG = "VSAPP Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        String act = intent.getAction();
        Log.i(TAG, " recevicer action: " + act);

        Intent serviceIntent = new Intent(context, ImsIntentService.class);
        serviceIntent.setAction("com.peldatra.vsapp.MqttService.START");
        // This uses plain startService rather than startWakefulService, so no wake lock is held
        // for this intent.
        context.startService(serviceIntent);

        Log.i(TAG, " Ben on recevicer for " + intent.getAction());

        // Will only run on Android 5.0 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob(context);
        }

    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob(Context context) {

        Log.i(TAG, "enter into schedulerJob()");

        // Create the JobInfo instance, and run ImsJobSchedService
        ComponentName componentName = new ComponentName(context, ImsJobSchedService.class);
        // Job id 1 is fixed, so scheduling again replaces any pending job with this id.
        JobInfo.Builder builder = new JobInfo.Builder(1, componentName);

        // Job Scheduling
        // Set minimum latency to 1 s. The job won't run before this delay has passed.
        builder.setMinimumLatency(1000);
        // Set deadline which is the maximum scheduling latency. The job will be run by this deadline even if other requirements are not met.
        builder.setOverrideDeadline(3000);

        // Set various requirements for the network
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // Idle is required, but the 3000 ms override deadline lets the job run within 3 s even if
        // the device never goes idle.
        builder.setRequiresDeviceIdle(true);
        builder.setRequiresCharging(false);

        // Get the Job Scheduler
        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Schedule the job
        tm.schedule(builder.build());

    }
}
