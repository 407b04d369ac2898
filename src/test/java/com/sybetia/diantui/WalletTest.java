/*
 * Exercises the wallet screen reached from home's toggle menu. It shows the balance the backend
 * holds and withdraws through a dialog whose checks run before anything is sent. The tests change
 * the backend's user record directly to set the balance or expire the token. phone carries the
 * registered user from wallet to the asserts.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The wallet: the balance from the server and withdrawal through the dialog. */
public class WalletTest extends AppTest {
    String phone;

    /**
     * Sets the backend balance before login so the wallet shows it, then opens the first toggle
     * menu entry from home.
     */
    LoggedActivity wallet(double balance) throws Exception {
        phone = registered(1, "studentdegree=2");
        backend.user(phone).account = balance;
        WebActivity home = loggedIn(phone);
        find(home.toggleView, home.getResources().getStringArray(R.array.toggle_menu)[0]).performClick();
        return (LoggedActivity) next(home);
    }

    /** Opens the withdraw dialog, fills it in and confirms; returns the dialog. */
    static Dialog withdraw(LoggedActivity wallet, String account, String name, String money) {
        find(wallet.getWindow().getDecorView(), "toMoney").performClick();
        // The newest dialog is the one the button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_alipay_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.dialog_alipay_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_alipay_money)).setText(money);
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        return dialog;
    }

    @Test
    public void validWithdrawalLowersTheBalance() throws Exception {
        LoggedActivity wallet = wallet(3);
        // A balance of 3 is shown as 3.0.
        assertEquals("3.0", wallet.cur_account_num.getText().toString());
        Dialog dialog = withdraw(wallet, "someone@example.com", "张三", "1.5");
        assertEquals(1.5, backend.user(phone).account, 0);
        assertEquals("1.5", wallet.cur_account_num.getText().toString());
        assertEquals(text(R.string.pay_take_success), toast());
        assertFalse(dialog.isShowing());
        // An eleven-digit phone number is accepted as the account too: 1.5 minus 1 leaves 0.5.
        withdraw(wallet, "13912345678", "张三", "1");
        assertEquals(0.5, backend.user(phone).account, 0);
    }

    @Test
    public void invalidWithdrawalsSendNothing() throws Exception {
        LoggedActivity wallet = wallet(3);
        backend.user(phone).token = "expired"; // a request sent now would be answered with log_expired
        // Each case is account, name, amount and the expected toast. With a balance of 3, an
        // amount of 3.5 is too much, 0.5 is refused as illegal and a lone dot counts as empty,
        // while 1 and 1.5 pass in the other tests.
        Object[][] cases = {
                {"", "张三", "1", R.string.empty_alipay_account},
                {"someone@example.com", "", "1", R.string.empty_name_take},
                {"someone@example.com", "张三", "", R.string.empty_money_take},
                {"someone@example.com", "张三", ".", R.string.empty_money_take},
                {"someone", "张三", "1", R.string.error_alipay_account},
                {"someone@example.com", "张三", "3.5", R.string.error_money_take},
                {"someone@example.com", "张三", "0.5", R.string.illegal_money},
        };
        for (Object[] c : cases) {
            Dialog dialog = withdraw(wallet, (String) c[0], (String) c[1], (String) c[2]);
            assertEquals(text((Integer) c[3]), toast());
            // The dialog stays open for correction. Dismissing it lets the next case pick up a
            // fresh one.
            assertTrue(toast(), dialog.isShowing());
            dialog.dismiss();
        }
        // No login screen opened, so no request reached the expired token.
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    @Test
    public void balanceLoweredOnTheServerIsRefused() throws Exception {
        LoggedActivity wallet = wallet(3);
        // The screen still shows 3, so 2 passes the local check and only the server refuses it,
        // leaving its balance at 1.
        backend.user(phone).account = 1;
        withdraw(wallet, "someone@example.com", "张三", "2");
        assertEquals(text(R.string.unable_money_take), toast());
        assertEquals(1, backend.user(phone).account, 0);
    }

    @Test
    public void noStoredPhoneSendsToLogin() {
        // With no login in this process, the wallet sends the user to login and finishes itself.
        LoggedActivity wallet = Robolectric.buildActivity(LoggedActivity.class).setup().get();
        assertEquals(ToLogActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void refreshWithExpiredTokenSendsToLogin() throws Exception {
        LoggedActivity wallet = wallet(3);
        // Once the backend's token no longer matches, the refresh answers log_expired, and the
        // wallet goes to login and finishes.
        backend.user(phone).token = "expired";
        HomeTest.resume(wallet);
        assertEquals(text(R.string.log_expired), toast());
        assertEquals(ToLogActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wallet.isFinishing());
    }
}
