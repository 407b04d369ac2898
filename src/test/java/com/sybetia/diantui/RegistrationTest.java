/*
 * Drives the registration screens under Robolectric by clicking each step's button, building the
 * started activity with next and checking it. The SMS code is read from the backend with smsCode.
 * The helpers three and four walk through the earlier steps, so a test can start at the step it
 * checks. Every phone comes from newPhone, so codes and users from other tests do not collide.
 * Step two's countdown timer is cancelled after each send, so it does not keep ticking into later
 * steps.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import server.Backend;

/** The four registration steps, from the launcher to home. */
public class RegistrationTest extends AppTest {

    @Test
    public void fourStepsRegisterAndNextStartOpensHome() {
        String phone = newPhone();
        // With no stored login, the launcher opens step one, as StartTest checks.
        SpecOneActivity one = (SpecOneActivity) next(Robolectric.buildActivity(Splash.class).setup().get());
        one.next_step.performClick();
        SpecTwoActivity two = (SpecTwoActivity) next(one);
        two.phone_input.setText(phone);
        two.send.performClick();
        two.timer.cancel(); // as its onDestroy would
        assertEquals(text(R.string.success_get_verify), toast());
        two.identify_input.setText(smsCode(phone));
        two.next_step.performClick();
        SpecThreeActivity three = (SpecThreeActivity) next(two);
        // Identity choice index 2 is registered as isstudent 3 (index plus one), as the backend
        // check below confirms.
        three.choices[2].performClick();
        three.next_step.performClick();
        SpecFourActivity four = (SpecFourActivity) next(three);
        // Identity 3 offers 8 detail choices; index 4 is saved as age 5.
        assertEquals(8, four.choices.length);
        four.choices[4].performClick();
        // Step four's next button is reached through its tag rather than a field.
        find(four.getWindow().getDecorView(), "next_step").performClick();
        assertTrue(next(four) instanceof WebActivity);

        // The backend now holds the user, and the token it issued is the one kept in Params.
        Backend.User user = backend.user(phone);
        assertEquals(3, user.isstudent);
        assertEquals(5, user.age);
        assertEquals(user.token, Params.token);
        // A second launch with the saved login goes home only after the launcher's delay, which
        // StartTest places between 1.4 s and 1.6 s.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(next(splash) instanceof WebActivity);
    }

    @Test
    public void protocolTickGuardsNextAndItsTextOpensTheProtocolPage() {
        SpecOneActivity one = Robolectric.buildActivity(SpecOneActivity.class).setup().get();
        // The protocol text, found by its tag, opens the protocol page, which is shown without its
        // collect menu.
        find(one.getWindow().getDecorView(), "agreeHint").performClick();
        AdvertiseActivity page = (AdvertiseActivity) next(one);
        assertEquals(View.GONE, page.findViewById(R.id.collect_menu).getVisibility());
        // The tick starts set, so this click clears it, and next is refused with a toast and no
        // activity.
        one.isAgree.performClick();
        one.next_step.performClick();
        assertEquals(text(R.string.disagree_protocol_hint), toast());
        assertNull(shadowOf(one).getNextStartedActivity());
        // Ticking it again lets next open step two.
        one.isAgree.performClick();
        one.next_step.performClick();
        assertTrue(next(one) instanceof SpecTwoActivity);
    }

    @Test
    public void backOnEveryStepGoesToTheHomeScreen() {
        String home = installHome();
        for (Class<? extends Activity> step : List.of(SpecOneActivity.class, SpecTwoActivity.class,
                SpecThreeActivity.class, SpecFourActivity.class)) {
            Activity a = Robolectric.buildActivity(step).setup().get();
            // Back is consumed (true) and leads to the phone's home screen, not to the previous
            // step.
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(home, shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void stepTwoNeedsPhoneAndRightCodeAndCountsDownAfterSending() throws Exception {
        SpecOneActivity one = Robolectric.buildActivity(SpecOneActivity.class).setup().get();
        one.next_step.performClick();
        SpecTwoActivity two = (SpecTwoActivity) next(one);
        // With an empty phone the send gives a toast and leaves send clickable, so no countdown
        // started.
        two.send.performClick();
        assertEquals(text(R.string.no_empty_phone), toast());
        assertTrue(two.send.isClickable()); // nothing was sent
        String phone = newPhone();
        two.phone_input.setText(phone);
        // Offline, the send fails and send stays clickable for a retry.
        offline(two.send::performClick);
        assertEquals(text(R.string.fail_get_verify), toast());
        assertTrue(two.send.isClickable()); // the user can try again
        // A code entered before any code was sent is wrong.
        two.identify_input.setText("0"); // no code was sent yet
        two.next_step.performClick();
        assertEquals(text(R.string.verify_code_error), toast());
        two.send.performClick();
        // A successful send starts a countdown shown on the button, which stops being clickable.
        // The first tick reads 59.
        assertEquals("59 " + text(R.string.timing), nextText(two.send));
        assertFalse(two.send.isClickable());
        // The next tick comes about a second later in real time, so more than 0.9 s passes.
        long start = System.nanoTime();
        assertEquals("58 " + text(R.string.timing), nextText(two.send));
        assertTrue(System.nanoTime() - start > 900_000_000L);
        two.timer.cancel(); // as its onDestroy would
        // Two wrong codes are tried: a different four digits (2222 if the real code happens to be
        // 1111), and the real code with extra digits, so matching only its start is not enough.
        for (String wrong : new String[] {smsCode(phone).equals("1111") ? "2222" : "1111", smsCode(phone) + "0000000"}) {
            two.identify_input.setText(wrong);
            two.next_step.performClick();
            assertEquals(text(R.string.verify_code_error), toast());
        }
        two.identify_input.setText(smsCode(phone));
        // The right code with another phone is refused, so the code holds only for the phone it
        // was sent to.
        two.phone_input.setText(newPhone()); // not the phone the code was sent to
        two.next_step.performClick();
        assertEquals(text(R.string.verify_code_error), toast());
        // An empty code gets its own message, distinct from a wrong one.
        two.identify_input.setText("");
        two.next_step.performClick();
        assertEquals(text(R.string.verify_code_empty), toast());
        assertNull(shadowOf(two).getNextStartedActivity());
    }

    @Test
    public void stepThreeNeedsAChoiceAndUnmarksTheEarlierOne() {
        SpecThreeActivity three = three(newPhone());
        three.next_step.performClick();
        assertEquals(text(R.string.unchoose), toast());
        assertNull(shadowOf(three).getNextStartedActivity());
        // An unchosen choice has baseColor. Choosing 2 after 0 turns 0 back to that color and
        // marks 2 with btn_textColor, so only one choice stays marked.
        int untouched = three.choices[3].getCurrentTextColor();
        three.choices[0].performClick();
        three.choices[2].performClick();
        assertEquals(three.getResources().getColor(R.color.baseColor), untouched);
        assertEquals(untouched, three.choices[0].getCurrentTextColor());
        assertEquals(three.getResources().getColor(R.color.btn_textColor), three.choices[2].getCurrentTextColor());
    }

    @Test
    public void stepFourNeedsAChoiceAndRegistersTheStudentDegree() {
        String phone = newPhone();
        SpecFourActivity four = four(phone, 1);
        View next = find(four.getWindow().getDecorView(), "next_step");
        next.performClick();
        assertEquals(text(R.string.unchoose), toast());
        assertNull(shadowOf(four).getNextStartedActivity());
        String[] degrees = four.getResources().getStringArray(R.array.stu_detail);
        // A student (identity index 1) gets 9 choices, labelled in order from the stu_detail
        // array.
        assertEquals(9, four.choices.length);
        for (int i = 0; i < 9; i++) {
            assertEquals(degrees[i], four.choices[i].getText().toString());
        }
        // Only the last click counts: choice 6 is saved as studentdegree 7, with isstudent 2.
        four.choices[2].performClick();
        four.choices[6].performClick();
        next.performClick();
        assertTrue(next(four) instanceof WebActivity);
        assertEquals(2, backend.user(phone).isstudent);
        assertEquals(7, backend.user(phone).studentdegree);
    }

    @Test
    public void knownPhoneIsNotRegisteredAgain() throws Exception {
        // A phone already on the backend (isstudent 3, age 2) goes through the steps again. The
        // submit fails with a toast, nothing opens and no token is kept.
        SpecFourActivity four = four(registered(3, "age=2"), 2);
        four.choices[0].performClick();
        find(four.getWindow().getDecorView(), "next_step").performClick();
        assertEquals(text(R.string.fail_submit), toast());
        assertNull(shadowOf(four).getNextStartedActivity());
        assertNull(Params.token);
    }

    /** Runs posted work until the view's text changes (the send timer ticks in real time); returns the text. */
    static String nextText(TextView view) throws InterruptedException {
        String before = view.getText().toString();
        // until polls every 10 ms for up to 10 s while running the main looper, so the timer's
        // real-time ticks can post their text change.
        until(() -> !before.equals(view.getText().toString()));
        return view.getText().toString();
    }

    /** Steps 1 and 2 with the SMS code sent to phone; returns step 3. */
    static SpecThreeActivity three(String phone) {
        SpecOneActivity one = Robolectric.buildActivity(SpecOneActivity.class).setup().get();
        one.next_step.performClick();
        SpecTwoActivity two = (SpecTwoActivity) next(one);
        two.phone_input.setText(phone);
        two.send.performClick();
        two.timer.cancel(); // as its onDestroy would
        two.identify_input.setText(smsCode(phone));
        two.next_step.performClick();
        return (SpecThreeActivity) next(two);
    }

    /** Steps 1 to 3, choosing identity 0..3 on step 3; returns step 4. */
    static SpecFourActivity four(String phone, int identity) {
        SpecThreeActivity three = three(phone);
        // identity indexes step three's choices and is registered as isstudent identity plus one.
        three.choices[identity].performClick();
        three.next_step.performClick();
        return (SpecFourActivity) next(three);
    }
}
