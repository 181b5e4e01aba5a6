/*
 * Robolectric tests of UtilManager: decrypting a GCM-encrypted .skepenc file into a JPEG preview
 * in the cache directory, and posting a notice notification whose tap intent opens SplashActivity
 * with the given extras.
 */
package com.dranotia.android.skep.worker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.dranotia.android.skep.worker.TestSupport;
import com.dranotia.android.skep.worker.activity.intro.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.device();
    }

    @Test
    public void photoPreviewLandsWhereTheGalleryLooksForIt() throws Exception {
        // Written with EncryptionData's GCM file format, the form decryptEncFileToJpg reads back.
        File enc = new File(app.getFilesDir(), "20260101_120000-1-1001-ABCD.skepenc");
        EncryptionData.encryptBytesToFile_GCM(new byte[]{1, 2, 3}, enc);

        File jpg = UtilManager.getInstance(app).decryptEncFileToJpg(enc);

        // The preview keeps the encrypted file's base name with a .jpg extension, under
        // skep_preview in the cache directory.
        assertEquals(new File(new File(app.getCacheDir(), "skep_preview"), "20260101_120000-1-1001-ABCD.jpg"), jpg);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(jpg.toPath()));
        // Fourteen bytes that do not form a valid encrypted file make decryptEncFileToJpg return
        // null instead of throwing.
        Files.write(enc.toPath(), new byte[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9});
        assertNull(UtilManager.getInstance(app).decryptEncFileToJpg(enc));
    }

    @Test
    public void noticeNotificationOpensSplashWithTheNoticeExtras() {
        Bundle args = new Bundle();
        args.putBoolean("NOTIFICATION_NOTICE", true);
        args.putString("NOTICE_NO", "7");
        // The Bundle's extras end up on the Intent given, so the notification opens SplashActivity
        // with them.
        UtilManager.getInstance(app).sendNotification("공지사항", "새 공지", new Intent(app, SplashActivity.class), args);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Posted on worker_default_channel, not the foreground channel the control service uses.
        assertEquals("worker_default_channel", notification.getChannelId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("NOTIFICATION_NOTICE", false));
        assertEquals("7", opened.getStringExtra("NOTICE_NO"));
    }
}
