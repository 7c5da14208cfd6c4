/*
 * Forwards the action of the intent that launched it to MqttService as a start request, then
 * closes at once without showing anything.
 */
package com.peldatra.vsapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peldatra.vsapp.service.MqttService;

public class DummyActivity extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Intent intent = getIntent();
        
        Intent intent_service =  new Intent(this, MqttService.class);
        // Only the action is copied; the launching intent's extras and data are not passed on.
        intent_service.setAction(intent.getAction());
    
        startService(intent_service); 
        
        finish();
    }
}
