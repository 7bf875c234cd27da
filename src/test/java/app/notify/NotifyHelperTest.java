/*
 * Tests NotifyHelper.show through Robolectric's ShadowNotificationManager. A repeated id updates
 * one notification in place, progress is set only when the progressbar flag is true, and each id
 * gets its own channel named from a fixed prefix plus the id. Channels whose notification has gone
 * are deleted on the next show, not when the notification is cancelled.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyHelperTest {
    private static final int ICON = android.R.drawable.stat_sys_download;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The helper is a singleton, so clearing it makes getInstance build one on this test's
        // application.
        NotifyHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void showPostsAndUpdatesOneOngoingNotification() {
        NotifyHelper.getInstance(app).show(app, 7, "ticker", "title", "body", ICON, true, 100, 40);
        NotifyHelper.getInstance(app).show(app, 7, "ticker", "title", "body 2", ICON, true, 100, 60);

        // Posting the same id twice replaces the first notification, so only the second text and
        // progress remain.
        assertEquals(1, notifications.size());
        Notification posted = notifications.getNotification(7);
        // The channel id is the fixed prefix followed by the notification id, 7 here.
        assertEquals("com.ralnodor.netutils7", posted.getChannelId());
        assertEquals("title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("body 2", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ICON, posted.getSmallIcon().getResId());
        assertEquals(100, posted.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(60, posted.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Targeting S or later, a PendingIntent without a mutability flag throws.
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
    }

    @Test
    public void withoutProgressbarNoProgressIsSet() {
        NotifyHelper.getInstance(app).show(app, 8, "ticker", "title", "body", ICON, false, 100, 40);

        Notification posted = notifications.getNotification(8);
        // With the flag false, neither progress extra is set, so both read as 0.
        assertEquals(0, posted.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, posted.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void nextShowDeletesChannelsWithoutActiveNotification() {
        NotifyHelper helper = NotifyHelper.getInstance(app);
        helper.show(app, 1, "t", "one", "b", ICON, false, 0, 0);
        helper.show(app, 2, "t", "two", "b", ICON, false, 0, 0);
        // A cancel made directly on the manager leaves channel 1 in place; only the next show
        // removes it.
        helper.manager.cancel(1);

        helper.show(app, 3, "t", "three", "b", ICON, false, 0, 0);

        // Channel 2 is kept because its notification is still active, and channel 3 was just
        // created for the new one.
        assertNull(helper.manager.getNotificationChannel("com.ralnodor.netutils1"));
        assertNotNull(helper.manager.getNotificationChannel("com.ralnodor.netutils2"));
        assertNotNull(helper.manager.getNotificationChannel("com.ralnodor.netutils3"));
    }
}
