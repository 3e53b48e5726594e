package com.weltevia;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.activities.HomeActivity;
import com.weltevia.fragments.ContactsFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.request.LoginRequest;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.VerifyRequest;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.models.User;
import com.weltevia.stubs.chat.ChatAccounts;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Users for the profile and contact tests, made on the backend through the app's own API, with
 * the session stored the way LoginActivity stores it; the Contacts page; and a device (address
 * book, gallery).
 */
public final class Accounts {
    private static int next = (int) (System.nanoTime() % 900000);

    private static AccessApi api() {
        return new RequestHelper(RuntimeEnvironment.getApplication()).getBuilder().create(AccessApi.class);
    }

    /** Signs a new user up (register, the SMS code, verify); returns the session. */
    public static LoginData signUp(String name) {
        String phone = "+6581" + String.format("%06d", next++ % 1000000);
        String id = api().register(new RegisterRequest(phone, "password", null, name))
                .toBlocking().first().getRegisterData().getId();
        VerifyRequest verify = new VerifyRequest();
        verify.setId(id);
        verify.setVerificationCode(AppTestCase.backend().lastSmsCode(phone));
        return api().verify(verify).toBlocking().first().getData();
    }

    /** Logs a seed user in (password "password"). */
    public static LoginData logIn(String phone) {
        LoginRequest login = new LoginRequest();
        login.setPhoneNumber(phone);
        login.setPassword("password");
        return api().login(login).toBlocking().first().getData();
    }

    /** Stores the session as LoginActivity does; returns the user. */
    public static User use(LoginData data) {
        UserPreferences pm = new UserPreferences(RuntimeEnvironment.getApplication());
        User u = data.getUser();
        pm.setToken(data.getToken());
        pm.setPhoneNumber(data.getUsername());
        pm.setPassword(data.getPassword());
        pm.setId(u.Id);
        pm.setFullName(u.FirstName);
        pm.setCompany(u.Company);
        pm.setEmailId(u.EmailId);
        pm.setTradeProducts(u.getProductList());
        return u;
    }

    /** Runs the calls as that user (with the user's token), then as the stored user again. */
    public static void as(LoginData who, Runnable calls) {
        UserPreferences pm = new UserPreferences(RuntimeEnvironment.getApplication());
        String token = pm.getToken();
        pm.setToken(who.getToken());
        calls.run();
        pm.setToken(token);
    }

    /** The user's own chat connection, as a second device would have it. */
    public static XMPPConnection chat(LoginData data) throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration(ChatAccounts.HOST, 5222, "chat.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(String.valueOf(data.getUser().Id), data.getPassword(), "test");
        return connection;
    }

    /** The system's answer (all granted or all denied) to the activity's last permission request. */
    public static void answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Home (its storage request granted) at its Contacts page, the contacts permission answered so. */
    public static ContactsFragment contactsPage(boolean grant) {
        HomeActivity home = (HomeActivity) Launcher.launch();
        answer(home, true);
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        AppTestCase.await("the contacts page", () -> true);
        answer(home, grant);
        return (ContactsFragment) home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    /** The next started activity with this action or class (any, for null); others before it are passed over. */
    public static Intent started(String what) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (what == null || what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The title of each row of a contacts list. */
    public static List<String> titles(ListView list) {
        return titles(list, R.id.tvContactsUserName);
    }

    /** The text of each row's title view. */
    public static List<String> titles(ListView list, int title) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(title)).getText().toString().trim());
        }
        return titles;
    }

    /** The row's view, as the list shows it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The address book and the gallery of the device, served under their authorities. */
    public static class Device extends ContentProvider {
        /** Address-book entries: name, number. */
        public static final List<String[]> contacts = new ArrayList<>();
        /** The picture the gallery hands out. */
        public static File picture;

        /** Installs the device with the given entries (name, number, name, number...). */
        public static void install(String... entries) throws IOException {
            contacts.clear();
            for (int i = 0; i < entries.length; i += 2) {
                contacts.add(new String[]{entries[i], entries[i + 1]});
            }
            picture = File.createTempFile("picked", ".png");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                out.write(png.toByteArray());
            }
            Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);
            Robolectric.setupContentProvider(Device.class, MediaStore.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(galleryItem(), new ByteArrayInputStream(png.toByteArray()));
        }

        /** The gallery's item for the picture. */
        public static Uri galleryItem() {
            return Uri.parse("content://media/external/images/media/1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                c.addRow(new Object[]{picture.getPath()});
                return c;
            }
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < contacts.size(); i++) {
                    c.addRow(new Object[]{String.valueOf(i), contacts.get(i)[0], null, "1"});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{contacts.get(Integer.parseInt(args[0]))[1]});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
