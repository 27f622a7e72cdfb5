/*
 * Shows one page of a web board's post titles in a list, scraped from the page HTML with Jsoup in
 * a background task, with previous/next paging and a title search. baseUrl and type come from the
 * fragment arguments, and every load goes through GetListView: the earlier task is cancelled, a
 * new one fetches baseUrl + pageNum, and onPostExecute swaps in the title and link lists and a new
 * adapter. Tapping a title opens BayListActivity, and when the stored adsCnt is 1 a Cauly
 * interstitial is shown first. The detail screen is then opened from onClosedInterstitialAd.
 */
package com.velvevia.a01oguogutv.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.velvevia.a01oguogutv.activity.list.BayListActivity;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 게시판 목록 프레그먼트
 */
public class FragmentBayIld extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {
    private final String TAG = " FragmentBayIld - ";                                                // 로그
    /**
     * Uptime in milliseconds of the last list tap. It starts at 0, so the first tap passes the
     * 1500 ms check unless the device has been up for less than that.
     */
    private long mLastClickTime;
    private ListView listView;                                                                  // 리스트뷰
    private ArrayList<String> titleArr;                                                         // 제목 배열

    private ArrayAdapter<String> adapter;
    /**
     * Post links parallel to titleArr: the same index in both lists gives one row's link and
     * title, with each link's "&page=" suffix cut off.
     */
    private ArrayList<String> pageUrlArr;
    private GetListView getListView = null;                                                     // AsyncTask 상속 - 리스트 구하기
    private ProgressDialog mProgressDialog;

    private TextView tv_currentPage;
    private TextView tv_lastPage;
    private Button preBtn;
    private Button nextBtn;

    /**
     * Page address without its page number, since pageNum is appended for each fetch. It must end
     * where the number goes, as the search address built in onClick does with "&page=".
     */
    private String baseUrl = "";
    private String searchUrl1 = "/bbs/board.php?bo_table=";
    private String searchUrl2 = "&sca=&sfl=wr_subject&sop=and&stx=";
    private String type = "";
    private EditText editText;
    private Button searchBtn;
    InputMethodManager inputManager;
    private String keyword = "";
    /**
     * One-based page being shown. onClick keeps it between 1 and the last page shown in the label.
     */
    private int pageNum = 1;
    /**
     * Page count as text. The value "1" means not yet known, which makes the next load read the
     * count from the pagination links; a search resets it to "1".
     */
    private String lastPage = "1";
    private static final long MIN_CLICK_INTERVAL = 1500;

    private int adsCnt = 0;
    SharedPreferences pref;
    private String firstUrl = "";
    /**
     * Counts failed interstitial requests in steps of 10. Requests stop at 100, so at most ten are
     * made in a row: the first plus nine retries.
     */
    private int adn = 0;
    private String intentListUrl = "";
    private String intentTitle = "";

    private CaulyInterstitialAd interstial;
    private CaulyCloseAd mCloseAd;
    private CaulyAdView adView;
    private CaulyAdInfo adInfo;

    private static final String APP_CODE = "r64fmbSI";
    /**
     * Set when an ad is requested and cleared on failure. A received ad is shown only while this
     * is set.
     */
    private boolean showInterstitial = false;

    public FragmentBayIld() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bay_ild, container, false);

        // The fragment must be created with an arguments bundle, or getArguments() returns null
        // and this line throws.
        baseUrl = getArguments().getString("baseUrl");
        type = getArguments().getString("type");

        // 광고여부 가져오기
        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The key must hold a numeric string. If it is missing, null is passed to parseInt, which
        // throws NumberFormatException.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        listView = view.findViewById(R.id.listview);
        tv_currentPage = view.findViewById(R.id.fr01_currentpage);
        tv_lastPage = view.findViewById(R.id.fr01_lastpage);
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");
        preBtn = view.findViewById(R.id.fr01_prebtn);
        nextBtn = view.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        editText = view.findViewById(R.id.fr20_edit);
        searchBtn = view.findViewById(R.id.fr20_searchbtn);
        searchBtn.setOnClickListener(this);
        inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // The first load starts before firstUrl is worked out below. The task reads only baseUrl
        // and pageNum; firstUrl is needed only later, by the search and by taps.
        getListView = new GetListView();
        getListView.execute();

        // baseUrl에서 scheme://host 부분만 추출
        if(baseUrl != null && !baseUrl.equals("")){
            firstUrl = "";
            String[] splitSlice = baseUrl.split("/");

            for(int i =0; i<3;i++){
                firstUrl += splitSlice[i];

                if(i != 2){
                    firstUrl += "/";
                }
            }
        }

        Log.d(TAG, "firstUrl : " + firstUrl);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fr01_prebtn :
                // Page 1 is the lower bound, so "previous" does nothing there.
                if(pageNum != 1){
                    pageNum--;
                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;
            case R.id.fr01_nextbtn :
                // The limit is read from the label that onPostExecute sets. While a load is
                // running, the label still shows the earlier count.
                if(tv_lastPage.getText() != null
                        && !tv_lastPage.getText().toString().equals("")
                        && pageNum != Integer.parseInt(tv_lastPage.getText().toString())){
                    pageNum++;
                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;
            case R.id.fr20_searchbtn :
                if(!editText.getText().toString().equals("")){
                    // Resetting to "1" makes the next load read the page count of the search
                    // results.
                    lastPage = "1";
                    keyword = editText.getText().toString();
                    // The URL ends in "&page=" because doInBackground appends pageNum, for example
                    // "...&stx=word&page=" + 1. The keyword is encoded as a query value.
                    baseUrl = firstUrl + searchUrl1 + type + searchUrl2 + Uri.encode(keyword) + "&page=";
                    // Hides the keyboard before loading. This needs a focused view in the
                    // activity, since getCurrentFocus() can return null.
                    inputManager.hideSoftInputFromWindow(
                            getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    pageNum = 1;
                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                } else {
                    Toast.makeText(getActivity(), "검색어를 입력하세요.",Toast.LENGTH_LONG).show();
                }
                break;
            default :
                break;
        }
    }

    public class GetListView extends AsyncTask<Void, Void, Void> {

        String tempLastPage = "";
        ArrayList<String> pageUrls;
        ArrayList<String> titles;

        protected void onPreExecute(){
            super.onPreExecute();
            // New lists are made for every load because the previous adapter still holds the old
            // ones. They become the fields only in onPostExecute, so a cancelled load still running
            // never adds to them and taps index the page shown.
            pageUrls = new ArrayList<>();
            titles = new ArrayList<>();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Only one dialog is kept: any earlier one is dismissed before a new one is shown.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try{
                Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                Document document = Jsoup
                        .connect(baseUrl + pageNum)
                        .timeout(15*1000)
                        .get();

                // 제목 가져오기
                Elements title = document.select(".bo_list a#link");
                for(Element e : title){
                    String tempStr = e.text();
                    // Cutting at "&page=" drops the list's page number from the post link; for
                    // example "...&wr_id=5&page=3" becomes "...&wr_id=5".
                    String tempUrl = e.attr("href").split("&page=")[0];
                    titles.add(tempStr);
                    pageUrls.add(tempUrl);
                }

                // 마지막 페이지 구하기
                if(lastPage.equals("1")) {
                    Elements pageLinks = document.select(".pagination li a");
                    // With more than six pagination links, the second-to-last one is taken as the
                    // link to the last page, and the text after "&page=" in its href becomes the
                    // count. With six or fewer links, the result is treated as one page.
                    if (pageLinks.size()  > 6) {
                        lastPage = pageLinks.get(pageLinks.size() - 2).attr("href").split("&page=")[1];
                    } else {
                        lastPage = "1";
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // Skipped when the fragment is no longer attached to an activity, because the context
            // needed for the adapter would be missing.
            if (getActivity() != null) {
                pageUrlArr = pageUrls;
                titleArr = titles;
                // The labels are updated even for an empty result, so onClick's paging limits
                // follow the latest load.
                tv_currentPage.setText("" + pageNum);
                tv_lastPage.setText(lastPage);

                // An empty result clears the search keyword and shows an empty list. No new tap
                // listener is set.
                if (titleArr.size() == 0) {
                    keyword = "";
                    titleArr.clear();
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);
                } else {
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            long currentClickTime = SystemClock.uptimeMillis();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            // The time is stored before the check, so a rapid series of taps keeps
                            // being ignored until 1500 ms pass without a tap.
                            mLastClickTime = currentClickTime;

                            // preventing double click
                            if (elapsedTime <= MIN_CLICK_INTERVAL)
                                return;

                            // The ad state is read again from preferences on every click. A value
                            // of 1 opens the interstitial once, before the detail screen, and stores
                            // "2", so later clicks go straight to the detail screen.
                            adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

                            if (adsCnt == 1) {
                                adsCnt++;
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("adsCnt", "2");
                                editor.commit();

                                // The chosen row is kept in fields so that onClosedInterstitialAd
                                // can open it after the ad is closed.
                                intentListUrl = pageUrlArr.get(position);
                                intentTitle = titleArr.get(position);
                                adFull();
                            } else {
                                intentListUrl = pageUrlArr.get(position);
                                intentTitle = titleArr.get(position);
                                Intent intent = new Intent(getActivity(), BayListActivity.class);
                                intent.putExtra("listUrl", intentListUrl);
                                intent.putExtra("firstUrl", firstUrl);
                                // The detail screen always receives adsCnt "0" from this path.
                                intent.putExtra("adsCnt", "0");
                                startActivity(intent);
                            }
                        }
                    });
                }
            }

            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // A load still running is started again by onResume.
        if(getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Only a cancelled task is restarted, so a finished load is not repeated. The new task
        // reloads the current pageNum with the current baseUrl.
        if(getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancelling stops onPostExecute from running on views that are being destroyed.
        if(getListView != null){
            getListView.cancel(true);
        }
    }

    /**
     * Returns true when Double.parseDouble accepts s, for example "3.5" or "1e3", and false for
     * "abc". A null s throws NullPointerException instead of returning false.
     */
    public boolean isStringDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Each call builds a new interstitial with this fragment as the listener and requests an ad.
     * The result arrives in onReceiveInterstitialAd or in onFailedToReceiveInterstitialAd; the
     * back key is disabled while the ad is up.
     */
    public void adFull() {
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();

        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }

    /**
     * 광고를 성공적으로 수신했을때의 콜백.
     *
     * @param caulyInterstitialAd
     *            광고를 요청한 CaulyInterstitialAd 객체
     * @param isChargable
     *            유료광고일 경우 true, 비유료광고일 경우 false
     */
    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargable) {
        if (!isChargable) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        // An ad that arrives after showInterstitial has been cleared is cancelled instead of
        // shown.
        if(showInterstitial) {
            caulyInterstitialAd.show();
        } else {
            caulyInterstitialAd.cancel();
        }
    }

    /**
     * 광고 호출에 실패했을때의 콜백.
     *
     * @param caulyInterstitialAd
     *            광고를 요청한 CaulyInterstitialAd 객체
     * @param i
     *            에러 코드
     * @param s
     *            수신실패 메시지
     */
    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int i, String s) {
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        // Each failure adds 10 and retries through adFull. After the tenth failure, adn reaches
        // 100, so the retries stop and the counter is reset for the next tap's request.
        adn+=10;
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
        }
    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // Opens the row stored when it was tapped, so the detail screen follows the ad. Nothing
        // here opens the detail screen if every ad request fails.
        Intent intent = new Intent(getActivity(), BayListActivity.class);
        intent.putExtra("listUrl", intentListUrl);
        intent.putExtra("firstUrl", firstUrl);
        intent.putExtra("adsCnt", "0");
        startActivity(intent);
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }
}
