/*
 * Checks the feedback screen against the test backend. An empty text must be refused with a field
 * error and no request. A filled text must be stored and answered with a thank-you dialog whose
 * negative button closes the screen. Leaving the screen before the reply arrives must still store
 * the feedback without any dialog appearing.
 */
package com.weltevia.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeedbackTest extends AppTestCase {

    @Test
    public void feedbackIsSentAndThanked() {
        HomeActivity home = signedInHome("+6500000000");
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
        await("settings", () -> home.findViewById(R.id.tvFeedback) != null);
        home.findViewById(R.id.tvFeedback).performClick();
        FeedbackActivity feedback = next(home, FeedbackActivity.class);
        EditText text = feedback.findViewById(R.id.etFeedback);
        // The backend's feedback count before any send, so the empty-text case can show that no
        // request was made.
        int before = backend().feedback().size();

        // an empty text is refused before any request
        feedback.findViewById(R.id.btnSendFeedback).performClick();
        // The condition is true at once, so this await only lets pending work run before the error
        // is read.
        await("the check", () -> true);
        assertEquals("Please enter your feedback here", text.getError().toString());
        assertEquals(before, backend().feedback().size());

        text.setText("Prices load fast now");
        feedback.findViewById(R.id.btnSendFeedback).performClick();
        await("the thank-you dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend().feedback().contains("Prices load fast now"));
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(feedback.getString(R.string.dialog_message_feedback),
                ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        // The negative button is expected to dismiss the dialog and finish the screen.
        thanks.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("the close", feedback::isFinishing);
        assertFalse(thanks.isShowing());
    }

    @Test
    public void leavingBeforeTheReplyKeepsTheFeedbackAndShowsNoDialog() throws InterruptedException {
        signIn("+6500000000");
        // The screen is built directly rather than from home, so the controller can later drive
        // its pause, stop and destroy.
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.etFeedback)).setText("Sent on the way out");
        screen.get().findViewById(R.id.btnSendFeedback).performClick();
        // Polls the backend with real sleeps, because the request runs off the main thread. Once
        // the text is stored, only the reply is still outstanding.
        while (!backend().feedback().contains("Sent on the way out")) {
            Thread.sleep(10);
        }
        // The screen is destroyed after the feedback is stored but before its reply is handled.
        screen.pause().stop().destroy();
        // the reply reaches the main thread after the screen is gone
        Thread.sleep(500);
        await("the reply", () -> true);
        // No dialog was created at any point, so the late reply did not open the thank-you dialog
        // on the destroyed screen.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
