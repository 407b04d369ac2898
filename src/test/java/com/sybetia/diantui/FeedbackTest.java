/*
 * Logs a student in, opens feedback through drawer item 4, and checks that empty, blank and
 * over-long texts are refused with their toasts without reaching the backend. A 200-character text
 * is then submitted and the screen moves on to LoggedActivity.
 */
package com.sybetia.diantui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Feedback: UserFeedBack refuses empty and over-long texts and submits the others. */
public class FeedbackTest extends AppTest {

    @Test
    public void emptyAndOverLongSendNothingValidIsSubmitted() throws Exception {
        String phone = registered(1, "studentdegree=1");
        WebActivity home = loggedIn(phone);
        MenuTest.click(home, 4);
        UserFeedBack feedback = (UserFeedBack) next(home);
        int sent = backend.feedback.size();
        // Each row pairs an input with its expected toast: whitespace-only text counts as empty,
        // and 201 characters is one over the limit.
        String[][] refused = {{"", text(R.string.empty_feedback)}, {"   ", text(R.string.empty_feedback)},
                {"长".repeat(201), text(R.string.over_length)}};
        for (String[] c : refused) {
            feedback.feedback_input.setText(c[0]);
            feedback.submit.performClick();
            assertEquals(c[1], toast());
        }
        // The backend's feedback count is unchanged, so none of the refused texts was sent.
        assertEquals(sent, backend.feedback.size());

        // The phone plus three characters gives 14 characters, repeated 20 times for 280, then cut
        // to exactly 200, the longest accepted length. The phone prefix keeps the text distinct
        // from other runs' feedback.
        String valid = (phone + "很好用").repeat(20).substring(0, 200);
        feedback.feedback_input.setText(valid);
        feedback.submit.performClick();
        assertTrue(backend.feedback.contains(valid));
        assertEquals(LoggedActivity.class.getName(), MenuTest.opened(feedback));
        assertEquals(text(R.string.success_submit), toast());
    }
}
