/*
 * Shows one scraped listing page at a time in a ListView, with previous/next buttons and an
 * interstitial ad that can come before an item opens. Each load is a GetListView task. It shows a
 * progress dialog, fetches baseUrl plus the page number and a slash, and parses the rows into
 * ListDramaItem objects. It then binds them and updates the page labels. getListView holds the
 * newest task, which the buttons and lifecycle callbacks cancel or restart. A tap while the stored
 * "adsCnt" is 1 saves the item and requests an ad, and onClosedInterstitialAd then opens
 * QooListActivity; other taps open it at once.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.activity.list.QooListActivity;
import com.velvevia.a01oguogutv.adapter.ListDramaAdapter;
import com.velvevia.a01oguogutv.item.ListDramaItem;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as its own Cauly interstitial listener, so the ad callbacks share the saved item fields
 * with the item click handler.
 */
public class FragmentO9o9 extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    private final String TAG = " FragmentO9o9 - ";

    /**
     * Items of the page currently shown; replaced only when a load finishes, and indexed by the
     * tapped position.
     */
    private ArrayList<ListDramaItem> listViewItemArr;
    private ListView listView;

    private TextView tv_currentPage;
    private TextView tv_lastPage;
    private Button preBtn;
    private Button nextBtn;

    /** Progress dialog */
    private ProgressDialog mProgressDialog;

    /**
     * Newest load task; every start path replaces it, and onPause, onResume and onDestroy check or
     * cancel only this one.
     */
    private GetListView getListView = null;

    // URL
    private String baseUrl = "";
    /**
     * One-based page number appended to baseUrl; it changes before the new task runs, so that task
     * fetches the new page. Example: page 3 fetches baseUrl followed by "3/".
     */
    private int pageNum = 1;
    /**
     * Kept as text because it goes straight into tv_lastPage. It starts at "1", and the first load
     * that gets through parsing without an exception sets it to "40"; until then the next button
     * compares page 1 with 1 and does nothing.
     */
    private String lastPage = "1";

    // NeedAds
    private int adsCnt = 0;

    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";
    private CaulyAdView adView;

    private CaulyInterstitialAd interstial;
    private CaulyAdInfo adInfo;

    private CaulyCloseAd mCloseAd;

    // SharedPreferences
    SharedPreferences pref;

    // 광고
    private int adn = 0;

    // listView Click
    private static final long MIN_CLICK_INTERVAL = 1500;
    /**
     * Uptime of the last item tap, dropped taps included; it starts at 0, so the first tap is
     * measured against boot time.
     */
    private long mLastClickTime;

    // ListUrl
    private String intentListUrl="";
    /**
     * Item saved by the last accepted tap; onClosedInterstitialAd builds its Intent from these
     * three fields.
     */
    private String intentImgUrl="";
    private String intentTitle="";

    // 광고설치
    private boolean showInterstitial = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drama, container, false);

        // 기본URL 정하기
        baseUrl = getArguments().getString("baseUrl");

        // 광고횟수
        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The preference must already hold a numeric string: with nothing stored the default is
        // null and parseInt throws NumberFormatException, as it does for non-numeric text.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        listView = rootView.findViewById(R.id.listview);
        tv_currentPage = rootView.findViewById(R.id.fr01_currentpage);
        tv_lastPage = rootView.findViewById(R.id.fr01_lastpage);

        // Placeholders until the first load finishes; with both labels at "1" the next button
        // cannot advance.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        // prebtn 또는 nextbtn 클릭
        preBtn = rootView.findViewById(R.id.fr01_prebtn);
        nextBtn = rootView.findViewById(R.id.fr01_nextbtn);
        // 클릭버튼 등록
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        // Starts the first load as the view is created; onResume later restarts it only if it was
        // cancelled.
        getListView = new GetListView();
        getListView.execute();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr01_prebtn:
                // Page 1 is the lower bound. Cancelling the old task before starting the new one
                // lets only the newest load reach onPostExecute, since a cancelled AsyncTask calls
                // onCancelled instead.
                if (pageNum != 1) {
                    pageNum--;
                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;

            case R.id.fr01_nextbtn:
                // The upper bound is read from the label rather than lastPage, so it is the value
                // from the last finished load. Example: label "40" on page 40 stops the button,
                // and so does label "1" on page 1. An empty label skips the parse.
                if (tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("") && pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                    pageNum++;
                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here means a result that arrives after leaving the screen is not bound to the
        // list.
        // A load still running is started again by onResume.
        if (getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a cancelled task is restarted, which covers the one onPause stopped; a finished
        // task is left alone, so returning to a loaded page does not fetch it again.
        if (getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps onPostExecute from touching the views after the fragment is
        // destroyed.
        if (getListView != null) {
            getListView.cancel(true);
        }
    }

    /**********************************
     * Get LIST ITEM
     ************************************/
    public class GetListView extends AsyncTask<Void, Void, Void> {
        /**
         * Rows collected by this task alone; onPostExecute publishes them to listViewItemArr.
         */
        ArrayList<ListDramaItem> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load fills its own list, which becomes the field only in onPostExecute. The item
            // click listener reads that field, so positions always refer to the page shown.
            items = new ArrayList<ListDramaItem>();
            // Progress dialog
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Dismissing the previous dialog first keeps quick page changes from stacking dialogs,
            // since each task creates its own.
            mProgressDialog = new ProgressDialog(getActivity());

            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Log.d(TAG, "baseUrl : " + baseUrl + pageNum + "/");
                // Waits up to 20000 ms for the response. Any exception, such as a timeout or HTTP
                // error, is caught below and leaves items empty or partly filled, and
                // onPostExecute still binds what is there.
                Document doc = Jsoup.connect(baseUrl + pageNum + "/").timeout(20000).get();
                // Each li in the board list becomes one row; a page with no matches gives an empty
                // list.
                Elements listings = doc.select(".board_list ul li");

                for (Element listing : listings) {
                    String title = listing.select(".bo_subject a").text();
                    // Jsoup returns an empty string for a missing attribute, so a row without an
                    // image gets an empty imgUrl rather than null.
                    String imgUrl = AddHttps(listing.select(".bo_pf_img img").attr("src"));
                    // listUrl
                    String listUrl = listing.select(".bo_subject a").attr("href").split("&page=")[0];

                    // listUrl keeps only the part of the href before the first "&page=", e.g.
                    // "view?id=7&page=2&x=1" becomes "view?id=7"; an href without that text is
                    // kept whole.
                    ListDramaItem listobj = new ListDramaItem(title, imgUrl, listUrl);
                    items.add(listobj);
                }

                // 마지막 페이지는 40으로 고정
                if(lastPage.equals("1")){
                    // Runs only while no earlier load got this far; an exception thrown before
                    // this line leaves "1" in place.
                    lastPage = "40";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // A null activity means the fragment is detached, so the list and labels are left
            // alone, but the dialog is still dismissed below.
            if (getActivity() != null) {
                // Published only here, on the main thread, so the click handler never reads a list
                // that is still being filled.
                listViewItemArr = items;
                ListDramaAdapter adapter = new ListDramaAdapter(getActivity(), listViewItemArr, R.layout.item_list_drama);
                listView.setAdapter(adapter);

                // 현재페이지, 마지막페이지 설정
                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage);

                // list View Click
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        long currentClickTime = SystemClock.uptimeMillis();

                        // Taps within 1500 ms of the previous one are dropped, and the time is
                        // updated even for dropped taps. Example: for taps at 10000, 11000 and
                        // 13000 ms, the second comes 1000 ms after the first and is dropped, while
                        // the third comes 2000 ms after the second and is accepted.
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;

                        // 중복 클릭인 경우
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }

                        // Ads 2회 숫자 확인 : 횟수 등록 숫자는 2회
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

                        // The stored value is 1 only until the first click here, which writes "2".
                        // After that, later clicks take the else branch. This branch records the
                        // item and requests an ad; the item opens when the ad closes.
                        if (adsCnt == 1) {
                            adsCnt++;
                            // 등록횟수
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            // commit writes synchronously, so "2" is stored before adFull runs and
                            // the next tap reads it.
                            editor.commit();

                            // 리스트 지정
                            intentListUrl = listViewItemArr.get(position).getListUrl();
                            intentImgUrl = listViewItemArr.get(position).getImgUrl();
                            intentTitle = listViewItemArr.get(position).getTitle();

                            // 광고설치
                            adFull();
                        } else {
                            // 리스트 지정
                            intentListUrl = listViewItemArr.get(position).getListUrl();
                            // position indexes listViewItemArr, the same list the adapter was
                            // built from, so it matches the tapped row.
                            intentImgUrl = listViewItemArr.get(position).getImgUrl();
                            intentTitle = listViewItemArr.get(position).getTitle();

                            // 다음 활동으로 이동
                            Intent intent = new Intent(getActivity(), QooListActivity.class);
                            intent.putExtra("listUrl", intentListUrl);
                            intent.putExtra("title", intentTitle);
                            intent.putExtra("imgUrl", intentImgUrl);
                            // Both tap paths pass "2" under "adsCnt" to QooListActivity.
                            intent.putExtra("adsCnt", "2");

                            startActivity(intent);
                        }
                    }
                });
            }

            // Runs even when the fragment is detached; a cancelled task never gets here, which is
            // why onPause also dismisses the dialog.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    public static String AddHttps(String imgUrl) {
        if (imgUrl.startsWith("//")) {
            imgUrl = "https:" + imgUrl;
        }

        return imgUrl;
    }

    /**
     * Each call builds a fresh request with this fragment as listener, so a retry from
     * onFailedToReceiveInterstitialAd starts from scratch; the flag set at the end lets
     * onReceiveInterstitialAd show the ad.
     */
    public void adFull() {
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        // Interstitial Ad 객체 생성
        interstial = new CaulyInterstitialAd();
        // 광고정보 객체 설정
        interstial.setAdInfo(adInfo);
        // Interstitial Ad 이벤트 리스너 등록
        interstial.setInterstialAdListener(this);
        // 뒤로가기 버튼 비활성화 옵션 (선택사항)
        interstial.disableBackKey();
        // Interstitial 광고 로드 및 출력
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }

    // 광고수신 성공했을 때 호출
    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd interstitialAd, boolean isChargeableAd) {
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        // The flag is cleared on failure and set again by adFull, so an ad that arrives while it
        // is false is cancelled instead of shown.
        if (showInterstitial) {
            interstitialAd.show();
        } else {
            interstitialAd.cancel();
        }
    }

    // 광고수신 실패했을 때 호출
    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd interstitialAd, int errorCode, String errorMsg) {
        // Clearing the flag first means a stray ad is cancelled unless adFull below sets the flag
        // again.
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        // Starting from 0, failures raise adn to 10, 20 and so on up to 90 with a retry after
        // each. The tenth failure reaches 100, stops the retries and resets adn to 0, making ten
        // requests in all.
        adn += 10;
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
        }
    }

    /**
     * Required by CaulyInterstitialAdListener. Closing the ad opens the item that the tap saved.
     */
    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd arg0) {
        Intent intent = new Intent(getActivity(), QooListActivity.class);
        intent.putExtra("listUrl", intentListUrl);
        intent.putExtra("title", intentTitle);
        intent.putExtra("imgUrl", intentImgUrl);
        intent.putExtra("adsCnt", "2");
        startActivity(intent);
    }

    /**
     * Required by the listener interface; nothing is done when the user leaves through the ad.
     */
    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd arg0) {

    }
}
