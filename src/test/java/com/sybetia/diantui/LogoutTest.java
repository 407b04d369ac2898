/*
 * Logs a user in, installs a phone home screen and writes a small file at the head picture path,
 * then taps drawer item 6. Logout must overwrite the stored phone and signature, delete the
 * picture, and go to the home screen. A fresh Splash then opens login rather than home.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Logout (menu item 6): clears the login and the saved head picture, leaves to the phone's home screen. */
public class LogoutTest extends AppTest {

    @Test
    public void logoutClearsLoginAndNextStartOpensLogin() throws Exception {
        String launcher = installHome();
        WebActivity home = loggedIn(registered(1, "studentdegree=1"));
        File picture = new File(Params.headpic_address);
        // Creates the folder, so that the picture's removal is what the test checks.
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[] {1, 2, 3});

        MenuTest.click(home, 6);
        SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
        // Logout stores the string "null" rather than removing the key; with the null default, a
        // removed key would fail this check.
        assertEquals("null", info.getString("phone_num", null));
        assertEquals("null", info.getString("signature", null));
        assertFalse(picture.exists());
        assertEquals(launcher, MenuTest.opened(home));
        // A new Splash reads the cleared preferences and starts login.
        assertEquals(ToLogActivity.class.getName(), MenuTest.opened(Robolectric.buildActivity(Splash.class).setup().get()));
    }
}
