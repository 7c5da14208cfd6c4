/*
 * Starts the app's background keep-alive scheduling for a given Context. scheduleJob() takes the
 * alarm path only, starting ImsRtcAlarmSchedService with the action IMS_RTC_ALARM_SERVICE_START.
 * The JobScheduler path instead registers ImsJobSchedService as a periodic job that repeats every
 * MQTT_KEEP_ALIVE milliseconds.
 */
package com.peldatra.vsapp.job;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatra.vsapp.service.ImsJobSchedService;
import com.peldatra.vsapp.service.ImsRtcAlarmSchedService;

public class VsdJobSched {
	private Context mContext;

    public static final String ACTION_JOB_SCHEDULE = "com.peldatra.vsapp.JOB_SCHEDULE";
    /**
     * 2 * 60 * 1000 = 120000 ms, used as the period of the scheduled job.
     */
    private static final int MQTT_KEEP_ALIVE = 2 * 60 * 1000; // 2Mins

    private AlarmManager mAlarmManager;
    
    static final String TAG = "VsdJobSched";
    
	public VsdJobSched(Context context) {
		Log.i(TAG, "=> VsdJobSched");
		mContext = context;
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	 // Schedule the start of the service
    private void scheduleJob_via_jobscheduler(Context context) {
    	Log.i(TAG, "enter into schedulerJob()");

        // Create start service job
        ComponentName jobService = new ComponentName(context, ImsJobSchedService.class);
        // Job id 0. cancelAll() below removes every job this app has registered with JobScheduler,
        // not only id 0, so this becomes its only job.
        JobInfo.Builder builder = new JobInfo.Builder(0, jobService);
        builder.setPeriodic(MQTT_KEEP_ALIVE);     
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // A persisted job survives reboots, which JobScheduler allows only when the app holds
        // RECEIVE_BOOT_COMPLETED.
        builder.setPersisted(true);
        
        JobScheduler tm = 
        	(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancelAll();
        tm.schedule(builder.build());
    }

    private void scheduleJob_via_alarm(Context context)
    {
        Intent start_intent = new Intent(context, ImsRtcAlarmSchedService.class);
        start_intent.setAction("IMS_RTC_ALARM_SERVICE_START");
        // The service receives this action in its start command and does the actual scheduling
        // there.
        context.startService(start_intent);
    }
    
    public void scheduleJob() {
    	scheduleJob_via_alarm(mContext);
    }
}
