/*
 * Keeps MqttService running with a wake-up alarm. The alarm manager is fetched once in onCreate
 * and shared by the keep-alive and stop paths. Both paths build a service PendingIntent aimed at
 * this class with ACTION_SCHED and request code 0. When the app's task is removed, the service
 * broadcasts the same job-schedule action string that VsdJobScheduleReceiver checks.
 */
package com.peldatra.vsapp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.peldatra.vsapp.activity.DummyActivity;

/**
 * ACTION_START starts MqttService and arms a repeating alarm. Each alarm sends ACTION_SCHED back
 * here, which only restarts MqttService. ACTION_STOP cancels the alarm.
 */
public class ImsRtcAlarmSchedService extends Service {
    private static final String TAG = "ImsRtcAlarmSchedService";

    public static final String ACTION_START = "IMS_RTC_ALARM_SERVICE_START";

    public static final String ACTION_STOP = "IMS_RTC_ALARM_SERVICE_STOP";

    public static final String ACTION_SCHED = "IMS_RTC_ALARM_SERVICE_SCHEDULE";

    public static final String JOB_ACTION = "com.peldatra.vsapp.JOB_SCHEDULE";

    // Interval between keep-alive alarms in milliseconds.
    private static final int MQTT_KEEP_ALIVE = 360000;

    /**
     * Set in onCreate, which always runs before onStartCommand, so it is ready for every action.
     */
    private AlarmManager mAlarmManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service just returns the default start mode.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        Log.i(TAG, "Received action of " + action);

        // ACTION_START both starts MqttService and arms the alarm. Each later ACTION_SCHED
        // delivery only restarts MqttService.
        if (action.equals(ACTION_START)) {
            startMqttService0();
            startKeepAlive();
        }
        else if (action.equals(ACTION_SCHED)) {
            startMqttService0();
        }
        else if (action.equals(ACTION_STOP)) {
            // Built from the same class, action and request code 0 as in startKeepAlive, so it
            // refers to the alarm armed there.
            mAlarmManager.cancel(PendingIntent.getService(this, 0,
                    new Intent(ACTION_SCHED, null, this, ImsRtcAlarmSchedService.class), PendingIntent.FLAG_CANCEL_CURRENT));
        }
        // Every action, including unknown ones, returns the default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind (Intent intent) {
       return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("BenService", "onTaskRemoved");
        // When that receiver gets this action, it starts ImsIntentService only if the app is
        // online.
        Intent aIntent = new Intent (JOB_ACTION);
        aIntent.setFlags(aIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(aIntent);
        super.onTaskRemoved(rootIntent);
    }

    private void startKeepAlive() {
        // Schedule the repeating keep-alive using AlarmManager
        Intent intent = new Intent();
        intent.setClass(this, ImsRtcAlarmSchedService.class);
        intent.setAction(ImsRtcAlarmSchedService.ACTION_SCHED);
        // Request code 0 and ACTION_SCHED must match the cancel intent in onStartCommand.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first alarm fires 1000 ms from now, then every 360000 ms (6 minutes). RTC_WAKEUP
        // counts in wall-clock time and wakes the device.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000, MQTT_KEEP_ALIVE, pendingIntent);
    }

    private void startMqttService() {
        // Launches DummyActivity with no action set. The new-task flag is needed when starting it
        // from a service.
        Intent aIntent = new Intent (this, DummyActivity.class);
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(aIntent);
    }

    private void startMqttService0() {
        // Starts MqttService directly. Both ACTION_START and ACTION_SCHED come through here.
        Intent aIntent = new Intent(this, MqttService.class);
        aIntent.setAction("com.peldatra.vsapp.MqttService.START");
        this.startService(aIntent);
    }
}
