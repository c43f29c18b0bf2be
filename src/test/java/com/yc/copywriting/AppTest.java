/*
 * Base class for the app's Robolectric tests. Once per JVM it starts one local server and sets the
 * copywriting.origin property so every Retrofit request goes to that server; before each test it
 * clears the app's process-wide singletons. Retrofit posts its answers to the main looper, so
 * network flows are driven by until, which pumps the looper in short slices until a condition
 * holds. Other helpers sign in over raw OkHttp, grant VIP on the server and then refetch the
 * profile, and walk view trees to find texts, hints and clickable views.
 */
package com.yc.copywriting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.feature.CloudSync;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.util.CollectUtils;
import com.yunchuan.mylibrary.bean.v2.ProfileResponse;
import com.yunchuan.mylibrary.net.observer.BaseObserver;
import com.yunchuan.mylibrary.bean.v2.AuthResponse;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, which every test class shares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * This field is static and set only once, so every test class in the JVM sees the same server
     * and its accumulated users and records. Tests cannot assume the server starts empty.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            // The stubs.dir system property, which defaults to stubs, names the folder whose
            // server subfolder the server is built from.
            server = new StubServer(new File(System.getProperty("stubs.dir", "stubs"), "server"), 0);
            // This must be set before RetrofitServiceManager.getInstance first runs, because the
            // base URL is resolved once in its constructor.
            System.setProperty("copywriting.origin", server.origin());
        }
    }

    /** A fresh process for each test: the app's process-wide singletons start over. */
    @Before
    public void freshProcess() throws Exception {
        // Nulls LibraryStore's private static instance field by reflection, so the previous test's
        // store is not carried over.
        Field store = LibraryStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Field account = CollectUtils.class.getDeclaredField("ACCOUNT");
        account.setAccessible(true);
        // Registers the listener object held in CollectUtils.ACCOUNT on SPUtils' preferences and
        // then reloads the favourite lists for the current preferences.
        SPUtils.getSp().registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) account.get(null));
        CollectUtils.reload();
        CloudSync.cancel();
        // FileProvider keeps its roots across tests, but each test gets a new cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopGlide() {
        // Tears down the Glide singleton so the next test sets it up again with its own
        // application.
        Glide.tearDown();
    }

    /** The server grants the signed-in user VIP (as a paid order would) and the app reads the profile. */
    protected static void becomeVip() {
        // 86400000 ms is one day, so the VIP lasts thirty days from now.
        setVip(System.currentTimeMillis() + 86400000L * 30);
    }

    /** The server marks the signed-in user VIP until expireAt and the app reads the profile. */
    protected static void setVip(long expireAt) {
        // Looks for the server user whose id equals the locally stored user's id. If none matches,
        // user stays null and addProperty throws, so the caller must sign in first.
        JsonObject user = null;
        for (JsonObject candidate : server.users.values())
            if (candidate.get("id").getAsString().equals(SPUtils.getUser().id)) user = candidate;
        user.addProperty("is_vip", true);
        user.addProperty("vip_expire_at", expireAt);
        // Only the server copy was changed, so the profile is fetched again and stored with
        // SPUtils.setUser before the wait.
        HttpEngineV2.getProfile(new BaseObserver<ProfileResponse>() {
            @Override
            public void onSuccess(ProfileResponse profile) {
                SPUtils.setUser(profile);
            }

            @Override
            public void onFail(String msg) {
            }
        });
        until(SPUtils::isVip);
    }

    /** Runs the main looper until the condition holds, while answers arrive from the server. */
    protected static void until(BooleanSupplier condition) {
        // Gives up after 15 seconds and reports the latest toast, because request failures surface
        // as toasts through BaseObserver.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + toast());
            // Each pass runs 20 ms of looper time and then sleeps 20 ms of real time, which gives
            // OkHttp's threads time to post their answers.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what is due on the main looper, a frame included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs in through the server's SMS login, as LoginActivity does. */
    protected static void signIn(String mobile) throws Exception {
        // A plain OkHttp client is used, so the app's interceptor adds no stored token. The first
        // call asks for a code, which the test then reads from the server's smsCodes, and the
        // second call submits it.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.MediaType json = okhttp3.MediaType.parse("application/json");
        client.newCall(new okhttp3.Request.Builder().url(server.origin() + "/api/auth/sms")
                .post(okhttp3.RequestBody.create(json, "{\"mobile\":\"" + mobile + "\"}")).build()).execute().close();
        try (okhttp3.Response r = client.newCall(new okhttp3.Request.Builder().url(server.origin() + "/api/auth/mobile")
                .post(okhttp3.RequestBody.create(json, "{\"mobile\":\"" + mobile + "\",\"code\":\"" + server.smsCodes.get(mobile) + "\"}")).build()).execute()) {
            // The login body is parsed straight into AuthResponse and stored through
            // SPUtils.login. The idle that follows runs whatever that posted to the main looper.
            SPUtils.login(new Gson().fromJson(r.body().string(), AuthResponse.class));
        }
        idle();
    }

    /** Visible texts under a view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so nothing below it is collected.
        // Empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The visible view under root showing exactly this text. */
    protected static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly. The search is depth-first and returns the first hit,
        // checking a parent's own text before its children.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The input under root with this hint. */
    protected static android.widget.EditText input(View root, String hint) {
        // Unlike find, this does not check visibility. A missing hint becomes the string "null"
        // through String.valueOf.
        if (root instanceof android.widget.EditText && hint.equals(String.valueOf(((TextView) root).getHint()))) return (android.widget.EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            android.widget.EditText found = input(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // When the text is not found, the failure lists the visible texts to show what the screen
        // offered. After a click, idle runs what the click posted.
        if (view == null) fail("no view shows " + text + " in " + texts(activity.getWindow().getDecorView()));
        view.performClick();
        idle();
    }

    /** Taps a button of the latest dialog. */
    protected static void clickDialog(String text) {
        // Uses the dialog that Robolectric recorded last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) fail("dialog has no " + text + " in " + texts(dialog.getWindow().getDecorView()));
        view.performClick();
        idle();
    }
}
