package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.Backend;

/** Jobs 2 to 5: the four registration steps, from the launcher to home. */
public class RegistrationTest extends AppTest {

    @Test
    public void fourStepsRegisterAndNextStartOpensHome() {
        String phone = newPhone();
        SpecOneActivity one = (SpecOneActivity) next(Robolectric.buildActivity(Splash.class).setup().get());
        one.next_step.performClick();
        SpecTwoActivity two = (SpecTwoActivity) next(one);
        two.phone_input.setText(phone);
        two.send.performClick();
        assertEquals(text(R.string.success_get_verify), toast());
        two.identify_input.setText(smsCode(phone));
        two.next_step.performClick();
        SpecThreeActivity three = (SpecThreeActivity) next(two);
        three.choices[2].performClick();
        three.next_step.performClick();
        SpecFourActivity four = (SpecFourActivity) next(three);
        assertEquals(8, four.choices.length);
        four.choices[4].performClick();
        find(four.getWindow().getDecorView(), "next_step").performClick();
        assertTrue(next(four) instanceof WebActivity);

        Backend.User user = backend.user(phone);
        assertEquals(3, user.isstudent);
        assertEquals(5, user.age);
        assertEquals(user.token, Params.token);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(next(splash) instanceof WebActivity);
    }
}
