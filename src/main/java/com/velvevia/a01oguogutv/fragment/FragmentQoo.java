/*
 * Shows one page of scraped entries in a grid, with previous and next paging, and opens
 * QooListActivity for a tapped entry, sometimes after a full-screen Cauly ad. onCreateView and
 * each paging tap start a GetGridView task. The task fetches baseUrl plus the page number with
 * Jsoup, collects one GridDramaItem per .td_module_6 block, and in onPostExecute installs a new
 * adapter and updates the page labels. pageNum, lastPage and the current item list are shared
 * between the click handlers and the task. The tapped entry's URLs and title are kept in fields so
 * the ad-close callback can build the same intent later.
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

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.activity.list.QooListActivity;
import com.velvevia.a01oguogutv.adapter.GridDramaAdapter;
import com.velvevia.a01oguogutv.item.GridDramaItem;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentQoo extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {
    private final String TAG = " FragmentQoo - ";
    private TextView tv_currentPage, tv_lastPage;
    private Button preBtn, nextBtn;
    private GridView gridView;
    private ArrayList<GridDramaItem> listViewItemArr;
    private GetGridView getGridView = null;
    /**
     * Each page URL is this string followed by the page number and a slash.
     */
    private String baseUrl = "";
    /**
     * The page number starts at 1. Paging changes it before a new load starts, and each load reads
     * it both for the URL and for the current-page label.
     */
    private int pageNum = 1;
    /**
     * Holds "1" until a fetch succeeds, then becomes "40" and stays so, because doInBackground
     * replaces only the value "1".
     */
    private String lastPage = "1";
    /**
     * Holds the stored "adsCnt" preference, which is read again on every grid tap; the value 1
     * sends the tap through the interstitial path.
     */
    private int adsCnt = 0;

    /**
     * Counts failed ad requests, rising by 10 per failure; only onFailedToReceiveInterstitialAd
     * changes it.
     */
    private int adn = 0;

    /**
     * Holds the selection of the last handled grid tap, so onClosedInterstitialAd can open the
     * same entry after the ad.
     */
    private String intentListUrl = "", intentImgUrl = "", intentTitle = "";

    private ProgressDialog mProgressDialog;

    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";       // 광고를 받을 수 있도록 Cauly에서 발급해준 APP CODE 입력
    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;
    /**
     * Set when an ad is requested; onReceiveInterstitialAd shows the ad only while this is true.
     */
    private boolean	showInterstitial = false;

    // 상태 저장 변수
    SharedPreferences pref;
    /**
     * Uptime of the previous grid tap, updated on every tap, including ignored ones.
     */
    private long 			mLastClickTime;

    private static final long MIN_CLICK_INTERVAL = 1500;
    public FragmentQoo() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_drama, container, false);

        // Arguments 전달받기
        assert getArguments() != null;
        // Requires an argument bundle that holds "baseUrl".
        baseUrl = getArguments().getString("baseUrl");
        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The "adsCnt" preference must already hold an integer string; if the key is missing,
        // parseInt receives null and throws NumberFormatException.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));


        // gridView with listener
        gridView = v.findViewById(R.id.gridview);

        // all buttons
        tv_currentPage = v.findViewById(R.id.fr01_currentpage);
        tv_lastPage = v.findViewById(R.id.fr01_lastpage);

        // The labels start at 1/1, so the next button does nothing until the first successful load
        // sets the real last page.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = v.findViewById(R.id.fr01_prebtn);
        nextBtn = v.findViewById(R.id.fr01_nextbtn);

        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        // will retrieve data here
        // gridView 는 mainPage.
        getGridView = new GetGridView();
        // Loads page 1; the grid stays empty until onPostExecute runs.
        getGridView.execute();


        return v;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.fr01_nextbtn:
                // Next runs only while the page differs from the last-page label. With "40" shown,
                // pages can go from 1 to 40, and a tap on page 40 is ignored.
                if(tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")) {
                    // 마지막 페이지가 아닐 때
                    if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        // 페이지넘버 ++
                        pageNum = pageNum + 1;
                        // 데이터 초기화
                        if (getGridView != null) {
                            // A cancelled AsyncTask never reaches onPostExecute, so an older,
                            // slower page can't overwrite the one just requested.
                            getGridView.cancel(true);
                        }
                        // 다시 불러오기
                        getGridView = new GetGridView();
                        getGridView.execute();
                    }
                }
                break;
            // Previous never goes below page 1.
            case R.id.fr01_prebtn:
                // 첫번째 페이지 빼고 이전값 실행
                if(pageNum != 1) {
                    // 페이지넘버 --
                    pageNum = pageNum - 1;
                    // 데이터 초기화
                    if (getGridView != null) {
                        getGridView.cancel(true);
                    }
                    // 다시 불러오기
                    getGridView = new GetGridView();
                    getGridView.execute();
                }
                break;
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending page load when the fragment leaves the foreground; onResume starts it again.
        if (getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            getGridView.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a load that onPause cancelled, using the current pageNum. A finished task
        // is left alone, so the first onResume after onCreateView does not load twice.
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
    }

    /**
     * Each instance loads one page. An AsyncTask can execute only once, so every reload creates a
     * new GetGridView.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {
        ArrayList<GridDramaItem> items;

        protected void onPreExecute() {
            super.onPreExecute();
            // Each load fills its own list, which replaces the shown one only in onPostExecute, so
            // a cancelled load still running never adds to the next page or to the page tapped.
            items = new ArrayList<>();
            // Closes the dialog left by a load that was cancelled before it finished, so only one
            // progress dialog is open at a time.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // show progress
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }
        protected Void doInBackground(Void... param) {
            // get data with JSoup
            try {
                Log.d(TAG, "baseUrl : " + baseUrl + pageNum + "/");
                // With pageNum 3, the request goes to baseUrl followed by "3/" and waits up to
                // 20000 ms.
                org.jsoup.nodes.Document doc = Jsoup.connect(baseUrl + pageNum + "/").timeout(20000).get();
                Elements lists = doc.select(".td_module_6");
                for(Element list : lists) {
                    String dramaTitle = list.select(".entry-title").text();
                    String dramaEpisode = "" ;
                    // Jsoup's text() and attr() return empty strings rather than null when nothing
                    // matches, so every item gets non-null fields.
                    String dramaImgUrl = list.select(".td-module-thumb img").attr("src");
                    String dramaListUrl = list.select(".td-module-thumb a").attr("href");
                    // GridDramaItem Create
                    items.add(new GridDramaItem(dramaTitle, dramaEpisode, dramaImgUrl, dramaListUrl));
                }
                // Runs only after a page was fetched and parsed, so lastPage stays "1" as long as
                // every fetch fails.
                if( lastPage.equals("1")) {
                    lastPage = "40" ;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips the view updates when the fragment is no longer attached; the dialog is still
            // dismissed below.
            if (getActivity() != null) {
                // The list that taps read from is replaced together with the adapter, so a tapped
                // position matches the items on screen.
                listViewItemArr = items;
                GridDramaAdapter adapter = new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama);
                gridView.setAdapter(adapter);
                tv_currentPage.setText("" + pageNum);
                tv_lastPage.setText(lastPage);
                // grid view item listener
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // The listener is set again on each load and reads listViewItemArr at tap
                    // time.
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;

                        // 중복클릭 체크,  중복클릭 아닌 경우 로직 처리
                        if (elapsedTime <= MIN_CLICK_INTERVAL) return;
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                        // When adsCnt is 1, the tap stores the selection, saves "2" and requests an
                        // interstitial; QooListActivity opens with the selection when the ad closes.
                        if( adsCnt == 1)
                        {
                            // adsCnt 값 증가.
                            adsCnt = adsCnt + 1;

                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2"); // key, value를 이용하여 저장하는 형태
                            // commit() writes synchronously, so the next accepted tap already
                            // reads "2" and opens the list directly.
                            editor.commit();

                            intentListUrl = listViewItemArr.get(position).getListUrl();
                            intentImgUrl = listViewItemArr.get(position).getImgUrl();
                            intentTitle = listViewItemArr.get(position).getTitle();

                            // The activity is not opened here; onClosedInterstitialAd opens it
                            // when the ad closes.
                            adFull();

                        } else
                        {
                            intentListUrl = listViewItemArr.get(position).getListUrl();
                            intentImgUrl = listViewItemArr.get(position).getImgUrl();
                            intentTitle = listViewItemArr.get(position).getTitle();
                            // intent active
                            Intent intent = new Intent(getActivity(), QooListActivity.class);
                            intent.putExtra("listUrl", intentListUrl );
                            intent.putExtra("title", intentTitle);
                            intent.putExtra("imgUrl", intentImgUrl);
                            // Both paths pass "0" as the adsCnt extra.
                            intent.putExtra("adsCnt", "0");

                            startActivity(intent);
                        }


                    }
                });
            }
            if (mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }


    /**
     * Builds a new ad request on each call, retries included, and sets showInterstitial so that
     * the received ad is shown.
     */
    public void adFull(){
        // Full Cauly view start
        // 전면 광고 용
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey(); // 광고창(또는 랜딩창)이 열린 상태에서 Back 키를 막음.
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
        //Full Cauly view end
    }


    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // Uses the selection stored by the tap that requested the ad.
        Intent intent = new Intent(getActivity(), QooListActivity.class);
        intent.putExtra("listUrl", intentListUrl );
        intent.putExtra("title", intentTitle);
        intent.putExtra("imgUrl", intentImgUrl);
        intent.putExtra("adsCnt", "0");
        startActivity(intent);
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
        String sMessage = "free interstitial AD received.";
        if (!isChargeableAd) sMessage= sMessage + sMessage;
        else sMessage = "normal interstitial AD received.";
        Log.d("dddd", sMessage);

        // 노출 요청 상태이면 광고를 노출하고, 아니면 취소
        if( showInterstitial ) {
            // An ad received while showInterstitial is false is cancelled instead of shown.
            ad.show();
        }
        else {
            ad.cancel();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMessage) {
        showInterstitial = false;
        Log.d( "ffff", "free interstitial AD received.free interstitial AD received." );
        // 수신 실패 시 최대 10회까지 재요청
        adn = adn + 10 ;
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
        }

    }
}
