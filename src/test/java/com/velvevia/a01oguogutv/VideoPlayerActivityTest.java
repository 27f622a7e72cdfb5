/*
 * Robolectric test that starts VideoPlayerActivity with a "baseUrl" extra and checks that the
 * WebView shown as the activity's content was last asked to load exactly that URL, query string
 * included.
 */
package com.velvevia.a01oguogutv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velvevia.a01oguogutv.activity.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Test
    public void loadsTheGivenPageInAWebView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("baseUrl", "http://127.0.0.1:8642/player?id=1&n=2");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Precondition: the WebView must be the first child of the content view, so a wrapping
        // layout would make this cast fail.
        WebView webView = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow only records loadUrl calls and fetches nothing, so this test needs no running
        // server.
        assertEquals("http://127.0.0.1:8642/player?id=1&n=2", shadowOf(webView).getLastLoadedUrl());
    }
}
