/*
 * Checks where the launcher goes, based on the info preferences. With nothing stored it opens
 * registration step one. A phone stored as the text null leads to login. A stored phone and token
 * lead home after a delay, with the login read into Params.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The launcher screen measures the scale and opens registration, login or home. */
public class StartTest extends AppTest {
    /**
     * These are the preferences the launcher reads; they start empty in each test.
     */
    SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);

    Intent launch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartMeasuresScaleAndOpensRegistration() {
        Intent next = launch();
        assertEquals(SpecOneActivity.class.getName(), next.getComponent().getClassName());
        // The scale is the screen width over 1080, e.g. 1.0 on a 1080-pixel-wide screen, and it
        // must be positive.
        assertEquals(Params.screen_width / 1080f, info.getFloat("scale", 0), 0.0001);
        assertTrue(info.getFloat("scale", 0) > 0);
    }

    @Test
    public void afterLogoutOpensLogin() {
        // Logout leaves the text null rather than removing the key, and that value alone leads to
        // login.
        info.edit().putString("phone_num", "null").apply();
        assertEquals(ToLogActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loggedInOpensHomeAfterDelay() {
        info.edit().putString("phone_num", "13800000000").putString("token", "t").putString("last_account", "2.5").apply();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Nothing starts by 1.4 s, and home has opened by 1.6 s, so the delay lies between the
        // two.
        ShadowLooper.idleMainLooper(1400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(Duration.ofMillis(200).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(WebActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13800000000", Params.user_phonenum);
        // last_account is stored as text and parsed to the number 2.5.
        assertEquals(2.5, Params.lastAccount, 0);
    }
}
