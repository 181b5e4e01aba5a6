/*
 * Foreground service that switches control on or off according to the boolean APP_STATUS extra of
 * each start command. On true it calls ControlManager.setControl and moves to the foreground with
 * a notification. On false it calls setNonControl and leaves the foreground, removing the
 * notification. In both cases it then broadcasts the same value under the APP_STATUS action.
 */
package com.dranotia.android.skep.worker.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dranotia.android.skep.worker.control.ControlManager;
import com.dranotia.android.skep.worker.util.UtilManager;

public class ControlStatusService extends Service {

    /**
     * Serves as both the intent extra key and the broadcast action.
     */
    public static String APP_STATUS = "app_status";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A sticky restart can deliver a null intent; a null intent, or one without the extra,
        // changes nothing and sends no broadcast.
        if (intent == null){
            Log.d("junho", "SERVICE intent null");
            return START_STICKY;
        }

        if(!intent.hasExtra(APP_STATUS)){
            Log.d("junho", "SERVICE APP_STATUS 없음");
            return START_STICKY;
        }

        boolean app_status = intent.getBooleanExtra(APP_STATUS, false);

        Intent broadIntent = new Intent(APP_STATUS);
        broadIntent.putExtra(APP_STATUS, app_status);

        if (app_status) {

            ControlManager.getInstance().setControl(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Builds a tap action that brings the app's launch activity forward, reusing an
                // existing instance instead of stacking a new one.
                Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                PendingIntent pendingIntent = null;

                if (notificationIntent != null) {
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                }

                Notification customNotification = UtilManager.getInstance(this).startCustomForeground("MDM 제어중...", pendingIntent);

                // The notification uses id 1 and opens the launch activity. When no launch
                // intent exists, the same notification is used without a tap action.
                startForeground(1, customNotification);

            } else {

                // Below API 26, a bare Notification is passed with the same id.
                startForeground(1, new Notification());

            }

            Log.d("junho", "SERVICE ON");


        } else {
            ControlManager.getInstance().setNonControl(this);

            Log.d("junho", "SERVICE OFF");

            // Passing true removes the notification as well as leaving the foreground.
            stopForeground(true);
        }

        sendBroadcast(broadIntent);

        // START_STICKY asks the system to restart the service after it is killed, which is why the
        // null-intent case is handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
