/*
 * Covers the home screen. Logging in resumes push and loads the list page for the phone. clickItem
 * fetches that page over HTTP and hands the n-th link to the WebView client, as a tap would, which
 * starts AdvertiseActivity with the item's extras. When home resumes after the ad closes, it
 * reports the read, which the backend credits to the wallet. A second resume does not report it
 * again, and an expired token sends the user to login instead.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;
import server.Backend;

/** Home: the list page, push resumed, an item opened, its read recorded on return, the wallet's balance. */
public class HomeTest extends AppTest {

    /** Clicks the n-th item of home's list as the WebView would: a link of the list page handed to its client. */
    static void clickItem(WebActivity home, int n) throws Exception {
        // The shadow keeps the last URL that the WebView loaded; the page is fetched again over a
        // plain connection, because Robolectric's WebView does not render it.
        ShadowWebView web = shadowOf(home.webView_body);
        HttpURLConnection c = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        // Advances the matcher n+1 times, so n=0 leaves the first href in group(1) and n=1 the
        // second. The assert makes a page with too few links fail the test rather than read a
        // stale match.
        for (int i = 0; i <= n; i++) {
            assertTrue(link.find());
        }
        web.getWebViewClient().shouldOverrideUrlLoading(home.webView_body, link.group(1));
    }

    /** The screen comes back to the front. */
    static void resume(Activity activity) {
        // Pausing first makes the resume a real return to the front, which is when home reports
        // the read.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    @Test
    public void readOfAnItemIsRecordedAndCreditedToTheWallet() throws Exception {
        String phone = registered(1, "studentdegree=2");
        // Stopped before login, so the check two lines down proves that home resumes push.
        JPushInterface.stopPush(null);
        WebActivity home = loggedIn(phone);
        assertFalse(JPushInterface.isPushStopped(home));
        ViewGroup drawer = home.findViewById(R.id.toggle_wrapper);
        assertTrue(drawer.getChildAt(0) instanceof ToggleView);
        // The list page is loaded with the user's phone in its path.
        assertEquals("http://203.0.113.1/diantui/index.php?s=/Home/Ads/index/phone/" + phone,
                shadowOf(home.webView_body).getLastLoadedUrl());

        clickItem(home, 0);
        // Peeks rather than gets, so next(home) can still consume this intent further down.
        Intent open = shadowOf(home).peekNextStartedActivity();
        assertEquals(AdvertiseActivity.class.getName(), open.getComponent().getClassName());
        String url = open.getStringExtra("url");
        assertTrue(url, url.endsWith("/Home/Ads/page/id/1"));
        assertEquals("1", open.getStringExtra("id"));
        assertEquals("0", open.getStringExtra("category"));
        assertEquals("夏季新品全场八折", open.getStringExtra("title"));
        assertEquals("夏季新品全场八折", open.getStringExtra("push_title"));
        AdvertiseActivity ad = (AdvertiseActivity) next(home);
        Toolbar bar = ad.findViewById(R.id.toolbar);
        // Finds the toolbar's navigation button by matching its drawable to the navigation icon
        // and clicks it, which should finish the ad screen.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof ImageButton && ((ImageButton) v).getDrawable() == bar.getNavigationIcon()) {
                v.performClick();
            }
        }
        assertTrue(ad.isFinishing());

        resume(home);
        Backend.User user = backend.user(phone);
        // One read is recorded and the balance becomes 1.0. The endTime and id fields in Params
        // are reset, so the visit counts as handled.
        assertEquals(1, user.reads);
        assertEquals(1.0, user.account, 0);
        assertEquals("", Params.endTime);
        assertNull(Params.id);
        // With Params cleared, a second resume reports nothing, so reads stays at 1.
        resume(home);
        assertEquals(1, user.reads);

        // Drawer item 0 opens the wallet, which shows the balance of 1.0 credited by the read.
        find(home.toggleView, home.getResources().getStringArray(R.array.toggle_menu)[0]).performClick();
        LoggedActivity wallet = (LoggedActivity) next(home);
        assertEquals("1.0", wallet.cur_account_num.getText().toString());
    }

    @Test
    public void readWithExpiredTokenSendsToLogin() throws Exception {
        String phone = registered(1, "studentdegree=2");
        WebActivity home = loggedIn(phone);
        clickItem(home, 1);
        Activity ad = next(home);
        // Leaving through the Back key should also finish the ad screen, as the toolbar button
        // does.
        ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ad.isFinishing());
        // The token expires only after the visit, so the read report sent on resume is the request
        // that gets rejected.
        backend.user(phone).token = "expired";

        resume(home);
        assertEquals(0, backend.user(phone).reads);
        assertEquals(text(R.string.log_expired), toast());
        assertEquals(ToLogActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The rejected report counts no read; home finishes and opens login.
        assertTrue(home.isFinishing());
    }
}
