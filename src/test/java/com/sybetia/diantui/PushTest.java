/*
 * Tests push handling. A notification-opened broadcast carrying an item's id and category makes
 * the app start AdvertiseActivity as a new task with reload set. That screen shows a reload layout
 * until refresh loads the item's page. Refreshing with an expired token leads to login. Opening
 * the wallet sets the push alias to the user's phone and marks the alias as saved in the
 * preferences.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/** Opening a pushed notification reloads its item; the wallet screen sets the push alias. */
public class PushTest extends AppTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openedNotificationReloadsTheItem() throws Exception {
        loggedIn(registered(1, "studentdegree=2"));
        // Sent as the push library's notification-opened broadcast, with the extras as a JSON
        // string; idle then runs the receiver on the main looper.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":\"1\",\"category\":\"0\"}"));
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AdvertiseActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("reload", false));
        assertEquals("1", open.getStringExtra("id"));
        assertEquals("0", open.getStringExtra("category"));
        // The start comes from outside any activity, so the intent must carry NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AdvertiseActivity ad = Robolectric.buildActivity(AdvertiseActivity.class, open).setup().get();
        View reload = ad.findViewById(R.id.reload_layout);
        // With reload set, the screen first shows the reload layout instead of the page.
        assertEquals(View.VISIBLE, reload.getVisibility());
        ad.findViewById(R.id.refresh).performClick();
        // Refresh loads the page for id 1 and hides the reload layout.
        assertEquals("http://203.0.113.1/diantui/index.php?s=/Home/Ads/page/id/1",
                shadowOf(ad.webView_body).getLastLoadedUrl());
        assertEquals(View.GONE, reload.getVisibility());
        ad.findViewById(R.id.collect_id).performClick();
        // Collecting works once the item has been reloaded this way.
        assertEquals(text(R.string.success_collect), toast());
    }

    @Test
    public void reloadWithExpiredTokenSendsToLogin() throws Exception {
        String phone = registered(1, "studentdegree=2");
        loggedIn(phone);
        backend.user(phone).token = "expired";
        // Built straight from a reload intent for item 2, without going through the home list.
        AdvertiseActivity ad = Robolectric.buildActivity(AdvertiseActivity.class, new Intent()
                .putExtra("reload", true).putExtra("id", "2").putExtra("category", "0")).setup().get();
        ad.findViewById(R.id.refresh).performClick();
        assertEquals(text(R.string.log_expired), toast());
        assertEquals(ToLogActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void walletSetsThePushAlias() throws Exception {
        String phone = registered(1, "studentdegree=2");
        WebActivity home = loggedIn(phone);
        find(home.toggleView, home.getResources().getStringArray(R.array.toggle_menu)[0]).performClick();
        assertTrue(next(home) instanceof LoggedActivity);
        // JPushInterface keeps the alias in a private static field, read here by reflection.
        java.lang.reflect.Field alias = JPushInterface.class.getDeclaredField("alias");
        alias.setAccessible(true);
        assertEquals(phone, alias.get(null));
        // The wallet also records the alias as saved in the "info" preferences.
        assertTrue(app.getSharedPreferences("info", Context.MODE_PRIVATE).getBoolean("aliasSetSuccess", false));
    }
}
