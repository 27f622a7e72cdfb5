/*
 * Tests the rules the section and list screens share: the tap guard, paging bounds, the order of
 * button sources, empty results on failed pages, and loads cut off by a pause. holdFetches queues
 * a task on AsyncTask.SERIAL_EXECUTOR that blocks on a latch, so every fetch queued behind it
 * waits. pauseDuringTheLoad pauses while the loading dialog shows, releases the latch and resumes,
 * and the test then checks that the list still fills. releaseFetches counts the latch down after
 * every test, so a failing test cannot leave the executor blocked.
 */
package com.velvevia.a01oguogutv;

import static com.velvevia.a01oguogutv.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;
import com.velvevia.a01oguogutv.activity.MainActivity;
import com.velvevia.a01oguogutv.activity.list.BayListActivity;
import com.velvevia.a01oguogutv.activity.list.LinkListActivity;
import com.velvevia.a01oguogutv.activity.list.MaruListActivity;
import com.velvevia.a01oguogutv.activity.list.O9o9MobiListActivity;
import com.velvevia.a01oguogutv.activity.list.QooListActivity;
import com.velvevia.a01oguogutv.fragment.FragmentLive;
import com.velvevia.a01oguogutv.fragment.FragmentO9o9;

import site.SiteServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {
    /**
     * Nothing in these tests listens on port 9, so fetches there fail.
     */
    static final String UNREACHABLE = "http://127.0.0.1:9/";

    @Test
    public void tapsWithin1500msOfTheLastTapAreIgnored() {
        MainActivity main = startApp();
        adShown(main);
        AdapterView<?> grid = loaded(choose(main, 0), R.id.gridview);
        // tap moves the clock 2 s first; the 1500 ms and 1501 ms steps below are measured from
        // this tap.
        tap(grid, 0);
        started(main);
        // Exactly 1500 ms after the tap is still inside the guard, so this click opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        grid.performItemClick(null, 0, 0);
        // After a further 1501 ms the guard has passed, so the click at position 1 opens
        // watch?id=2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1501));
        grid.performItemClick(null, 1, 1);
        assertEquals(SITE + "/watch?id=2", started(main).getStringExtra("listUrl"));
        // The ignored click started nothing, so no second intent is queued.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Clicks a paging button and waits for the page it loads, if any. */
    static void page(Fragment fragment, int button) {
        AdapterView<?> list = fragment.requireView().findViewById(R.id.listview);
        click(fragment, button);
        // The dialog shows only when a click starts a load; at a bound nothing loads, and waiting
        // for a new adapter would time out.
        if (ShadowDialog.getLatestDialog().isShowing()) loaded(list, list.getAdapter());
    }

    @Test
    public void pagingStopsAtPageOneAndAtTheLastPageLabel() {
        MainActivity main = startApp();
        Fragment board = choose(main, 5);
        loaded(board, R.id.listview);
        // Previous on page 1 stays on page 1.
        page(board, R.id.fr01_prebtn);
        assertEquals("1", label(board, R.id.fr01_currentpage));
        // Five next clicks from page 1 stop at the last page, 5; the final click starts no load,
        // so no dialog is showing.
        for (int i = 0; i < 5; i++) page(board, R.id.fr01_nextbtn);
        assertEquals("5", label(board, R.id.fr01_currentpage));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A search with fewer than seven pagination links is a single page.
        AdapterView<?> list = board.requireView().findViewById(R.id.listview);
        search(board, "노래");
        loaded(list, list.getAdapter());
        // The search result has fewer than seven pagination links, so its last page is 1 and next
        // stays on page 1.
        assertEquals("1", label(board, R.id.fr01_lastpage));
        page(board, R.id.fr01_nextbtn);
        assertEquals("1", label(board, R.id.fr01_currentpage));
    }

    static AdapterView<?> buttons(Class<? extends Activity> screen, String listUrl) {
        return loaded(openScreen(screen, listUrl), R.id.list_btn_view);
    }

    @Test
    public void buttonSourcesAreTriedInOrder() {
        // A player iframe comes before the .div-center links, and its button plays the page's own script.
        AdapterView<?> qoo = buttons(QooListActivity.class, SITE + "/watch?id=2");
        // watch?id=2 has a player iframe, so only its one button is listed, ahead of any
        // .div-center links.
        assertEquals(1, qoo.getCount());
        assertEquals("링크 1", text(qoo, 0));
        tap(qoo, 0);
        assertEquals(SITE + "/player?id=2&n=1", started((Activity) qoo.getContext()).getStringExtra("baseUrl"));

        // watch?id=3 offers only an iframe, and its button sends watch?id=3 itself.
        AdapterView<?> iframe = buttons(MaruListActivity.class, SITE + "/watch?id=3");
        assertEquals(1, iframe.getCount());
        tap(iframe, 0);
        assertEquals(SITE + "/watch?id=3", started((Activity) iframe.getContext()).getStringExtra("baseUrl"));

        // watch?id=4 falls back to its .div-center links: two buttons, the second going to
        // go?id=4&n=2.
        AdapterView<?> center = buttons(MaruListActivity.class, SITE + "/watch?id=4");
        assertEquals(2, center.getCount());
        tap(center, 1);
        assertEquals(SITE + "/go?id=4&n=2", started((Activity) center.getContext()).getStringExtra("baseUrl"));
    }

    static Fragment host(Class<? extends Fragment> section, String baseUrl) {
        MainActivity main = startApp();
        Bundle args = new Bundle();
        args.putString("baseUrl", baseUrl);
        // Adding the fragment directly, not through the spinner, lets a section get any baseUrl;
        // no "type" argument is set, and commitNow adds it at once.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, section, args).commitNow();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void unreachablePagesAndBadChannelsGiveEmptyLists() {
        // A board whose page cannot be fetched shows no rows and a last page of 1.
        Fragment board = host(FragmentO9o9.class, UNREACHABLE);
        assertEquals(0, loaded(board, R.id.listview).getCount());
        assertEquals("1", label(board, R.id.fr01_lastpage));

        assertEquals(0, buttons(QooListActivity.class, UNREACHABLE).getCount());
        // Both list screens show the same toast when their page cannot be fetched.
        assertEquals("방송 준비 중입니다. 1시간 내에 완료됩니다.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(0, buttons(MaruListActivity.class, UNREACHABLE).getCount());
        assertEquals("방송 준비 중입니다. 1시간 내에 완료됩니다.", ShadowToast.getTextOfLatestToast());

        // A live section given a baseUrl that is not JSON also ends with an empty list.
        assertEquals(0, loaded(host(FragmentLive.class, "not json"), R.id.listview).getCount());
    }

    /**
     * Starts at zero, so releaseFetches has no effect in tests that never hold fetches.
     */
    CountDownLatch hold = new CountDownLatch(0);

    /** Holds the app's background fetches, which run one at a time, until the latch is released. */
    void holdFetches() {
        // The field keeps the newest latch for the @After to release; the local keeps the queued
        // task tied to this latch.
        CountDownLatch latch = hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void releaseFetches() {
        hold.countDown();
    }

    /** Pauses during the load that the screen has started, then resumes once fetches may run. */
    void pauseDuringTheLoad(ActivityController<?> controller) {
        // The loading dialog shows that a fetch is waiting behind the held task.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause();
        // Pausing dismisses the dialog; the test then lets fetches run and resumes, and the
        // resumed screen must load again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        hold.countDown();
        controller.resume();
    }

    @Test
    public void aLoadCutOffByAPauseIsDismissedAndStartedAgainOnResume() {
        // Covers sections 0 to 6; section 2 needs a search before it starts any load.
        for (int section = 0; section < 7; section++) {
            holdFetches();
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = choose(app.get(), section);
            if (section == 2) search(fragment, "바다");
            pauseDuringTheLoad(app);
            // Sections 0 and 1 use a grid and the rest a list; each page on the site gives three
            // rows.
            assertEquals(3, loaded(fragment, section < 2 ? R.id.gridview : R.id.listview).getCount());
        }
        Class<?>[] screens = {QooListActivity.class, O9o9MobiListActivity.class, MaruListActivity.class, BayListActivity.class, LinkListActivity.class};
        String[] listUrls = {SITE + "/watch?id=1", SITE + "/watch?id=4", SITE + "/watch?id=2", SITE + "/bbs/view.php?wr_id=5", "/tv/view/3"};
        for (int i = 0; i < screens.length; i++) {
            holdFetches();
            // Each list screen is paused the same way and must end with two buttons.
            ActivityController<? extends Activity> screen = screen(screens[i].asSubclass(Activity.class), listUrls[i], SITE).setup();
            pauseDuringTheLoad(screen);
            assertEquals(2, loaded(screen.get(), R.id.list_btn_view).getCount());
        }
    }

    @Test
    public void aTapWhileTheNextPageLoadsOpensTheItemShown() {
        // Indexed by section; index 2 stays null because section 2 is not in the loop below.
        String[] secondItems = {SITE + "/watch?id=2", SITE + "/watch?id=2", null, SITE + "/watch?id=2", SITE + "/watch?id=2",
                SITE + "/bbs/view.php?wr_id=2", "/tv/view/2"};
        for (int section : new int[] {0, 1, 3, 4, 5, 6}) {
            MainActivity main = startApp();
            adShown(main);
            Fragment fragment = choose(main, section);
            AdapterView<?> list = loaded(fragment, section < 2 ? R.id.gridview : R.id.listview);
            // Moving past the tap guard first makes the item click below count.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Adapter shown = list.getAdapter();
            click(fragment, R.id.fr01_nextbtn);
            // Clicking row 1 while the next page loads must open the row still shown, the first
            // page's second item.
            list.performItemClick(null, 1, 1);
            assertEquals(secondItems[section], started(main).getStringExtra("listUrl"));
            // Waiting for the next page keeps its fetch from running into the next round of the
            // loop.
            loaded(list, shown);
        }
    }

    @Test
    public void aButtonWhosePageFailsShowsAToastAndStartsNoPlayer() throws Exception {
        // Port 0 picks a free port, giving a second server apart from the shared one.
        HttpServer closing = SiteServer.start(0);
        String site = "http://127.0.0.1:" + closing.getAddress().getPort();
        Activity qoo = screen(QooListActivity.class, site + "/watch?id=1", site).setup().get();
        Activity link = screen(LinkListActivity.class, "/tv/view/1", site).setup().get();
        AdapterView<?> qooButtons = loaded(qoo, R.id.list_btn_view);
        AdapterView<?> linkButtons = loaded(link, R.id.list_btn_view);
        // Stopping the server after the buttons have loaded makes each button's own page fetch
        // fail.
        closing.stop(0);
        for (AdapterView<?> buttons : Arrays.asList(qooButtons, linkButtons)) {
            ShadowToast.reset();
            tap(buttons, 0);
            // The toast comes after a background fetch fails, so the test waits for it.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("플레이어를 찾지 못했습니다.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf((Activity) buttons.getContext()).getNextStartedActivity());
        }
    }

    @Test
    public void imageUrlsWithoutHttpsGetTheHttpsPrefix() {
        // AddHttps prefixes a scheme-relative URL with "https:" and leaves a URL that already has
        // https unchanged.
        assertEquals("https://img.test/a.png", FragmentO9o9.AddHttps("//img.test/a.png"));
        assertEquals("https://img.test/a.png", FragmentO9o9.AddHttps("https://img.test/a.png"));
    }
}
