/*
 * Checks against the test backend's page log that opening screens records page names on the
 * server. Building the home screen logs the landing page, picking drawer item 1 logs the chats
 * page, and tearing the screen down logs an exit. Each check reads only the entries added after a
 * recorded log size, so entries from sign-in or earlier steps do not count.
 */
package com.weltevia.blueprints;

import android.content.Intent;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.activities.HomeActivity;
import com.weltevia.receivers.AnalyticsStarterReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PageLogTest extends AppTestCase {

    /**
     * Returns the entries appended at or after index start; start must not exceed the current log
     * size or subList throws.
     */
    private static List<String> loggedSince(int start) {
        List<String> log = backend().pageLog();
        return log.subList(start, log.size());
    }

    @Test
    public void pagesOpenedAreLoggedOnTheServer() {
        signIn("+6500000000");
        // Recorded before the activity is built so the landing-page entry falls after this index.
        int start = backend().pageLog().size();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        await("the landing page log", () -> loggedSince(start).contains("landing-page"));
        ((ListView) screen.get().findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        await("the chats page log", () -> loggedSince(start).contains("chat-page"));

        // a broadcast without a page logs nothing
        int before = backend().pageLog().size();
        app.sendBroadcast(new Intent(app, AnalyticsStarterReceiver.class));
        runStartedServices();
        // Pause, stop and destroy drive the screen to the end of its lifecycle, which is where the
        // exit entry is expected.
        screen.pause().stop().destroy();
        await("the exit log", () -> backend().pageLog().size() > before);
        // Compares the whole tail since the broadcast, so any entry the broadcast added would make
        // this list longer than one and fail.
        assertEquals(Arrays.asList("exit"), loggedSince(before));
    }
}
