/*
 * Exercises file attachments in a one-to-one chat against a live XMPP peer and the test backend. A
 * PDF and a camera photo are attached through the attach dialog. Each must reach the peer as a
 * JSON message whose url serves the uploaded bytes. An image the peer sends back must be
 * downloaded and must open the image pager when tapped. The helpers write and attach are
 * package-visible statics, so other chat tests reuse them. attach returns the parsed body of the
 * next message the peer receives.
 */
package com.weltevia.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltevia.AppTestCase;
import com.weltevia.ChatUsers;
import com.weltevia.R;
import com.weltevia.utilities.FileSystemManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Supplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatFilesTest extends AppTestCase {

    /**
     * Missing parent folders are created first, because Files.write does not create them. IO
     * failures are rethrown unchecked, so the helper can be called inside lambdas.
     */
    static File write(File f, String content) {
        f.getParentFile().mkdirs();
        try {
            return Files.write(f.toPath(), content.getBytes(UTF_8)).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String fetch(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend().port() + "/" + path).openConnection();
        // The \A delimiter makes next() return the whole response as one token. An empty body
        // would throw NoSuchElementException.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static JsonObject attach(P2PMessagesActivity chat, int option, Supplier<Intent> result, PacketCollector inbox) {
        // Drains both queues of started intents, so the picker awaited below is the one this
        // attach starts and not one left over from an earlier step.
        while (shadowOf(chat).getNextStartedActivityForResult() != null || shadowOf(chat).getNextStartedActivity() != null) {
        }
        chat.findViewById(R.id.btnAttach).performClick();
        // option is the view id of the entry to pick in the attach dialog.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        await("the picker", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(chat).peekNextStartedActivityForResult().intent;
        // The result supplier runs only now, after the picker has been started. This lets it use
        // files or activities that the picker step creates.
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, result.get());
        Message[] got = new Message[1];
        // Stops at whichever comes first: a message at the peer or a toast. The next assertion
        // then fails on a toast, reporting the app's error instead of a timeout.
        await("the message sent", () -> (got[0] = (Message) inbox.pollResult()) != null || ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        return new JsonParser().parse(got[0].getBody()).getAsJsonObject();
    }

    @Test
    public void sendAndReceiveImageAndPdf() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a fake camera app, so the image capture intent resolves and the app can start
        // it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as on a device, the public Pictures folder lies in external storage (the file provider's root)
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // The pdf extension is mapped to application/pdf, so the PDF's type can be resolved from
        // its file name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        PacketCollector inbox = ChatUsers.inbox(peer);
        try {
            P2PMessagesTest.signInWithContact(this);
            P2PMessagesActivity chat = P2PMessagesTest.openChat(app);

            // a PDF from the attach menu is uploaded, then sent as type 5 with its url
            File pdf = write(new File(app.getCacheDir(), "offer.pdf"), "%PDF-1.4 offer");
            JsonObject sent = attach(chat, R.id.tvPickPdf, () -> new Intent().setData(Uri.fromFile(pdf)), inbox);
            assertEquals(5, sent.get("MessageType").getAsInt());
            // The Body of a type 5 message is itself a JSON string, so it is parsed a second time
            // to reach the url.
            String pdfUrl = new JsonParser().parse(sent.get("Body").getAsString()).getAsJsonObject().get("url").getAsString();
            assertEquals("%PDF-1.4 offer", fetch(pdfUrl));

            // a camera photo is uploaded, then sent as type 2
            JsonObject photo = attach(chat, R.id.tvTakeAPhoto, () -> new Intent(write(pictures.listFiles()[0], "jpeg bytes").getName()), inbox);
            assertEquals(2, photo.get("MessageType").getAsInt());
            String imageUrl = photo.get("Body").getAsString();
            assertEquals("jpeg bytes", fetch(imageUrl));

            // the peer sends the image back: it is downloaded, and a tap opens it
            peer.sendPacket(P2PMessagesTest.chat("2", "{\"MessageType\":2,\"Body\":\"" + imageUrl + "\"}"));
            // The received image is expected in the app's image folder, named image_ followed by
            // the last url segment. For example, a url ending in /a.jpg gives image_a.jpg.
            File image = new File(FileSystemManager.getImageDirectoryPath(app), "image_" + new File(imageUrl).getName());
            ListView list = chat.findViewById(R.id.lvMessages);
            // Three rows are expected: the PDF, the photo and the received image.
            await("the image downloaded", () -> image.exists() && list.getCount() == 3);
            list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
            assertEquals(ImagePager.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The peer is disconnected in finally, so a failed assertion does not leave its
            // connection open for later tests.
            peer.disconnect();
        }
    }
}
