/*
 * Base class for the SDK tests. Before each test it starts a PlatformServer, points the zw.server
 * system property at it, captures Unity messages from standard output and builds UnityMainActivity
 * through resume. Helpers poll the main looper until a condition holds, find dialogs and started
 * activities, fill and click views by resource name, and run init, login, verification and real
 * name in the order the game uses them. After each test the activity is destroyed if still alive,
 * stdout is restored and the server stops.
 */
package com.alvitia.qyj3d;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alvitia.qyj3d.activity.UnityMainActivity;
import com.google.gson.JsonObject;
import com.oblalio.core.res.UIManager;
import com.oblalio.core.usercenter.UserManager;

import example.gameplatform.PlatformServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the platform stand-in and UnityMainActivity as the game does, and records what Unity
 * hears.
 */
public abstract class SdkTestSupport {
    /**
     * Fresh for each test; setup builds them all, so they are valid only between startGame and
     * stopGame.
     */
    protected PlatformServer server;
    protected ActivityController<UnityMainActivity> controller;
    protected UnityMainActivity activity;
    protected ISdkManager sdk;
    /**
     * Messages printed for Unity, with the prefix removed and in arrival order; a copy-on-write
     * list lets tests stream it while other threads add to it.
     */
    protected final List<String> unity = new CopyOnWriteArrayList<>();
    private PrintStream console;

    @Before
    public void startGame() {
        server = new PlatformServer("zw_demo_app_key");
        // server.start() returns the base URL, which is set before the activity is built.
        System.setProperty("zw.server", server.start());
        console = System.out;
        // Only println(String) is overridden: lines starting with the 8-character [unity] prefix
        // are recorded without it, and every such line still reaches the real console. Output from
        // other print methods goes to the discarded buffer.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true) {
            @Override
            public void println(String line) {
                if (line.startsWith("[unity] ")) {
                    unity.add(line.substring(8));
                }
                console.println(line);
            }
        });
        // Clears any user left by an earlier test, since UserManager is reached through a shared
        // instance.
        UserManager.getInstance().setUserInfo(null);
        controller = Robolectric.buildActivity(UnityMainActivity.class).setup();
        activity = controller.get();
        sdk = UnityMainActivity.sdkManager;
    }

    @After
    public void stopGame() {
        // Skips the lifecycle steps when a test has already destroyed the activity itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        System.setOut(console);
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the stand-in answers. */
    protected static void await(BooleanSupplier condition) {
        // Five-second wall-clock limit. Each pass first runs pending main-looper tasks so
        // callbacks posted from server replies can land, then sleeps 10 ms to give background
        // threads time.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with "timed out" once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    protected void awaitUnity(String message) {
        await(() -> unity.contains(message));
    }

    protected List<JsonObject> awaitRequests(String path, int count) {
        await(() -> server.received(path).size() >= count);
        // Returns the whole list for the path, which may hold more than count entries.
        return server.received(path);
    }

    protected static Dialog shownDialog() {
        // The latest dialog created, or null; it may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** The next Activity started of that class, past the permission request. */
    protected Intent started(Class<?> type) {
        Intent intent;
        // Each call consumes intents from the queue: those for other classes or with no component
        // are discarded, and null means none of that class is left.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())));
        return intent;
    }

    /** Presses an AlertDialog's button; its listener runs once the looper idles. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Dialog dialog, String id, String text) {
        ((EditText) dialog.findViewById(UIManager.getID(dialog.getContext(), id))).setText(text);
    }

    protected static void click(Dialog dialog, String id) {
        dialog.findViewById(UIManager.getID(dialog.getContext(), id)).performClick();
    }

    protected void initSdk() {
        sdk.initSdk(activity, activity);
        // Blocks until Unity hears success, so later steps see an initialised SDK.
        awaitUnity("SdkManager.InitSdkCallBack(success)");
    }

    /** Logs in on the login screen; returns what Unity heard. */
    protected JSONObject login(String account, String password) throws Exception {
        sdk.login(activity, activity, "");
        Dialog dialog = shownDialog();
        type(dialog, "zw_login_account", account);
        type(dialog, "zw_login_password", password);
        click(dialog, "zw_login_btn");
        // Waits for a LoginSdkCallBack with a JSON argument, then takes the latest such message.
        await(() -> unity.stream().anyMatch(m -> m.startsWith("SdkManager.LoginSdkCallBack({")));
        String heard = unity.stream().filter(m -> m.startsWith("SdkManager.LoginSdkCallBack({")).reduce((a, b) -> b).get();
        // Keeps the text between the first ( and the last character, so
        // SdkManager.LoginSdkCallBack({...}) yields {...}.
        return new JSONObject(heard.substring(heard.indexOf('(') + 1, heard.length() - 1));
    }

    /** Init, login and the game server's verification, as the game does them. */
    protected JSONObject loginVerified(String account) throws Exception {
        initSdk();
        String code = login(account, "pw123456").getString("sdk_authorize_code");
        // The server exchanges the authorize code for the verified result, which is handed back to
        // the SDK whole, as a game server would do.
        JSONObject verified = new JSONObject(server.exchange(code));
        sdk.onLoginVerifyed(activity, verified.toString());
        return verified;
    }

    /** Answers the real-name screen that shows now. */
    protected void realName(String idCard) {
        // Waits for a showing dialog that holds the ID field, so a different dialog still on
        // screen is not filled in.
        await(() -> shownDialog() != null && shownDialog().isShowing()
                && shownDialog().findViewById(UIManager.getID(activity, "zw_real_name_id")) != null);
        Dialog dialog = shownDialog();
        type(dialog, "zw_real_name_name", "张三");
        type(dialog, "zw_real_name_id", idCard);
        click(dialog, "zw_real_name_btn");
    }
}
