package com.evtavo.airmentor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtavo.airmentor.service.AirPlanService;

/**
 * Manifest receiver that keeps AirPlanService running. HomeActivity broadcasts APP_START when it is
 * created, and again with "restartService" when the service did not answer its check in time;
 * the service broadcasts SERVER_DESTROY when it is destroyed without being told to terminate.
 * Each of them starts the service; a running service simply gets onStartCommand again.
 */
public class AppStartReceiver extends BroadcastReceiver {
    private static final String TAG = "AppStartReceiver";

    public static final String ACTION_APP_START = "com.coasia.airmentor.service.APP_START";
    public static final String ACTION_SERVER_DESTROY = "com.coasia.airmentor.service.SERVER_DESTROY";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_APP_START.equals(action) || ACTION_SERVER_DESTROY.equals(action)) {
            Log.i(TAG, action + " restartService=" + intent.getBooleanExtra("restartService", false));
            context.startService(new Intent(context, AirPlanService.class));
        }
    }
}
