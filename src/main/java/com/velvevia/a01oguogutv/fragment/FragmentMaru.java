/*
 * Shows a paged grid of video entries scraped with Jsoup from baseUrl plus the page number, and
 * opens a detail screen for a tapped entry. GetGridView fetches and parses one page, then replaces
 * the grid's adapter and item click listener. A tap saves the entry's url, title and image in
 * fields. GetIframe then fetches that entry's page, reads the iframe src and starts
 * MaruListActivity with it. A shared-preferences counter "adsCnt" decides whether a tap first
 * shows a Cauly interstitial, whose close callback starts GetIframe; running tasks are cancelled
 * on pause and destroy.
 */
package com.velvevia.a01oguogutv.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.activity.list.MaruListActivity;
import com.velvevia.a01oguogutv.adapter.GridDramaAdapter;
import com.velvevia.a01oguogutv.item.GridDramaItem;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentMaru extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    /**
     * Taps on grid items closer together than this many milliseconds of uptime are ignored; taps
     * at 10000 and 11200 give 1200, which is at most 1500, so the second tap is dropped.
     */
    private static final long MIN_CLICK_INTERVAL = 1500L;
    private final String TAG = " FragmentMaru - ";
    private ProgressDialog mProgressDialog;
    /**
     * Items of the page currently shown; replaced as a whole in onPostExecute and read by position
     * in the item click listener.
     */
    private ArrayList<GridDramaItem> listViewItemArr;
    /**
     * Current page loader, kept so a new load, onPause or onDestroy can cancel it and onResume can
     * tell whether it was cancelled.
     */
    private GetGridView getGridView = null;
    private GridView gridView;
    private String baseUrl = "";
    /**
     * One-based page number appended directly to baseUrl, so with pageNum 3 the requested string
     * is baseUrl followed by "3".
     */
    private int pageNum = 1;
    /**
     * Stays "1" until a load finishes its parse, then becomes "40"; shown in tv_lastPage, which
     * onClick uses as the upper page bound.
     */
    private String lastPage = "1";
    private TextView tv_currentPage;
    private TextView tv_lastPage;
    private Button preBtn;
    private Button nextBtn;
    SharedPreferences pref;
    private int adsCnt = 0;
    /**
     * Selection handed from the click listener to GetIframe; fields are needed because on the ad
     * path GetIframe starts later, from the ad close callback.
     */
    private String nextUrl = "";
    private String nextTitle = "";
    private String nextImgUrl = "";
    GetIframe getIframe;
    /**
     * Uptime of the last grid tap, updated even for ignored taps, so a burst of rapid taps keeps
     * being dropped.
     */
    private long mLastClickTime;

    //CAULY
    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;
    private CaulyCloseAd mCloseAd;
    private CaulyAdView adView;
    /**
     * Set by adFull; onReceiveInterstitialAd shows a received ad only while this is true and
     * cancels it otherwise.
     */
    private boolean showInterstitial = false;
    private int adn = 0;
    //CAULY

    public FragmentMaru() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drama, container, false);
        // The fragment must be created with arguments holding "baseUrl", or this call fails.
        baseUrl = getArguments().getString("baseUrl");

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The preference must already hold a decimal string, since Integer.parseInt throws on null
        // or non-numeric text.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
        gridView = view.findViewById(R.id.gridview);
        tv_currentPage = view.findViewById(R.id.fr01_currentpage);
        tv_lastPage = view.findViewById(R.id.fr01_lastpage);
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");
        preBtn = view.findViewById(R.id.fr01_prebtn);
        nextBtn = view.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        getGridView = new GetGridView();
        // The first load, for page 1, starts as soon as the view is created.
        getGridView.execute();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr01_prebtn:
                // Page 1 has no previous page; otherwise the running load is cancelled so its late
                // result, which then skips onPostExecute, cannot overwrite the new page.
                if (pageNum != 1) {
                    pageNum = pageNum - 1;
                    if (getGridView != null) {
                        getGridView.cancel(true);
                    }
                    getGridView = new GetGridView();
                    getGridView.execute();
                }
                break;
            case R.id.fr01_nextbtn:
                // Next works only while tv_lastPage holds a number not yet reached; before the
                // first load finishes it shows "1", so the button does nothing, and afterwards
                // pages up to 40 are reachable.
                if (tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")) {
                    if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        pageNum = pageNum + 1;
                        if (getGridView != null) {
                            getGridView.cancel(true);
                        }
                        getGridView = new GetGridView();
                        getGridView.execute();
                    }
                }
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // A page load still running is started again by onResume.
        if (getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            getGridView.cancel(true);
        }
        if (getIframe != null) {
            getIframe.cancel(true);
        }
        // A task cancelled here never reaches the dismiss in its own onPostExecute, so the dialog
        // is dismissed directly.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a load cancelled earlier, as by onPause, is restarted; it fetches the same pageNum
        // again.
        if (getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getGridView != null) {
            getGridView.cancel(true);
        }
        if (getIframe != null) {
            getIframe.cancel(true);
        }
    }


    public class GetGridView extends AsyncTask<Void, Void, Void> {
        ArrayList<GridDramaItem> pageItems;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load fills its own list, which becomes the field only in onPostExecute. The click
            // listener indexes that field, so positions refer to the page currently shown.
            pageItems = new ArrayList<GridDramaItem>();
            // A dialog left by a load cancelled from a page button is dismissed before the
            // reference is replaced.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                // Fetch with a 20-second timeout; each ".each-video" under ".entry_list" gives one
                // item with title and link from the thumbnail anchor, the image src, and the text
                // of its p elements as view count.
                Document doc = Jsoup.connect(baseUrl + pageNum).timeout(20000).get();
                Elements items = doc.select(".entry_list .each-video");
                for (Element item : items) {
                    String title = item.select(".item-thumbnail a").attr("title");
                    String imgUrl = item.select(".item-thumbnail img").attr("src");
                    String listUrl = item.select(".item-thumbnail a").attr("href");
                    String viewCount = item.select("p").text();
                    GridDramaItem listItem = new GridDramaItem(title, viewCount, imgUrl, listUrl);
                    pageItems.add(listItem);
                }
                if (lastPage.equals("1")) lastPage = "40";
            } catch (Exception e) {
                // Any failure is swallowed, so the grid shows whatever items were parsed before
                // it, possibly none.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When the fragment is detached the grid is left alone, but the dialog below is still
            // dismissed.
            if (getActivity() != null) {
                listViewItemArr = pageItems;
                GridDramaAdapter adapter = new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama);
                gridView.setAdapter(adapter);
                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage);
                // The listener is set again on every load, together with the new list.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {

                        //더블클릭제한
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;
                        // The comparison is inclusive, so a tap exactly 1500 ms after the previous
                        // one is also ignored.
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }
                        // Re-read from preferences on every tap rather than reusing the value
                        // loaded in onCreateView.
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                        // When the stored counter is "1", this tap shows an interstitial and sets
                        // the counter to "2". Only the selection is saved here; GetIframe starts
                        // when the ad closes.
                        if (adsCnt == 1) {
                            adsCnt = adsCnt + 1;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            editor.commit();
                            nextUrl = listViewItemArr.get(position).getListUrl();
                            nextTitle = listViewItemArr.get(position).getTitle();
                            nextImgUrl = listViewItemArr.get(position).getImgUrl();
                            adFull();
                        } else {
                            // Any counter value other than 1 opens the entry right away without an
                            // ad.
                            nextUrl = listViewItemArr.get(position).getListUrl();
                            nextTitle = listViewItemArr.get(position).getTitle();
                            nextImgUrl = listViewItemArr.get(position).getImgUrl();
                            getIframe = new GetIframe();
                            getIframe.execute();
                        }
                    }
                });
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    public class GetIframe extends AsyncTask<Void, Void, Void> {
        String iframeUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog reference is shared with GetGridView, so onPause dismisses whichever
            // dialog was created last.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Log.d(TAG, "nextUrl : " + nextUrl);
                Document doc = Jsoup.connect(nextUrl).timeout(20000).get();
                // If the request fails, iframeUrl stays "" and the detail screen is not opened.
                iframeUrl = doc.select(".iframetrack iframe").attr("src");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty result only shows a toast; otherwise the detail screen gets the iframe src
            // rather than the entry url.
            if (getActivity() != null && iframeUrl.equals("")) {
                Toast.makeText(getActivity(), "리스트를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MaruListActivity.class);
                intent.putExtra("listUrl", iframeUrl);
                intent.putExtra("title", nextTitle);
                intent.putExtra("imgUrl", nextImgUrl);
                // The detail screen is always started with an ad counter of "0".
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }


    //CAULY
    public void adFull() {
        // Builds the ad info, registers this fragment for callbacks and blocks the back key on the
        // ad, then requests it; showing happens in onReceiveInterstitialAd.
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;

    }

    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";
    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }
        // showInterstitial is not reset after showing, so a later successful request is also
        // shown.
        if (showInterstitial) {
            caulyInterstitialAd.show(); // when ad is received, show now.
        } else {
            caulyInterstitialAd.cancel();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String s) {
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        // Each failure adds 10 and retries while under 100: failures one to nine give 10 to 90 and
        // request again, the tenth gives 100 and stops, resetting the counter for the next tap.
        adn = adn + 10;
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
        }
    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // The selection saved in the next fields before adFull is loaded here once the ad is
        // closed.
        getIframe = new GetIframe();
        getIframe.execute();
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
    }

    //CAULY



}
