/*
 * Checks the work that needs no screen. After a connectivity broadcast reaches a started
 * MainActivity_service, it posts one notice naming the signed-in user's new documents. A
 * boot-completed broadcast starts MainActivity.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

/** What runs without a screen: the background service's notice and the start after boot. */
public class BackgroundTest extends AgainstStandIn {
    @Test
    public void connectivityChangeWhileNewDocumentsExistPostsANotification() {
        App.signIn("chengguan", "cg123456");
        // The service is created and started before the broadcast, so its receiver is in place
        // when the broadcast is sent.
        Robolectric.buildService(MainActivity_service.class).create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowNotificationManager notices = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notice is expected, which carries all three titles in a single line.
        App.waitFor(() -> notices.size() == 1);
        Notification notice = notices.getAllNotifications().get(0);
        assertEquals("有新文件：《关于做好节日期间安全稳定工作的通知》《关于开展入户走访的通知》《关于召开党员大会的通知》",
                Shadows.shadowOf(notice).getContentText().toString());
    }

    @Test
    public void bootCompletedStartsMainActivity() {
        // No sign-in happens here, so this start does not depend on a session.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.waitFor(() -> true);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
