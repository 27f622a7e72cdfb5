/*
 * Tests the grid section 0, the board sections 3 and 4, and the search section 2, each down to
 * QooListActivity, plus the button screens that start VideoPlayerActivity. openSecondItem taps a
 * section's second item after adShown and checks what those sections share: 40 pages, and an
 * Intent for watch?id=2 with its title. Its callers then compare only the poster URL.
 * playSecondButton, also used by MaruBayLinkTest, compares the button labels and returns the
 * baseUrl that the second button sends to the player.
 */
package com.velvevia.a01oguogutv;

import static com.velvevia.a01oguogutv.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.velvevia.a01oguogutv.activity.MainActivity;
import com.velvevia.a01oguogutv.activity.VideoPlayerActivity;
import com.velvevia.a01oguogutv.activity.list.O9o9MobiListActivity;
import com.velvevia.a01oguogutv.activity.list.QooListActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5, 10: the Qoo, O9o9, O9o9Mubi and search sections through QooListActivity to the player. */
@RunWith(RobolectricTestRunner.class)
public class QooSectionsTest extends AppTestSupport {
    /** Taps the second item of the section and returns the QooListActivity Intent it starts. */
    static Intent openSecondItem(int section, int listId) {
        MainActivity main = startApp();
        adShown(main);
        Fragment fragment = choose(main, section);
        tap(loaded(fragment, listId), 1);
        // Every section used with this helper reads 40 as its last page from the site.
        assertEquals("40", label(fragment, R.id.fr01_lastpage));
        Intent intent = started(main);
        assertEquals(QooListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SITE + "/watch?id=2", intent.getStringExtra("listUrl"));
        assertEquals("바다의 노래 2회", intent.getStringExtra("title"));
        return intent;
    }

    @Test
    public void dramaGridOpensTheItemsList() {
        // Section 0 passes the scheme-relative poster URL unchanged, while sections 3 and 4 pass
        // it with https added.
        assertEquals("//127.0.0.1:8642/img/2.png", openSecondItem(0, R.id.gridview).getStringExtra("imgUrl"));
    }

    @Test
    public void boardListOpensTheItemsListWithAnHttpsPoster() {
        assertEquals("https://127.0.0.1:8642/img/2.png", openSecondItem(3, R.id.listview).getStringExtra("imgUrl"));
    }

    @Test
    public void galleryListOpensTheItemsList() {
        assertEquals("https://127.0.0.1:8642/img/2.png", openSecondItem(4, R.id.listview).getStringExtra("imgUrl"));
    }

    @Test
    public void searchListsTheChosenBoardsMatchesPagedAndOpensOne() {
        MainActivity main = startApp();
        adShown(main);
        Fragment search = choose(main, 2);
        AdapterView<?> list = search.requireView().findViewById(R.id.listview);

        // An empty keyword only shows a toast and starts no load, so the list still has no
        // adapter.
        search(search, "");
        assertEquals("검색어를 입력하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, list.getAdapter());

        search(search, "바다");
        loaded(list, null);
        // The first search finds 3 pages; next then loads page 2.
        assertEquals("3", label(search, R.id.fr01_lastpage));
        click(search, R.id.fr01_nextbtn);
        loaded(list, list.getAdapter());
        assertEquals("2", label(search, R.id.fr01_currentpage));

        // A new search starts at its own first page with its own last page.
        search(search, "노래");
        loaded(list, list.getAdapter());
        assertEquals("1", label(search, R.id.fr01_currentpage));
        assertEquals("1", label(search, R.id.fr01_lastpage));
        assertEquals(3, list.getCount());

        // The movie board is read with the gallery selectors and its "맨끝" link.
        ((Spinner) search.requireView().findViewById(R.id.spinner2)).setSelection(3);
        // The board spinner is changed before this search, so the keyword goes to board 3.
        search(search, "바다");
        loaded(list, list.getAdapter());
        assertEquals("3", label(search, R.id.fr01_lastpage));
        // Board 3's first match opens watch?id=1.
        tap(list, 0);
        Intent intent = started(main);
        assertEquals(QooListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SITE + "/watch?id=1", intent.getStringExtra("listUrl"));
    }

    /** Opens a link-buttons screen as its callers do, taps the second button and returns the player's URL. */
    static String playSecondButton(Class<? extends Activity> screen, String listUrl, String... buttons) {
        Activity activity = openScreen(screen, listUrl);
        AdapterView<?> list = loaded(activity, R.id.list_btn_view);
        // Labels are read back by position, so the check covers their order as well as their text.
        String[] labels = new String[list.getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = text(list, i);
        assertEquals(Arrays.asList(buttons), Arrays.asList(labels));
        tap(list, 1);
        Intent player = started(activity);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        return player.getStringExtra("baseUrl");
    }

    @Test
    public void qooListPlaysTheButtonPagesScriptUrlAndSkipsDownloads() {
        // Downloads on the page are left out, so two links remain and the second plays n=2.
        assertEquals(SITE + "/player?id=1&n=2", playSecondButton(QooListActivity.class, SITE + "/watch?id=1", "링크 1", "링크 2"));
    }

    @Test
    public void o9o9MobiListPlaysTheButtonPagesScriptUrl() {
        assertEquals(SITE + "/player?id=4&n=2", playSecondButton(O9o9MobiListActivity.class, SITE + "/watch?id=4", "링크 1", "링크 2"));
    }
}
