/*
 * Drives the onboarding tutorial from the home screen's menu under Robolectric and checks where
 * each tutorial topic sends the user. The pick helper starts the tutorial from the intent that
 * home asked for, taps one topic, hands the tutorial's result code and intent back to home, and
 * returns the number carried in that result. The test then reads what home started or loaded in
 * response. Each pick call takes the start it caused off the queue, so the assertions after it see
 * only what home did with the result.
 */
package com.weltevia.fragments;

import android.content.Intent;
import android.webkit.WebView;

import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.activities.DataGateActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.OnboardingTutorialActivity;
import com.weltevia.react_native.activities.ChannelsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AppTestCase {

    /** Opens the tutorial from the home page's menu, picks the topic and hands the result back. */
    private static int pick(HomeActivity home, int topic) {
        shadowOf(home).clickMenuItem(R.id.menu_tutorial);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(OnboardingTutorialActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Robolectric records home's single start in both the for-result queue and the plain
        // started-activity queue. Reading it from the plain queue here removes it, so a caller's
        // next getNextStartedActivity returns only what the result triggered.
        assertEquals(asked.intent, shadowOf(home).getNextStartedActivity());
        OnboardingTutorialActivity tutorial = Robolectric.buildActivity(OnboardingTutorialActivity.class, asked.intent)
                .setup().get();
        tutorial.findViewById(topic).performClick();
        assertTrue(tutorial.isFinishing());
        Intent result = shadowOf(tutorial).getResultIntent();
        shadowOf(home).receiveResult(asked.intent, shadowOf(tutorial).getResultCode(), result);
        // The condition is already true. The step relies on the call to await itself, not on what
        // it checks.
        await("the result", () -> true);
        // A cancelled tutorial can leave no result intent. That case maps to 0, the same as a
        // result without the key.
        return result == null ? 0 : result.getIntExtra(OnboardingTutorialActivity.RESULT_KEY, 0);
    }

    @Test
    public void eachTopicLeadsToItsPage() {
        HomeActivity home = signedInHome("+6500000000");

        // Each topic check first asserts the number the tutorial returned, then looks for what
        // home opened because of it.
        assertEquals(9001, pick(home, R.id.listItemCheckPricesAndMarketReports));
        assertEquals(DataGateActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertEquals(9002, pick(home, R.id.listItemFindBuyersAndSuppliers));
        String url = shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + backend().port() + "/home?token="));
        assertTrue(url, url.endsWith("&release=2&open_search=true"));

        assertEquals(9003, pick(home, R.id.listItemAccessIndustryEvents));
        Intent channels = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelsListActivity.class.getName(), channels.getComponent().getClassName());
        assertEquals(2, channels.getIntExtra("CHANNEL_TYPE", 0));

        // cancelling returns nothing and nothing opens
        assertEquals(0, pick(home, R.id.btnCancel));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
