/*
 * Takes wakeful START or STOP intents and, on the IntentService worker thread, passes each action
 * on to DummyActivity. It then releases the wake lock the sender took.
 */
package com.peldatra.vsapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.peldatra.vsapp.activity.DummyActivity;
import com.peldatra.vsapp.receiver.VsdJobScheduleReceiver;

public class ImsIntentService extends IntentService {

    private static final String TAG = "ImsIntentService";

    public ImsIntentService() {
        super("ImsIntentService");
        Log.i(TAG, "=>ImsIntentService");
    }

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
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "IntentService Thread：" + Thread.currentThread().getId());
        Intent aIntent = new Intent(this, DummyActivity.class);
        // A new-task flag is needed because a service has no activity task to launch into.
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aIntent.setAction(intent.getAction());
        startActivity(aIntent);
        // Runs after the activity is launched, so the device stays awake until that request is
        // made.
        VsdJobScheduleReceiver.completeWakefulIntent(intent);
    }

}
