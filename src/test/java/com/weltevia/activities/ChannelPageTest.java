/*
 * Drives the channel screens end to end against the test backend, using the AppTestCase helpers
 * backend, await and next. One test seeds four channel messages and follows an inbound news-feed
 * link through the home screen, the channel list and the channel page into the public feed. There
 * it checks that the image, quote and PDF rows each launch their viewer. The other test syncs a
 * followed channel, opens its page and follows the link found in the page's HTML. It then checks
 * that the unfollow reached both the backend and the local database.
 */
package com.weltevia.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.ChannelsSupport;
import com.weltevia.R;
import com.weltevia.receivers.ChannelsSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.utilities.FileSystemManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.weltevia.ChannelsSupport.follow;
import static com.weltevia.ChannelsSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelPageTest extends AppTestCase {

    @Test
    public void newsFeedLinkListsThePublicFeedWhoseItemsOpen() throws Exception {
        session("+6591000201");
        int admin = backend().userId("+6590000000");
        // Seconds since the epoch, since the millisecond clock is divided by 1000. The offsets of
        // 30, 20, 10 and 0 seconds order the four messages oldest to newest, so the image comes
        // first and the headline last.
        long now = System.currentTimeMillis() / 1000;
        backend().recordChannelMessage(114, admin, "{\"MessageType\":2,\"Body\":\"http://127.0.0.1/steel.png\"}", now - 30, "f1");
        backend().recordChannelMessage(114, admin, "{\"MessageType\":3,\"Body\":[{\"key\":\"Product\",\"value\":\"Rebar 540\"}]}", now - 20, "f2");
        // The PDF url points at the test backend's own port, so the download step below can fetch
        // real bytes from it.
        backend().recordChannelMessage(114, admin, "{\"MessageType\":5,\"Body\":{\"url\":\"http://127.0.0.1:"
                + backend().port() + "/docs/offer.pdf\",\"name\":\"offer.pdf\",\"bytes\":10}}", now - 10, "f3");
        backend().recordChannelMessage(114, admin, "{\"MessageType\":4,\"Body\":\"headline\"}", now, "f4");

        // a web page's link to the news feed of a channel the user does not follow
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kenko://channels/newsfeed/114"));
        // setup() takes the activity through create, start and resume, so HomeActivity handles the
        // link intent as it would on a real launch.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        // Each hop starts the next screen asynchronously, so the test waits until a started intent
        // is queued before next() picks it up.
        await("the channel list", () -> shadowOf(home).peekNextStartedActivity() != null);
        OfficialChannelsActivity list = next(home, OfficialChannelsActivity.class);
        await("the channel page", () -> shadowOf(list).peekNextStartedActivity() != null);
        ChannelViewActivity page = next(list, ChannelViewActivity.class);
        ChannelPublicFeedActivity feed = next(page, ChannelPublicFeedActivity.class);
        ListView rows = feed.findViewById(R.id.lvMessages);
        await("the feed", () -> rows.getAdapter().getCount() > 0);

        // the last rows are the image, the quote and the PDF; the headline (type 4) is left out
        int n = rows.getAdapter().getCount();
        // The three data rows sit at the end in timestamp order. For example, with n equal to 5,
        // the image is at row 2, the quote at row 3 and the PDF at row 4.
        rows.performItemClick(null, n - 3, n - 3);
        Intent image = shadowOf(feed).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("http://127.0.0.1/steel.png", image.getStringExtra("IMAGE"));
        rows.performItemClick(null, n - 2, n - 2);
        Intent quote = shadowOf(feed).getNextStartedActivity();
        assertEquals(QuoteViewActivity.class.getName(), quote.getComponent().getClassName());
        assertTrue(quote.getStringExtra("QUOTE").contains("Rebar 540"));

        // the PDF downloads, then opens in a viewer
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileSystemManager keeps the external storage path of the first test in this JVM, as a
        // device's stays the same
        ShadowEnvironment.setExternalStorageDirectory(new File(FileSystemManager.getFilesDirectoryPath()).getParentFile().getParentFile().toPath());
        // Tapping the PDF row is expected to enqueue a download with the DownloadManager.
        rows.performItemClick(null, n - 1, n - 1);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id is read by reflection from the feed's private enqueue field. It is the
        // key for both the shadow request and the completion broadcast below.
        long id = field(ChannelPublicFeedActivity.class, "enqueue").getLong(feed);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // Robolectric's DownloadManager transfers nothing, so the test writes the backend's
        // response itself to the destination the request names.
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ChannelsSupport.call("GET", shadowOf(request).getUri().toString()).getBytes());
        }
        // The request is marked successful before the completion broadcast, so any status query
        // made while handling it sees a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        feed.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        await("the viewer", () -> shadowOf(feed).peekNextStartedActivity() != null);
        // The started intent carries the viewer intent as its EXTRA_INTENT, in the way a chooser
        // does, so the PDF type is checked on that inner intent.
        Intent viewer = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void unfollowLinkOnTheChannelPageLeavesTheChannel() {
        // The returned user id is kept to check the backend's follower list at the end.
        int me = session("+6591000202");
        follow(113, true);
        // Starts a channel sync so that channel 113 is in the local database before its page
        // opens.
        app.sendBroadcast(new Intent(app, ChannelsSyncStarterReceiver.class));
        await("channel stored", () -> DB.getChannelById(app, 113) != null);

        Intent open = new Intent(app, ChannelViewActivity.class);
        open.putExtra("CHANNEL_ID", 113);
        open.putExtra("CHANNEL_NAME", "Copper Watch");
        ChannelViewActivity page = Robolectric.buildActivity(ChannelViewActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The shadow WebView renders nothing, so the page's HTML is fetched from the last loaded
        // url. The first kenko link in it is treated as the unfollow link.
        String html = ChannelsSupport.call("GET", shadowOf(web).getLastLoadedUrl());
        Matcher link = Pattern.compile("href=\"(kenko://[^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        // Passing the link to the page's WebViewClient stands in for a tap inside the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));

        // A status of -1 on the stored channel is what this test waits for as the sign of a
        // finished unfollow.
        await("unfollowed", () -> DB.getChannelById(app, 113).getStatus() == -1);
        assertFalse(backend().followersOf(113).contains(me));
        // The channel's conversation must end with the app's unfollow notice as its last message.
        assertEquals(app.getString(R.string.official_account_unfollow_message),
                DB.getConversationByReferenceId(app, 3, 113).LastMessage);
    }
}
