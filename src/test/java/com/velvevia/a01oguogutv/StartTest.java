/*
 * Robolectric test that starts the app through AppTestSupport and checks three things in order:
 * launching stores adsCnt as "1" in the private "pref" preferences, the main container first holds
 * a FragmentQoo whose grid loads three entries, and choosing section 6 swaps in a FragmentLinkMid
 * whose "type" argument and first list row match what the local site serves.
 */
package com.velvevia.a01oguogutv;

import static com.velvevia.a01oguogutv.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.velvevia.a01oguogutv.activity.MainActivity;
import com.velvevia.a01oguogutv.fragment.FragmentLinkMid;
import com.velvevia.a01oguogutv.fragment.FragmentQoo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
    @Test
    public void startShowsTheFirstSectionAndAChosenOneWithItsSettings() {
        MainActivity main = startApp();
        assertEquals("1", main.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("adsCnt", null));
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(first instanceof FragmentQoo);
        // Three entries is one full page of the site, which serves three shows per page, so this
        // count changes if that page size or the show data changes.
        assertEquals(3, loaded(first, R.id.gridview).getCount());

        Fragment link = choose(main, 6);
        assertTrue(link instanceof FragmentLinkMid);
        // The expected value is still percent-encoded, so a change to how the section builds or
        // decodes this argument breaks the assertion.
        assertEquals("%5CV/p_offset/", link.requireArguments().getString("type"));
        AdapterView<?> list = loaded(link, R.id.listview);
        assertEquals("바다의 노래 1회", text(list, 0));
    }
}
