/*
 * Keeps one process-wide instance that holds the application context for helpers called from
 * screens and services. These read the app version, post one log line through ApiManager, build
 * notifications on two channels, open the system uninstall screen, and turn encrypted photo files
 * into jpg files in the cache or the shared gallery. The only changing state is the notification
 * counter, which numbers both posted notifications and their tap intents.
 */
package com.dranotia.android.skep.worker.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.network.ApiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * App-wide helpers: version, server logging, notifications, uninstall and the photo files.
 */
public class UtilManager {
    private static final String TAG = "util_manager";
    private static final String CHANNEL_DEFAULT = "worker_default_channel";
    private static final String CHANNEL_FOREGROUND = "worker_foreground_channel";

    private static UtilManager mInstance;

    /**
     * The application context, not the caller's, so the static instance keeps no activity alive.
     */
    private final Context context;
    /**
     * Starts at 100 and rises by one on each sendNotification, so a new post never replaces an
     * earlier one. It is not saved, so a new process starts again at 100.
     */
    private int notificationId = 100;

    private UtilManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; later calls get the same instance whatever context
     * they pass.
     */
    public static UtilManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (UtilManager.class) {
                if (mInstance == null) {
                    mInstance = new UtilManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * The app's versionName, "N.N.N".
     */
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty string instead of null when the package can't be found.
            return "";
        }
    }

    /**
     * Sends one log line to the server, with the fields that LogDatabase.sendAll sends for a stored
     * one; a LOGGING call that gets no answer is stored by ApiManager for later.
     */
    public void callLoggingApi(UserInfo userInfo, String level, String content) {
        // The keys come from JniManager by name, so the field names the server gets are whatever
        // getData returns for them.
        HashMap<String, String> params = new HashMap<>();
        params.put(JniManager.getInstance().getData("LOG_LEVEL"), level);
        params.put(JniManager.getInstance().getData("OS_TYPE"), userInfo.os_type);
        params.put(JniManager.getInstance().getData("USER_NO"), userInfo.user_no);
        params.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);
        params.put(JniManager.getInstance().getData("CONTENT"), content);
        // Local time to the second, in the device's default locale and time zone.
        params.put(JniManager.getInstance().getData("DATE"),
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        String url = ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("LOGGING");
        ApiManager.getInstance().callApiGetResult(url, "LOGGING", context, params);
    }

    /**
     * Posts a notification on the default channel; a tap opens intent (with args as its extras),
     * when there is one.
     */
    public void sendNotification(String title, String body, Intent intent, Bundle args) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists makes no second channel, so doing it
        // before every post is fine.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_DEFAULT, "기본 알림", NotificationManager.IMPORTANCE_HIGH));

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_DEFAULT)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        if (intent != null) {
            // The extras are put on the caller's own Intent object, so the caller sees them too.
            if (args != null) intent.putExtras(args);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using notificationId as the request code gives each notification its own
            // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would overwrite the extras
            // of earlier notifications with the newest.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Post-increment: this notification gets the current id and the next one the id after it,
        // for example 100 and then 101.
        manager.notify(notificationId++, builder.build());
    }

    /**
     * Builds, without posting, the ongoing notification of the control service.
     */
    public Notification startCustomForeground(String text, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance keeps the ongoing status notification silent.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_FOREGROUND, "출입 상태", NotificationManager.IMPORTANCE_LOW));

        // The caller posts it; setOngoing keeps the user from swiping it away.
        return new Notification.Builder(context, CHANNEL_FOREGROUND)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Asks the system to uninstall this app.
     */
    public void uninstall() {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed because the context is the application, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Decrypts a .skepenc photo to cacheDir/skep_preview/(name without .skepenc).jpg and returns that
     * file, or null when it can't be read.
     */
    public File decryptEncFileToJpg(File enc) {
        try {
            byte[] plain = EncryptionData.decryptFileToBytes_GCM(enc);
            File outDir = new File(context.getCacheDir(), "skep_preview");
            // The exists check stops an existing folder from counting as a failure, because mkdirs
            // returns false when the folder is already there.
            if (!outDir.exists() && !outDir.mkdirs()) return null;
            // Only a trailing .skepenc is removed, so a.skepenc becomes a.jpg and b.dat becomes
            // b.dat.jpg. A later preview with the same name overwrites the earlier one.
            File jpg = new File(outDir, enc.getName().replaceFirst("\\.skepenc$", "") + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                out.write(plain);
            }
            return jpg;
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed: " + enc, e);
            return null;
        }
    }

    /**
     * Copies a jpg into the shared gallery (Pictures); throws when it can't.
     */
    public void saveJpgToExternalGallery(String path) throws IOException {
        File file = new File(path);
        // From Android 10 on, the photo goes in through a MediaStore insert. Older versions write
        // straight into the public Pictures folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the row can't be made.
            if (uri == null) throw new IOException("gallery insert failed: " + path);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IOException("gallery open failed: " + uri);
                Files.copy(file.toPath(), out);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("no gallery folder: " + dir);
            // Files.copy with no options throws FileAlreadyExistsException when Pictures already
            // has a file of that name.
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
    }
}
