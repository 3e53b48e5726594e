/*
 * Checks that each web-backed screen loads its page from the test backend, and that the home
 * page's error and loading views switch as load callbacks arrive. loaded reads the last URL the
 * shadow web view was asked to load, checks its prefix, fetches that URL itself and extracts the
 * HTML title, so assertions compare titles served by the backend rather than anything rendered.
 * The second test calls the client's callbacks by hand to step the screen through a failed load, a
 * refresh and a finished load.
 */
package com.weltevia.controllers;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.R;
import com.weltevia.activities.CreditsActivity;
import com.weltevia.activities.DataGateActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.SiteActivity;
import com.weltevia.activities.TermsActivity;
import com.weltevia.activities.WebViewActivity;
import com.weltevia.preferences.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppTestCase {

    private String root() {
        // Base URL of the backend on loopback at its port, without a trailing slash.
        return "http://127.0.0.1:" + backend().port();
    }

    /** The page the activity's web view loaded, fetched from the backend: its title. */
    private String loaded(Activity screen, String path) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        // A prefix match only, so parameters after the given path still pass; the URL itself is
        // the failure message.
        assertTrue(url, url.startsWith(root() + path));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream, copying only the n bytes
            // filled each time.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        String html = out.toString("UTF-8");
        // Text between the first "<title>" and "</title>"; 7 is the length of "<title>". A page
        // without a title gives indexOf -1 and substring throws.
        return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
    }

    private <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void eachPageLoadsFromTheConfiguredServer() throws Exception {
        HomeActivity home = signedInHome("+6500000000");
        String token = new UserPreferences(app).getToken();
        // lang is sent with an empty value, so the prefix requires the token to be followed by an
        // empty lang parameter.
        assertEquals("Home", loaded(home, "/home?token=" + token + "&lang="));
        ListView drawer = home.findViewById(R.id.list_slidermenu);
        // Drawer item 4 loads the data page into the same web view, so loaded reads the new URL.
        drawer.performItemClick(null, 4, 4);
        await("the data page", () -> true);
        assertEquals("Data", loaded(home, "/data?token=" + token + "&lang="));

        // For the gate screen the URL is only checked up to the token.
        assertEquals("Data", loaded(open(DataGateActivity.class), "/data?token=" + token));
        assertEquals("Credits", loaded(open(CreditsActivity.class), "/credits?token=" + token));
        // An empty path lets any URL on the backend pass the prefix check.
        assertEquals("TradeHub", loaded(open(SiteActivity.class), ""));
        assertEquals("Terms", loaded(open(TermsActivity.class), "/terms"));
        // WebViewActivity takes its title and full URL from these extras.
        Intent page = new Intent(app, WebViewActivity.class).putExtra("TITLE", "Offers")
                .putExtra("URL", root() + "/offers");
        assertEquals("Offers", loaded(Robolectric.buildActivity(WebViewActivity.class, page).setup().get(), "/offers"));
    }

    @Test
    public void aFailedLoadShowsTheErrorUntilARefreshSucceeds() {
        HomeActivity home = signedInHome("+6500000000");
        WebView web = home.findViewById(R.id.webView);
        View error = home.findViewById(R.id.wrapperError);
        View loading = home.findViewById(R.id.wrapperLoading);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // Before any load callback the loading view shows and the web view is hidden.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // Reports an error for the page's own URL, then the finish that follows; the error must
        // win over the finish.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());

        ((WebViewController) client).refresh((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshView));
        // After a refresh through the client, cast to WebViewController, the error is hidden and
        // loading shows again.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // A finish with no error before it reveals the page.
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }
}
