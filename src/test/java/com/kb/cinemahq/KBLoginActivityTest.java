/*
 * Robolectric tests that drive the login activity end to end against a PanelStub on a local port,
 * started once for the whole class. Each test opens the package's launch activity and finds views
 * by walking the content tree by type. It fills the first spinner and the two edit texts, clicks
 * the first button, and polls the main looper until the expected state appears. Assertions then
 * read two preference files: host, the default file the host app reads, and store, the kb_cinemahq
 * file where the login keeps its session.
 */
package com.kb.cinemahq;

import static java.util.Map.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class KBLoginActivityTest {
    /**
     * Shared by every test, so sessions made in one test stay in the stub's memory for the rest of
     * the class.
     */
    private static PanelStub panel;

    @BeforeClass
    public static void startPanel() throws Exception {
        panel = PanelStub.start();
    }

    @AfterClass
    public static void stopPanel() {
        panel.stop();
    }

    @Test
    public void listsThePanelsServicesAndEnablesSignIn() throws Exception {
        Activity activity = launch();
        Spinner spinner = views(activity, Spinner.class).get(0);
        assertEquals(2, spinner.getCount());
        assertEquals("GTVX Main", spinner.getItemAtPosition(0));
        assertEquals("Extra clients", spinner.getItemAtPosition(1));
        // Nothing has been tried yet, so the status line, the last TextView, is still empty.
        assertEquals("", status(activity));
    }

    @Test
    public void signInProvisionsTheHostAppAndOpensIt() throws Exception {
        Activity activity = signIn(0, "alice", "wonderland");
        // Expects exactly these host keys, so any extra key written at login fails the test;
        // 4294967296L exercises the Long branch of the patcher and 1.25f its float branch.
        assertEquals(Map.ofEntries(entry("theme", "dark"), entry("autoplay", true), entry("buffer_seconds", 30),
                entry("cache_bytes", 4294967296L), entry("subtitle_scale", 1.25f),
                entry("playlist_server", "http://iptv.example:8080"), entry("playlist_username", "alice"),
                entry("playlist_password", "wonderland"),
                entry("managed_providers", "[{\"id\":\"xtream\",\"name\":\"Xtream Codes\"}]"),
                entry("nav_movies", true), entry("nav_live", false)), host().getAll());
        SharedPreferences store = store();
        assertTrue(store.getBoolean("configured", false));
        assertFalse(store.getString("token", "").isEmpty());
        // The session must end more than a day from now; the stub grants seven days from each
        // login or refresh.
        assertTrue(store.getLong("expires_at", 0L) > System.currentTimeMillis() / 1000L + 86400L);
        assertEquals("main", store.getString("service_id", null));
        assertFalse(store.getBoolean("extra_client", true));
        assertTrue(store.getBoolean("auto_sync_pending", false));
        assertEquals("com.app.mlounge.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void extraClientsGetNoPlaylistAndNoPendingSync() throws Exception {
        // Seeds a stale providers list; the expected map below lacks it, showing that signing in
        // to a service without providers removes the key.
        host().edit().putString("managed_providers", "[]").apply();
        signIn(1, "bob", "builder");
        // No playlist_ keys are expected because the stub omits the playlist object for the
        // extra-clients service.
        assertEquals(Map.of("theme", "light", "nav_movies", true, "nav_live", true), host().getAll());
        assertTrue(store().getBoolean("extra_client", false));
        assertFalse(store().getBoolean("auto_sync_pending", true));
    }

    @Test
    public void signInRefusalsStayOnTheLoginScreen() throws Exception {
        Activity activity = launch();
        enter(activity, 0, "alice", "");
        // This message is checked without waiting, so the empty-password refusal is shown before
        // any panel request.
        assertEquals("Enter your username and password.", status(activity));
        enter(activity, 0, "alice", "wrong");
        // Waits for the status to leave "Signing in…", the text shown while the panel call is
        // pending.
        until(() -> !status(activity).equals("Signing in…"));
        assertEquals("Invalid username or password.", status(activity));
        assertFalse(activity.isFinishing());
        // A refused sign-in must write nothing to either preference file.
        assertTrue(store().getAll().isEmpty());
        assertTrue(host().getAll().isEmpty());
    }

    @Test
    public void storedSessionIsResumed() throws Exception {
        signIn(0, "alice", "wonderland");
        // Clearing the host file shows that a resumed session rewrites it from the panel's answer.
        host().edit().clear().apply();
        // A token sixty seconds from expiry still counts as valid, so the app should resume it;
        // the later check that expires_at grew past this value shows that the session was
        // refreshed.
        long soon = System.currentTimeMillis() / 1000L + 60L;
        store().edit().putLong("expires_at", soon).apply();
        // Uses open rather than launch because a resumed session finishes the activity without
        // waiting for an enabled sign-in button.
        Activity activity = open();
        until(activity::isFinishing);
        assertTrue(store().getLong("expires_at", 0L) > soon);
        assertEquals("alice", host().getString("playlist_username", null));
        assertEquals("com.app.mlounge.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredOrRejectedSessionShowsTheLoginScreen() throws Exception {
        signIn(0, "alice", "wonderland");
        // An expiry one second in the past must show the login screen instead of resuming.
        store().edit().putLong("expires_at", System.currentTimeMillis() / 1000L - 1L).apply();
        Activity expired = launch();
        assertFalse(expired.isFinishing());
        // A token the stub never issued makes the panel answer 401 even though the expiry is still
        // in the future.
        store().edit().putString("token", "unknown").putLong("expires_at", System.currentTimeMillis() / 1000L + 60L).apply();
        Activity rejected = launch();
        assertFalse(rejected.isFinishing());
        // After the rejected session both stored entries are gone, so the store ends up empty.
        assertTrue(store().getAll().isEmpty());
    }

    static Activity launch() throws Exception {
        Activity activity = open();
        // Ready only once the first button exists and is enabled; open alone returns right after
        // setup.
        until(() -> !views(activity, Button.class).isEmpty() && views(activity, Button.class).get(0).isEnabled());
        return activity;
    }

    private static Activity open() throws Exception {
        // Takes the activity class from the manifest's launch intent rather than naming it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.kb.cinemahq");
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private static Activity signIn(int service, String user, String password) throws Exception {
        Activity activity = launch();
        enter(activity, service, user, password);
        until(activity::isFinishing);
        return activity;
    }

    private static void enter(Activity activity, int service, String user, String password) {
        views(activity, Spinner.class).get(0).setSelection(service);
        views(activity, EditText.class).get(0).setText(user);
        views(activity, EditText.class).get(1).setText(password);
        views(activity, Button.class).get(0).performClick();
    }

    static String status(Activity activity) {
        List<TextView> texts = views(activity, TextView.class);
        // The status is the last TextView in tree order; EditText and Button also extend TextView,
        // so this relies on the status view coming last in the layout.
        return texts.get(texts.size() - 1).getText().toString();
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // android.R.id.content is the parent of the activity's own layout, so the search covers
        // only its views.
        collect(activity.findViewById(android.R.id.content), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
        // round so results posted from background work get handled.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false once the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    private static SharedPreferences host() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("kb_cinemahq", Context.MODE_PRIVATE);
    }
}
