package com.weltevia;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.weltevia.activities.HomeActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.request.LoginRequest;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.VerifyRequest;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.controllers.OembedCache;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.stubs.chat.ChatAccounts;
import com.weltevia.stubs.server.BackendServer;
import com.weltevia.xmpp.XmppService;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement backend (started once per JVM) and the
 * chat server on this machine, doing the host's part: started services run, XmppService binds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static BackendServer backend;

    protected Application app;

    public static BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        return backend;
    }

    private static ServiceController<XmppService> xmpp;
    private static boolean xmppCreated;
    private boolean chatConnected;

    @Before
    public void pointAppAtServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        closeDatabases();
        DB.openDb(app);
        pointAt(app, backend());
        // App binds XmppService as it starts it; the binder is there before the service is created
        Intent intent = new Intent(app, XmppService.class);
        xmpp = Robolectric.buildService(XmppService.class, intent);
        xmppCreated = false;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, XmppService.class), xmpp.get().onBind(intent));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                chatConnected = true;
            }
        }, new IntentFilter("com.weltevia.ACTION_XMPP_CONNECTED"));
    }

    /** The developer-control settings that DeveloperControl reads, set to this machine. */
    public static void pointAt(Application app, BackendServer backend) {
        UserPreferences pm = new UserPreferences(app);
        pm.setBASE_URL("http://127.0.0.1:" + backend.port() + "/api/");
        pm.setIMAGE_URL("http://127.0.0.1:" + backend.port() + "/");
        pm.setEJABBERD_HOST(ChatAccounts.HOST);
    }

    @After
    public void closeDbAndChat() throws Exception {
        if (xmppCreated) {
            // a log-in under way would end during the next test, which would hear its broadcast
            Field connection = field(XmppService.class, "xmppConnection");
            long end = System.currentTimeMillis() + 10000;
            while (!chatConnected && System.currentTimeMillis() < end) {
                XMPPConnection c = (XMPPConnection) connection.get(xmpp.get());
                if (c == null || !c.isConnected()) {
                    break;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Smack keeps the service's listener in a static list: a connection of this test that
            // is still opening would log this user in during the next one
            XMPPConnection.removeConnectionCreationListener((ConnectionCreationListener)
                    field(XmppService.class, "connectionCreationListener").get(xmpp.get()));
            // the service's listeners run on Smack's listener thread, which ends the packets it has
            // after the disconnect: they must not write into the next test's database
            XMPPConnection c = (XMPPConnection) connection.get(xmpp.get());
            Object packets = c != null && c.isConnected() ? field(XMPPConnection.class, "packetReader").get(c) : null;
            xmpp.destroy();
            if (packets != null) {
                ((ExecutorService) field(packets.getClass(), "listenerExecutor").get(packets)).awaitTermination(10, TimeUnit.SECONDS);
            }
        }
        // the local broadcast manager is a static one: this test's receivers must not hear the next
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        // FileProvider caches its roots, which lie in this test's folders
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        closeDatabases();
    }

    /**
     * DB, OembedCache and Polls keep the helper in static fields, and OpenHelperManager hands out
     * the one it has whatever the context: a helper that an earlier test or a late thread of one
     * opened would serve this test that test's database.
     */
    private static void closeDatabases() throws Exception {
        for (Class<?> holder : new Class<?>[]{DB.class, OembedCache.class, Polls.class}) {
            field(holder, "dbHelper").set(null, null);
        }
        Field helper = field(OpenHelperManager.class, "helper");
        if (helper.get(null) != null) {
            ((OrmLiteSqliteOpenHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        field(OpenHelperManager.class, "instanceCount").set(null, 0);
    }

    /** A private field of the app's or a library's class, made accessible. */
    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Signs the user with this phone in through the app's API, as LoginActivity stores it (after
     * signing a number that has no account up), so the app starts at HomeActivity.
     */
    public void signIn(String phone) {
        AccessApi api = new RequestHelper(app).getBuilder().create(AccessApi.class);
        if (backend().userId(phone) == -1) {
            String id = api.register(new RegisterRequest(phone, "password", "a@b.example", "Dev " + phone))
                    .toBlocking().first().getRegisterData().getId();
            VerifyRequest verify = new VerifyRequest();
            verify.setId(id);
            verify.setVerificationCode(backend().lastSmsCode(phone));
            api.verify(verify).toBlocking().first();
        }
        LoginRequest login = new LoginRequest();
        login.setPhoneNumber(phone);
        login.setPassword("password");
        LoginData data = api.login(login).toBlocking().first().getData();
        UserPreferences pm = new UserPreferences(app);
        pm.setToken(data.getToken());
        pm.setPassword(data.getPassword());
        pm.setId(data.getUser().Id);
        pm.setFullName(data.getUser().FirstName);
        pm.setPhoneNumber(data.getUser().PhoneNumber);
    }

    /**
     * Signs in and starts the app at HomeActivity, with the screens it opened by itself on its
     * first run (the tutorial or a permission request) taken off the started list.
     */
    public HomeActivity signedInHome(String phone) {
        signIn(phone);
        HomeActivity home = (HomeActivity) Launcher.launch();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // skipped
        }
        return home;
    }

    /** Idles the main looper and runs started services until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service that the app started, as Android would: an IntentService handles its
     * intent, XmppService is created and bound to the app.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == XmppService.class) {
                    if (!xmppCreated) {
                        xmppCreated = true;
                        xmpp.create();
                    }
                    continue;
                }
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> service =
                        Robolectric.buildService((Class<? extends Service>) type, intent).create();
                if (service.get() instanceof IntentService) {
                    Method own = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    own.setAccessible(true);
                    own.invoke(service.get(), intent);
                } else {
                    service.startCommand(0, 1);
                }
                service.destroy();
            } catch (Exception e) {
                throw new AssertionError("service " + intent.getComponent() + " failed", e);
            }
        }
    }

    /** The activity that the given one started last, built through its lifecycle. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + started);
        }
        return Robolectric.buildActivity(type, started).setup().get();
    }
}
