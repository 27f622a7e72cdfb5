/*
 * Tests the video grid at section 1 and the board sections 5 and 6 through their list screens.
 * searchAndOpen walks one section through paging, the empty-keyword toast, a keyword search and a
 * tap on the first match, and returns the Intent that tap starts. The board tests then check which
 * screen and listUrl that Intent names. The remaining tests open each list screen directly and
 * check which link becomes the player's baseUrl.
 */
package com.velvevia.a01oguogutv;

import static com.velvevia.a01oguogutv.AppTestSupport.*;
import static com.velvevia.a01oguogutv.QooSectionsTest.playSecondButton;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvevia.a01oguogutv.activity.MainActivity;
import com.velvevia.a01oguogutv.activity.list.BayListActivity;
import com.velvevia.a01oguogutv.activity.list.LinkListActivity;
import com.velvevia.a01oguogutv.activity.list.MaruListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 8, 11 to 13: the Maru, Bay and Link sections through their list screens to the player. */
@RunWith(RobolectricTestRunner.class)
public class MaruBayLinkTest extends AppTestSupport {
    @Test
    public void videoGridOpensTheItemPagesIframe() {
        MainActivity main = startApp();
        adShown(main);
        Fragment maru = choose(main, 1);
        // Position 1 is the second cell, whose page is watch?id=2.
        tap(loaded(maru, R.id.gridview), 1);
        Intent intent = started(main);
        assertEquals(MaruListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SITE + "/watch?id=2", intent.getStringExtra("listUrl"));
        assertEquals("바다의 노래 2회", intent.getStringExtra("title"));
    }

    @Test
    public void maruListPlaysTheLinkPanelsValue() {
        // On watch?id=2 the Maru screen lists two link buttons, and the second plays
        // player?id=2&n=2.
        assertEquals(SITE + "/player?id=2&n=2", playSecondButton(MaruListActivity.class, SITE + "/watch?id=2", "링크1", "링크2"));
    }

    /** Checks the section's empty-keyword toast, pages and search, then taps the first match. */
    static Intent searchAndOpen(int section) {
        MainActivity main = startApp();
        adShown(main);
        Fragment fragment = choose(main, section);
        // A view made again for the same fragment keeps the site's address.
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        // commitNow runs each step at once, so the view is torn down and rebuilt before loaded
        // looks up the list.
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        AdapterView<?> list = loaded(fragment, R.id.listview);
        // The section starts on page 1 of 5; next loads page 2, whose first row is then checked.
        assertEquals("5", label(fragment, R.id.fr01_lastpage));
        click(fragment, R.id.fr01_nextbtn);
        loaded(list, list.getAdapter());
        assertEquals("도시의 밤", list.getAdapter().getItem(0));

        // The empty keyword is tried before any search result has replaced the list.
        search(fragment, "");
        assertEquals("검색어를 입력하세요.", ShadowToast.getTextOfLatestToast());
        search(fragment, "바다");
        loaded(list, list.getAdapter());
        // A search resets the current page to 1 and takes the last page from its results, 3 here.
        assertEquals("1", label(fragment, R.id.fr01_currentpage));
        assertEquals("3", label(fragment, R.id.fr01_lastpage));
        assertEquals("바다의 노래 1회", list.getAdapter().getItem(0));
        tap(list, 0);
        Intent intent = started(main);
        // The section hands its site root on as firstUrl.
        assertEquals(SITE, intent.getStringExtra("firstUrl"));
        return intent;
    }

    @Test
    public void boardSearchesByTypeAndOpensThePost() {
        Intent intent = searchAndOpen(5);
        assertEquals(BayListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SITE + "/bbs/view.php?wr_id=1", intent.getStringExtra("listUrl"));
    }

    @Test
    public void linkListSearchesWithTypeAndOpensTheDetail() {
        Intent intent = searchAndOpen(6);
        assertEquals(LinkListActivity.class.getName(), intent.getComponent().getClassName());
        // The Link section passes the path as found on the page, with firstUrl carrying the site
        // root alongside it.
        assertEquals("/tv/view/1", intent.getStringExtra("listUrl"));
    }

    @Test
    public void bayListShowsTheStoryAndPlaysTheVideoPagesLink() {
        // Opened directly with the extras that screen() sets, without going through a section.
        Activity bay = openScreen(BayListActivity.class, SITE + "/bbs/view.php?wr_id=5");
        AdapterView<?> buttons = loaded(bay, R.id.list_btn_view);
        // The leading space is part of the expected story text.
        assertEquals(" 섬에 사는 소녀가 육지의 펜팔에게 편지를 쓴다.", ((TextView) bay.findViewById(R.id.tv_movie_story)).getText().toString());
        assertEquals(2, buttons.getCount());
        tap(buttons, 1);
        // The second of the two buttons plays the video page link with n=2.
        assertEquals(SITE + "/player?id=5&n=2", started(bay).getStringExtra("baseUrl"));
    }

    @Test
    public void linkListShowsTheDetailAndPlaysTheLinkPagesIframe() {
        // A relative listUrl, in the form the Link section passes.
        Activity link = openScreen(LinkListActivity.class, "/tv/view/3");
        AdapterView<?> buttons = loaded(link, R.id.list_btn_view);
        assertEquals("산속 요리사", ((TextView) link.findViewById(R.id.tv_list_title)).getText().toString());
        assertEquals("산장 주인이 손님마다 다른 요리를 낸다.", ((TextView) link.findViewById(R.id.tv_movie_story)).getText().toString());
        assertEquals("링크 2", text(buttons, 1));
        tap(buttons, 1);
        assertEquals(SITE + "/player?id=3&n=2", started(link).getStringExtra("baseUrl"));
    }
}
