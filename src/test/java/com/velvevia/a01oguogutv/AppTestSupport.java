/*
 * Test helpers shared by the Robolectric classes. A class-wide hook starts the site server,
 * startApp launches MainActivity and choose selects a spinner section. loaded, tap and started
 * drive a list and wait for the activity it opens. The app's fetches finish off the main thread,
 * so waitFor idles the main looper in 10 ms steps until a condition holds or 20 s pass. Tests that
 * call adShown first skip the first-tap interstitial, so one tap opens its screen.
 */
package com.velvevia.a01oguogutv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvevia.a01oguogutv.activity.MainActivity;

import site.SiteServer;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Joins the app as its host does: the stand-in site on the settings' port, MainActivity from the
 * launcher, sections chosen in its spinner, taps past the 1500 ms double-tap guard.
 */
public class AppTestSupport {
    /**
     * Expected URLs throughout the tests are built from this address, so it must name the host and
     * port the site server listens on.
     */
    public static final String SITE = "http://127.0.0.1:8642";

    @BeforeClass
    public static void startSite() throws Exception {
        try {
            // @BeforeClass runs once per test class, but the server outlives its class, so a later
            // class's bind fails and is ignored.
            SiteServer.start(SiteServer.DEFAULT_PORT);
        } catch (BindException alreadyServing) {
            // An earlier test class of this run started it.
        }
    }

    /** Runs the main looper until done holds, while the app's background fetches finish. */
    public static void waitFor(BooleanSupplier done) {
        // The 20 s deadline turns a hung fetch into a test failure instead of a stuck run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs the results that the background work posts to the main thread, which is
            // what lets done become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static MainActivity startApp() {
        // setup takes the activity through create, start, resume and visible; the extra idle lets
        // the spinner report its first item, so section 0 is showing on return.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A list screen built from an Intent with the extras its callers send. */
    public static ActivityController<? extends Activity> screen(Class<? extends Activity> screen, String listUrl, String firstUrl) {
        // firstUrl carries the site root, which relative list URLs such as "/tv/view/3" need; the
        // title, empty imgUrl and adsCnt "0" are the same for every screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("listUrl", listUrl)
                .putExtra("firstUrl", firstUrl).putExtra("title", "t").putExtra("imgUrl", "").putExtra("adsCnt", "0");
        return Robolectric.buildActivity(screen, intent);
    }

    /** Opens a list screen on the stand-in site. */
    public static Activity openScreen(Class<? extends Activity> screen, String listUrl) {
        return screen(screen, listUrl, SITE).setup().get();
    }

    /** Stores "adsCnt" as the first tap leaves it, so that taps open their screens. */
    public static void adShown(Activity activity) {
        // "2" is what the first tap leaves stored, so the next tap opens its screen instead of
        // asking for the interstitial.
        activity.getSharedPreferences("pref", Activity.MODE_PRIVATE).edit().putString("adsCnt", "2").commit();
    }

    /** The text of a TextView of the fragment, such as its page labels. */
    public static String label(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** Clicks a view of the fragment, such as its paging buttons. */
    public static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
    }

    /** Chooses a section in MainActivity's spinner and returns its fragment. */
    public static Fragment choose(MainActivity main, int section) {
        ((Spinner) main.findViewById(R.id.main_spinner)).setSelection(section);
        // The idle lets onItemSelected run showSection and lets its queued fragment transaction
        // commit before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Types a keyword into the section's search box, as focused by a tap, and taps search. */
    public static void search(Fragment section, String keyword) {
        EditText edit = section.requireView().findViewById(R.id.fr20_edit);
        edit.setText(keyword);
        // Robolectric does not move focus on setText, so the focus a user's tap would give the box
        // is set directly.
        shadowOf(section.requireActivity()).setCurrentFocus(edit);
        section.requireView().findViewById(R.id.fr20_searchbtn).performClick();
    }

    /** Waits until the list view shows an adapter other than the one given, and returns the list. */
    public static AdapterView<?> loaded(AdapterView<?> list, Adapter before) {
        // Checking identity works because each load installs a new adapter object; passing null
        // waits for the first one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
        return list;
    }

    public static AdapterView<?> loaded(Fragment fragment, int id) {
        return loaded((AdapterView<?>) fragment.requireView().findViewById(id), null);
    }

    public static AdapterView<?> loaded(Activity activity, int id) {
        return loaded((AdapterView<?>) activity.findViewById(id), null);
    }

    /** Taps a row 2 s after the last tap, past the double-tap guard. */
    public static void tap(AdapterView<?> list, int position) {
        // idleFor also runs any delayed main-thread work that falls due within those 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A fresh row view is built for the click, and the position is also passed as the id,
        // matching RowAdapter.getItemId.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Waits for the next activity that the given one starts. */
    public static Intent started(Activity activity) {
        // peek leaves the intent queued; getNextStartedActivity then removes it, so successive
        // calls return successive starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    public static String text(AdapterView<?> list, int position) {
        Object item = list.getAdapter().getItem(position);
        // Button and channel adapters hold plain String items; grid and list adapters hold item
        // objects, which give null here.
        return item instanceof String ? (String) item : null;
    }
}
