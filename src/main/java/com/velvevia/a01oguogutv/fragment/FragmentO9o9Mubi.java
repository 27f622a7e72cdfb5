/*
 * Lists one page of scraped gallery thumbnails, with previous/next paging and an interstitial ad
 * that can come before an item opens. A GetListView task shows a progress dialog and fetches
 * baseUrl plus the page number and a slash. It parses each thumbnail into a ListDramaItem in the
 * background, then binds the list and page labels and sets the click handler. Buttons and
 * lifecycle callbacks cancel or restart the task held in getListView. A tap while the "adsCnt"
 * preference is 1 stores the item and requests an ad; other taps open QooListActivity directly.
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
 * Serves as its own Cauly interstitial listener, so the ad callbacks read the item saved by the
 * click handler.
 */
public class FragmentO9o9Mubi extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    private final String TAG = " FragmentO9o9Mubi - ";

    /**
     * Items of the page on screen; swapped only when a load finishes and indexed by the tapped
     * row's position.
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
     * Newest load task; each new load replaces it, and the lifecycle callbacks act only on this
     * one.
     */
    private GetListView getListView = null;

    // URL
    private String baseUrl = "";
    /**
     * One-based page number; it is updated before the next task is created, so that task fetches
     * the new page, e.g. page 2 fetches baseUrl followed by "2/".
     */
    private int pageNum = 1;
    /**
     * Text because it is shown as is in tv_lastPage. It stays "1" until a load gets through
     * parsing, then becomes "40"; while it is "1" the next button on page 1 does nothing.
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
     * Uptime of the last tap, including dropped ones; starts at 0, so the first tap is compared
     * with boot time.
     */
    private long mLastClickTime;

    // intentData
    private String intentListUrl="";
    /**
     * These three fields carry the tapped item to onClosedInterstitialAd when an ad comes first.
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
        // A missing preference yields null and a non-numeric one bad text; either makes parseInt
        // throw NumberFormatException, so the value must be stored before this fragment is
        // created.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        listView = rootView.findViewById(R.id.listview);
        tv_currentPage = rootView.findViewById(R.id.fr01_currentpage);
        tv_lastPage = rootView.findViewById(R.id.fr01_lastpage);

        // Both labels start at "1" so the next button stays inert until a page has loaded.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        // prebtn 또는 nextbtn 클릭
        preBtn = rootView.findViewById(R.id.fr01_prebtn);
        nextBtn = rootView.findViewById(R.id.fr01_nextbtn);
        // 클릭버튼 등록
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        // First load for this view; onResume restarts it only if onPause cancelled it.
        getListView = new GetListView();
        getListView.execute();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr01_prebtn:
                // Page 1 is the floor. The old task is cancelled first so that only the newest
                // load can bind its result, because a cancelled AsyncTask skips onPostExecute.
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
                // The bound comes from the label, i.e. the last finished load. Example: on page 40
                // with label "40", or on page 1 with label "1", the tap is ignored; an empty label
                // is never parsed.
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

        // This keeps a late result from being bound after the fragment is paused.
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

        // Restarts only a cancelled task, such as the one onPause stopped; a finished task is left
        // alone, so a loaded page is not fetched again on return.
        if (getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled task never runs onPostExecute, so it cannot touch views after destruction.
        if (getListView != null) {
            getListView.cancel(true);
        }
    }

    /**********************************
     * Get LIST ITEM
     ************************************/
    public class GetListView extends AsyncTask<Void, Void, Void> {
        /**
         * Rows for this load only, handed to listViewItemArr in onPostExecute.
         */
        ArrayList<ListDramaItem> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load fills its own list, which replaces the field only in onPostExecute, so
            // click positions index into the page shown.
            items = new ArrayList<ListDramaItem>();
            // Progress dialog
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // The earlier dialog is dismissed just above, so overlapping loads leave one dialog on
            // screen.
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
                // Timeout of 20000 ms; on any exception the catch below leaves items empty or
                // partial, and onPostExecute binds that list anyway.
                Document doc = Jsoup.connect(baseUrl + pageNum + "/").timeout(20000).get();
                // Each thumbnail block inside the gallery becomes one row; no matches gives an
                // empty page.
                Elements listings = doc.select(".bs4_gallery .img-thumbnail");
                for (Element listing : listings) {
                    String title = listing.select(".caption").text();
                    // A missing src gives an empty string from Jsoup, which AddHttps returns
                    // unchanged.
                    String imgUrl = AddHttps(listing.select("img").attr("src"));
                    // listUrl
                    String listUrl = listing.select("a").attr("href").split("&page=")[0];

                    // listUrl drops everything from the first "&page=" on, e.g. "v?id=3&page=5"
                    // becomes "v?id=3"; an href without it stays whole.
                    ListDramaItem listobj = new ListDramaItem(title, imgUrl, listUrl);
                    items.add(listobj);
                }

                // 마지막 페이지는 40으로 고정
                if(lastPage.equals("1")){
                    // Set once by the first load that parses without an exception; a failed load
                    // leaves "1".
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
            // When detached, the list and labels are skipped, but the dialog is still dismissed
            // below.
            if (getActivity() != null) {
                // Assigned on the main thread only after parsing, so taps never index a
                // half-filled list.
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

                        // Taps no more than 1500 ms after the previous tap are dropped, and every
                        // tap resets the time. Example: taps at 5000, 6200 and 8000 ms give gaps
                        // of 1200 (dropped) and 1800 (accepted).
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;

                        // 중복 클릭인 경우
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }

                        // Ads 2회 숫자 확인 : 횟수 등록 숫자는 2회
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

                        // Writing "2" means only a stored value of 1 leads to the ad. This branch
                        // opens QooListActivity when the ad closes.
                        if (adsCnt == 1) {
                            adsCnt++;
                            // 등록횟수
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            // commit stores "2" synchronously before the ad is requested, so the
                            // next tap reads it and opens the item directly.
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
                            // position comes from the adapter built on listViewItemArr, so it
                            // picks the tapped row.
                            intentImgUrl = listViewItemArr.get(position).getImgUrl();
                            intentTitle = listViewItemArr.get(position).getTitle();

                            // 다음 활동으로 이동
                            Intent intent = new Intent(getActivity(), QooListActivity.class);
                            intent.putExtra("listUrl", intentListUrl);
                            intent.putExtra("title", intentTitle);
                            intent.putExtra("imgUrl", intentImgUrl);
                            // Both paths send "0" under "adsCnt" to QooListActivity.
                            intent.putExtra("adsCnt", "0");

                            startActivity(intent);
                        }
                    }
                });
            }

            // A cancelled task never reaches this line, which is why onPause also dismisses the
            // dialog.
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
     * Builds a new request on every call, with this fragment as listener; setting the flag
     * afterwards lets onReceiveInterstitialAd show the ad.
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

        // The flag is false only after a failure not yet followed by adFull, and then a late ad is
        // cancelled instead of shown.
        if (showInterstitial) {
            interstitialAd.show();
        } else {
            interstitialAd.cancel();
        }
    }

    // 광고수신 실패했을 때 호출
    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd interstitialAd, int errorCode, String errorMsg) {
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        // Each failure adds 10; from 0 that allows a retry at 10 through 90, and the tenth failure
        // reaches 100, stops retrying and resets adn to 0, for ten requests in all.
        adn += 10;
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
        }
    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd arg0) {
        Intent intent = new Intent(getActivity(), QooListActivity.class);
        intent.putExtra("listUrl", intentListUrl);
        intent.putExtra("title", intentTitle);
        intent.putExtra("imgUrl", intentImgUrl);
        intent.putExtra("adsCnt", "0");
        startActivity(intent);
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd arg0) {

    }
}
