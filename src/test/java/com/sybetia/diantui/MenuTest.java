/*
 * Checks the drawer on home. Its head row and items 0, 3 and 4 open their own screens, while items
 * 1 and 2 open Hybrid pages whose title and URL include the user's phone and that close from their
 * toolbar. click finds entries by tag or menu text, and opened reads which activity a screen
 * started.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

/** The drawer menu: its head row and items open their screens. */
public class MenuTest extends AppTest {
    static final String BASE = "http://203.0.113.1/diantui/index.php?s=/Home/";

    /** Clicks the drawer's head row (item -1) or menu item i on home. */
    static void click(WebActivity home, int item) {
        // The drawer's first child holds the menu. Items are matched by their text in toggle_menu,
        // and the head row by its head_wrapper tag.
        ViewGroup menu = (ViewGroup) ((ViewGroup) home.findViewById(R.id.toggle_wrapper)).getChildAt(0);
        find(menu, item < 0 ? "head_wrapper" : home.getResources().getStringArray(R.array.toggle_menu)[item]).performClick();
    }

    static String opened(Activity from) {
        // Takes the next started intent, so each call reads a new one. It throws if nothing was
        // started.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void headAndItemsOpenTheirScreens() throws Exception {
        String phone = registered(1, "studentdegree=1");
        WebActivity home = loggedIn(phone);
        Class<?>[] screens = {ChangeAccountInfo.class, LoggedActivity.class};
        // Item -1 and item 0 map to screens[0] and screens[1] through item + 1.
        for (int item = -1; item < 1; item++) {
            click(home, item);
            assertEquals(screens[item + 1].getName(), opened(home));
        }
        click(home, 4);
        assertEquals(UserFeedBack.class.getName(), opened(home));
        click(home, 3);
        // Item 3 opens a screen showing the readme text.
        assertNotNull(find(next(home).getWindow().getDecorView(), text(R.string.readme_text)));

        String[][] pages = {{text(R.string.my_collection), BASE + "Collect/all/phone/" + phone},
                {text(R.string.bargain), BASE + "Activity/index/phone/" + phone}};
        for (int i = 0; i < 2; i++) {
            click(home, i + 1);
            Hybrid page = (Hybrid) next(home);
            assertEquals(pages[i][0], ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertEquals(pages[i][1], shadowOf((WebView) page.findViewById(R.id.webView_body)).getLastLoadedUrl());
            Toolbar toolbar = page.findViewById(R.id.toolbar);
            // Clicks each image button in the toolbar, among them the navigation button, which
            // should finish the page.
            for (int c = 0; c < toolbar.getChildCount(); c++) {
                if (toolbar.getChildAt(c) instanceof ImageButton) {
                    toolbar.getChildAt(c).performClick();
                }
            }
            assertTrue(page.isFinishing());
        }
    }
}
