/*
 * Robolectric tests of the live channel section and the first-tap interstitial. install registers
 * a launcher activity so the package manager reports a player package as installed. The first test
 * shows that the first tap only moves adsCnt to "2" and that the second sends the stream to the
 * pro package with an HLS type. Others check the store dialog when no player is found, the number
 * of interstitial requests logged, and that closing the interstitial opens the tapped item.
 */
package com.velvevia.a01oguogutv;

import static com.velvevia.a01oguogutv.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyInterstitialAdListener;
import com.velvevia.a01oguogutv.activity.MainActivity;
import com.velvevia.a01oguogutv.activity.list.MaruListActivity;
import com.velvevia.a01oguogutv.activity.list.QooListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 9 and 15: live channels to MX Player, and the first-tap interstitial. */
@RunWith(RobolectricTestRunner.class)
public class LiveAndAdsTest extends AppTestSupport {
    static void install(String packageName) throws Exception {
        // The activity name only has to be unique; the MAIN/LAUNCHER filter is what lets a query
        // for the package's launcher find it.
        ComponentName player = new ComponentName(packageName, packageName + ".Player");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, launcher);
    }

    @Test
    public void liveChannelPlaysInMxPlayerProAfterTheFirstTap() throws Exception {
        install("com.mxtech.videoplayer.ad");
        install("com.mxtech.videoplayer.pro");
        MainActivity main = startApp();
        // Section 7 is the last entry of SECTIONS, the live fragment.
        AdapterView<?> channels = loaded(choose(main, 7), R.id.listview);
        assertEquals("채널 1", text(channels, 0));

        tap(channels, 1);
        // The first tap is spent on the interstitial: the count goes from "1" to "2" and nothing
        // starts.
        assertEquals("2", main.getSharedPreferences("pref", 0).getString("adsCnt", null));
        assertNull(shadowOf(main).peekNextStartedActivity());

        tap(channels, 1);
        Intent play = started(main);
        // With both packages installed, the pro package is chosen.
        assertEquals("com.mxtech.videoplayer.pro", play.getPackage());
        assertEquals(Uri.parse("http://127.0.0.1:8642/live/2.m3u8"), play.getData());
        assertEquals("application/x-mpegURL", play.getType());
    }

    @Test
    public void withoutMxPlayerTheDialogOffersItsStorePage() {
        MainActivity main = startApp();
        adShown(main);
        // adShown skips the interstitial, so this single tap reaches the player lookup, finds no
        // package installed and shows a dialog.
        tap(loaded(choose(main, 7), R.id.listview), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button starts a market: URI for the player's store page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"), started(main).getData());
    }

    @Test
    public void firstTapAsksForTheInterstitialTenTimesThenTheNextOpens() {
        MainActivity main = startApp();
        AdapterView<?> grid = loaded(choose(main, 0), R.id.gridview);
        tap(grid, 0);
        SharedPreferences pref = main.getSharedPreferences("pref", 0);
        assertEquals("2", pref.getString("adsCnt", null));
        shadowOf(Looper.getMainLooper()).idle();
        // One tap logs ten lines under the "ffff" tag, the test's count of interstitial requests.
        assertEquals(10, ShadowLog.getLogsForTag("ffff").size());
        assertNull(shadowOf(main).peekNextStartedActivity());

        tap(grid, 0);
        assertEquals(QooListActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void theClosedInterstitialOpensTheTappedItem() {
        MainActivity main = startApp();
        Fragment maru = choose(main, 1);
        tap(loaded(maru, R.id.gridview), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).peekNextStartedActivity());

        ((CaulyInterstitialAdListener) maru).onClosedInterstitialAd(null);
        Intent intent = started(main);
        assertEquals(MaruListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SITE + "/watch?id=2", intent.getStringExtra("listUrl"));
    }
}
