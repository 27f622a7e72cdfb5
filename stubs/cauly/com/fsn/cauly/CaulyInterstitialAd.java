// Stand-in for the Cauly ad SDK, which no registry here serves. There is no ad network: every request
// is answered, on the main thread as the SDK would, with onFailedToReceiveInterstitialAd.
package com.fsn.cauly;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CaulyInterstitialAd {
    private CaulyAdInfo adInfo;
    private CaulyInterstitialAdListener listener;

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void disableBackKey() {
    }

    public void requestInterstitialAd(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveInterstitialAd(CaulyInterstitialAd.this, 200, "No filled AD");
                }
            }
        });
    }

    /**
     * Does nothing in this stub, while the Cauly SDK's show displays the interstitial it received.
     */
    public void show() {
    }

    public void cancel() {
        listener = null;
    }
}
