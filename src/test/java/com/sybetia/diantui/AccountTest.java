/*
 * Drives ChangeAccountInfo and the screens it opens under Robolectric, against the backend that
 * AppTest provides. The three tests cover the shown info and a nickname change, identity and
 * detail changes, and the head picture crop and upload. Each test registers a user, logs in and
 * opens the account screen through the drawer. It then checks the backend record, the "info"
 * preferences and the refreshed rows.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Account info: ChangeAccountInfo and the screens it opens change the account on the backend. */
public class AccountTest extends AppTest {
    /**
     * The same "info" preferences file the app writes, read here to check what the screens saved.
     */
    SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("info", 0);
    /**
     * Set by accountScreen and used by open and shown, so each test must call accountScreen first.
     */
    ActivityController<ChangeAccountInfo> account;

    /** Logs the user in and opens ChangeAccountInfo from the drawer's head row. */
    ChangeAccountInfo accountScreen(String phone) {
        WebActivity home = loggedIn(phone);
        MenuTest.click(home, -1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // setup takes the screen through create, start and resume, so its rows are filled before
        // any checks.
        account = Robolectric.buildActivity(ChangeAccountInfo.class, intent).setup();
        return account.get();
    }

    /** Clicks a row of ChangeAccountInfo and returns the screen it opens. */
    Activity open(int row) {
        account.get().findViewById(row).performClick();
        // Pausing the account screen means a later account.resume() is a real pause/resume cycle,
        // after which the tests expect the rows to show the new values.
        account.pause();
        return next(account.get());
    }

    String shown(int id) {
        return ((TextView) account.get().findViewById(id)).getText().toString();
    }

    String item(int array, int i) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(array)[i];
    }

    @Test
    public void showsInfoAndChangesNickname() throws Exception {
        // registered takes 1-based values like the backend. Identity 2 and degree 3 therefore show
        // as entry 1 of identity and entry 2 of stu_detail.
        String phone = registered(2, "studentdegree=3");
        accountScreen(phone);
        assertEquals(phone, shown(R.id.nickname_attr));
        assertEquals(item(R.array.identity, 1), shown(R.id.category_attr));
        assertEquals(item(R.array.stu_detail, 2), shown(R.id.age_attr));

        UpdateNickname nickname = (UpdateNickname) open(R.id.nickname_wrapper);
        // Finishing with an empty nickname must show the toast and leave the screen open.
        nickname.findViewById(R.id.btn_finish).performClick();
        assertEquals(text(R.string.empty_nickname), toast());
        assertFalse(nickname.isFinishing());
        nickname.input.setText("小点");
        nickname.findViewById(R.id.btn_finish).performClick();
        assertTrue(nickname.isFinishing());
        // The new name must reach both the backend and the "username" preference.
        assertEquals("小点", backend.user(phone).username);
        assertEquals("小点", info.getString("username", null));
        account.resume();
        assertEquals("小点", shown(R.id.nickname_attr));
    }

    @Test
    public void identityAndDetailChangesReachBackend() throws Exception {
        String phone = registered(1, "studentdegree=3");
        accountScreen(phone);
        UpdateAge degree = (UpdateAge) open(R.id.age_wrapper);
        degree.choose_state[2].performClick(); // the current choice's tick: once threw (no tag)
        // The row tagged category_5 is degree index 5. The backend stores it 1-based as 6, and the
        // preferences keep it as 5.
        find(degree.getWindow().getDecorView(), "category_5").performClick();
        assertTrue(degree.isFinishing());
        account.resume();
        assertEquals(6, backend.user(phone).studentdegree);
        assertEquals(5, info.getInt("age", -1));
        assertEquals(item(R.array.stu_detail, 5), shown(R.id.age_attr));

        UpdateCategory identity = (UpdateCategory) open(R.id.category_wrapper);
        // Identity index 2 is stored 1-based as isstudent 3 and kept 0-based under "category".
        find(identity.getWindow().getDecorView(), "category_2").performClick();
        assertTrue(identity.isFinishing());
        account.resume();
        assertEquals(3, backend.user(phone).isstudent);
        assertEquals(6, backend.user(phone).age); // the degree goes along as the age
        assertEquals(2, info.getInt("category", -1));
        assertEquals(item(R.array.identity, 2), shown(R.id.category_attr));

        // With a non-student identity the detail screen offers non_stu_detail, so category_7
        // becomes age 8 on the backend.
        UpdateAge age = (UpdateAge) open(R.id.age_wrapper);
        find(age.getWindow().getDecorView(), "category_7").performClick();
        account.resume();
        assertEquals(8, backend.user(phone).age);
        assertEquals(item(R.array.non_stu_detail, 7), shown(R.id.age_attr));
    }

    @Test
    public void headPictureIsCroppedRoundAndUploaded() throws Exception {
        String phone = registered(1, "studentdegree=1");
        ChangeAccountInfo screen = accountScreen(phone);
        screen.findViewById(R.id.headpic_wrapper).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photograph).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File png = new File(screen.getCacheDir(), "picked.png");
        // A 300×200 picture makes the crop take the centred 200×200 square.
        Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeding the picker result back makes the screen start its zoom step. The test then runs
        // that intent through MyCircleCrop directly.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        IntentForResult zoom = shadowOf(screen).getNextStartedActivityForResult();
        MyCircleCrop crop = Robolectric.buildActivity(MyCircleCrop.class, zoom.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        byte[] round = shadowOf(crop).getResultIntent().getByteArrayExtra("crop_pic");
        Bitmap head = BitmapFactory.decodeByteArray(round, 0, round.length);
        assertEquals(head.getWidth(), head.getHeight());
        // A corner pixel must be fully transparent and the centre pixel opaque, which shows that
        // the circular mask was applied.
        assertEquals(0, Color.alpha(head.getPixel(0, 0)));
        assertEquals(255, Color.alpha(head.getPixel(head.getWidth() / 2, head.getHeight() / 2)));

        new File(Params.headpic_address).getParentFile().mkdirs(); // storage path stays fixed on a phone, not across tests
        shadowOf(screen).receiveResult(zoom.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        until(() -> text(R.string.success_operation).equals(toast())); // the upload runs on its own thread; the login's toast comes before
        assertEquals(text(R.string.success_operation), toast());
        // The cropped bytes must arrive unchanged both at the backend and in the head picture
        // file.
        assertArrayEquals(round, backend.user(phone).pictureBytes);
        assertArrayEquals(round, Files.readAllBytes(new File(Params.headpic_address).toPath()));

        // A Uri to a file that does not exist makes opening the stream throw, so the crop cancels
        // and sets no result intent.
        MyCircleCrop unreadable = Robolectric.buildActivity(MyCircleCrop.class, new Intent()
                .putExtra("data", Uri.fromFile(new File(screen.getCacheDir(), "missing.png")))).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
        assertNull(shadowOf(unreadable).getResultIntent());
    }
}
