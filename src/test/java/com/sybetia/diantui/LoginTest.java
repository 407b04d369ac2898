/*
 * Tests ToLogActivity. A successful login stores the phone, signature, token, category and age in
 * the "info" preferences and opens home. Send refuses malformed numbers and stays clickable after
 * a network failure. Log checks its inputs in turn: empty phone, missing or wrong code, a code
 * sent to another phone, or an unregistered phone each give their own toast and open no screen.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.Backend;

/** Logging in on ToLogActivity with the SMS code the backend sent. */
public class LoginTest extends AppTest {
    /**
     * The preferences that login writes to; the -9 defaults in logsIn make a missing key fail the
     * check.
     */
    SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);

    static ToLogActivity login() {
        return Robolectric.buildActivity(ToLogActivity.class).setup().get();
    }

    /** Logs phone in with the code the backend sent it, checks home opens and the stored category and age. */
    void logsIn(String phone, int category, int age) {
        // loggedIn requests the SMS code, types it in and taps log, returning the home screen that
        // opens.
        assertNotNull(loggedIn(phone));
        assertEquals(category, info.getInt("category", -9));
        assertEquals(age, info.getInt("age", -9));
    }

    @Test
    public void registeredUserLogsInWithTheSmsCode() throws Exception {
        // The values are not stored as sent: isstudent 2 with age 8 is stored as category 1 and
        // age 4, and isstudent 4 with age 3 as category 3 and age 2.
        String phone = registered(2, "studentdegree=5&age=8");
        logsIn(phone, 1, 4);
        assertEquals(phone, info.getString("phone_num", null));
        assertEquals(Backend.signature(phone), info.getString("signature", null));
        assertEquals(backend.user(phone).token, info.getString("token", null));
        logsIn(registered(4, "studentdegree=6&age=3"), 3, 2);
    }

    @Test
    public void sendWantsElevenDigitsStartingWithOneCanBeRetriedAndGoRegisterOpensStepOne() {
        ToLogActivity login = login();
        // newPhone gives 11 digits starting 139, so dropping the first digit gives 10 digits, and
        // putting a 2 in front gives 11 digits that do not start with 1.
        String shortPhone = newPhone().substring(1), twoPhone = "2" + shortPhone;
        login.phone_input.setText(shortPhone);
        login.send.performClick();
        assertEquals(text(R.string.wrong_format_phone), toast());
        login.phone_input.setText("");
        login.send.performClick();
        assertEquals(text(R.string.no_empty_phone), toast());
        login.phone_input.setText(twoPhone);
        login.send.performClick();
        assertEquals(text(R.string.wrong_format_phone), toast());
        // The refused numbers never reached the backend, so no SMS was requested for either.
        assertNull(backend.lastSms(shortPhone));
        assertNull(backend.lastSms(twoPhone));
        login.phone_input.setText(newPhone());
        // With no active network the request fails with fail_get_verify.
        offline(login.send::performClick);
        assertEquals(text(R.string.fail_get_verify), toast());
        assertTrue(login.send.isClickable()); // the user can try again
        // The register link is found by its tag or text rather than by id.
        find(login.getWindow().getDecorView(), "go_register").performClick();
        assertTrue(next(login) instanceof SpecOneActivity);
    }

    @Test
    public void logRefusesEmptyFieldsUnknownPhoneAndWrongCode() throws Exception {
        ToLogActivity login = login();
        // Both fields are empty and the phone is checked first.
        login.log.performClick();
        assertEquals(text(R.string.no_empty_phone), toast());
        // A filled code field does not get past an empty phone.
        login.identify_input.setText("0"); // no code was sent yet
        login.log.performClick();
        assertEquals(text(R.string.no_empty_phone), toast());
        String phone = registered(1, "studentdegree=2"), stranger = newPhone();
        login.phone_input.setText(phone);
        login.log.performClick();
        // A registered phone with a code when none was ever sent is a code error.
        assertEquals(text(R.string.verify_code_error), toast());
        login.phone_input.setText(stranger);
        login.identify_input.setText("");
        login.log.performClick();
        // The empty code is caught before any request is made.
        assertEquals(text(R.string.verify_code_empty), toast());
        login.send.performClick();
        login.timer.cancel(); // as its onDestroy would
        login.identify_input.setText(smsCode(stranger));
        login.log.performClick();
        // The correct code for a phone that never registered gets the new_account toast.
        assertEquals(text(R.string.new_account), toast());
        login.phone_input.setText(phone); // not the phone the code was sent to
        login.log.performClick();
        // A code counts only for the phone it was sent to.
        assertEquals(text(R.string.verify_code_error), toast());
        login.send.performClick();
        login.timer.cancel();
        // Tries a 4-digit code chosen to differ from the real one, then the real code with digits
        // appended, so only an exact match is accepted.
        for (String wrong : new String[] {smsCode(phone).equals("1111") ? "2222" : "1111", smsCode(phone) + "0000000"}) {
            login.identify_input.setText(wrong);
            login.log.performClick();
            assertEquals(text(R.string.verify_code_error), toast());
        }
        // None of the refused attempts started a screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
