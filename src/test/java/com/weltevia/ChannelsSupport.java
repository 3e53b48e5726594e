package com.weltevia;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltevia.preferences.UserPreferences;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Channel and poll test support: users made and logged in on the backend, stored in the app as
 * LoginActivity stores them, and calls to the backend as a user (for what a test starts from,
 * such as which channels the user follows, as the channel page's follow form sets it).
 */
public class ChannelsSupport {

    /** Sends a request to an absolute URL or an /api path; returns the body. */
    public static String call(String method, String pathOrUrl, String token, String json) {
        try {
            String url = pathOrUrl.startsWith("http") ? pathOrUrl
                    : "http://127.0.0.1:" + AppTestCase.backend().port() + pathOrUrl;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Token " + token);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** As the app's user. */
    public static String call(String method, String pathOrUrl) {
        return call(method, pathOrUrl, new UserPreferences(RuntimeEnvironment.getApplication()).getToken(), null);
    }

    /** Logs the phone's user in (signing it up first if new, so it follows channel 112); returns data. */
    public static JsonObject login(String phone) {
        if (AppTestCase.backend().userId(phone) == -1) {
            String id = new JsonParser().parse(call("POST", "/api/v1.1/access/register", null, "{\"phone_number\":\""
                    + phone + "\",\"password\":\"password\",\"full_name\":\"User " + phone + "\"}"))
                    .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
            call("POST", "/api/v1.1/access/verify", null, "{\"id\":\"" + id + "\",\"verification_code\":\""
                    + AppTestCase.backend().lastSmsCode(phone) + "\"}");
        }
        return new JsonParser().parse(call("POST", "/api/v1.1/access/login", null,
                "{\"phone_number\":\"" + phone + "\",\"password\":\"password\"}")).getAsJsonObject().getAsJsonObject("data");
    }

    /** Stores the phone's login in the app as LoginActivity does; returns the user id. */
    public static int session(String phone) {
        JsonObject data = login(phone);
        UserPreferences pm = new UserPreferences(RuntimeEnvironment.getApplication());
        pm.setToken(data.get("token").getAsString());
        pm.setPassword(data.get("password").getAsString());
        pm.setPhoneNumber(phone);
        pm.setId(data.getAsJsonObject("user").get("id").getAsInt());
        return pm.getId();
    }

    /** A plain Smack client logged in as the phone's user. */
    public static XMPPConnection connect(String phone) throws XMPPException {
        return ChatUsers.connect(phone);
    }

    /** Local broadcasts of an action, collected as they come. */
    public static List<Intent> listen(String action) {
        return ChatUsers.listen(RuntimeEnvironment.getApplication(), action);
    }

    /** Follows or leaves a channel as the app's user. */
    public static void follow(int channelId, boolean follow) {
        call(follow ? "POST" : "DELETE", "/api/v1.1/channels/" + channelId + "/follow");
    }
}
