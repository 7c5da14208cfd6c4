/*
 * Keeps each started job open until callJobFinished releases it. onStartJob queues the job's
 * parameters in arrival order, then launches DummyActivity with a START action. It returns true,
 * so the system treats the job as still running. callJobFinished later takes the oldest queued
 * parameters and reports that job finished without rescheduling. onStopJob drops a job the system
 * cancels and asks for a retry. The queue belongs to one instance, so callJobFinished only sees
 * jobs started on that object.
 */
package com.peldatra.vsapp.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.peldatra.vsapp.activity.DummyActivity;

import java.util.LinkedList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ImsJobSchedService extends JobService {
    private static final String TAG = "ImsSchedService";

    /**
     * Jobs started but not yet finished, oldest first.
     */
    private final LinkedList<JobParameters> jobParamsQueue = new LinkedList<>();
    public static final String ACTION_JOB_SCHEDULE = "com.peldatra.vsapp.JOB_SCHEDULE";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills this service after a plain startService, it is not recreated.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Queue the job and launch the dummy activity
        jobParamsQueue.add(params);
        Log.i(TAG, "on start job: " + params.getJobId());

        Intent aIntent = new Intent(this, DummyActivity.class);
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aIntent.setAction("com.peldatra.vsapp.MqttService.START");
        startActivity(aIntent);

        // Yes, there are some jobs running in background
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Removing the job keeps callJobFinished from later finishing a job the system has already
        // stopped.
        jobParamsQueue.remove(params);
        Log.i(TAG, "on stop job: " + params.getJobId());
        // Return true to retry the job.
        return true;
    }

    public void scheduleJob(JobInfo t) {
        Log.d(TAG, "Scheduling job");
        // Uses this service's own context to reach the system JobScheduler.
        JobScheduler tm = (JobScheduler) this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.schedule(t);
    }

    public boolean callJobFinished() {
        // poll returns null when the queue is empty, so the method then reports false and finishes
        // nothing.
        JobParameters params = jobParamsQueue.poll();
        if (params != null) {
            // Passing false tells the system not to reschedule this job.
            jobFinished(params, false);
            return true;
        }
        return false;
    }
}
