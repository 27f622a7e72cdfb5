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
import com.velvevia.a01oguogutv.activity.list.LinkListActivity;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Paged link list with keyword search. A list tap either opens LinkListActivity or first shows a
 * full-screen ad, depending on the stored adsCnt.
 */
public class FragmentLinkMid extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    //키보드와의 관련
    InputMethodManager inputManager;

    private final String TAG = " FragmentLinkMid - ";

    private GetListView getListView = null;
    private String baseUrl = "";    //페이지 첫번째 url // Bundle통해 넘겨 받음
    /**
     * 검색 url
     * Video Links : /tv/search_more/q/1%7C검색어%5CV/p_offset/1
     * sports Links : /tv/search_more/7/1%7C검색어%5CV/p_offset/15
     */
    private String searchUrl = "/tv/search_more/q/1%7C";
    //하단 title, pageUrl
    private ArrayList<String> pageUrlArr;
    private ArrayList<String> titleArr;

    //설정값
    private String type = "";   //링크 탭마다 정해지는 값 //Fragment 시작할때 bundle을 통해 설정
    //뷰들
    private ListView listView;
    private Button preBtn;
    private Button nextBtn;
    private Button searchBtn;
    private EditText editText;

    //검색어
    private String keyword = "";
    //현재 페이지 / 마지막 페이지 표시
    private TextView tv_currentPage;
    private TextView tv_lastPage;
    /**
     * 신규 페이지 정하는 방법 1~15 / 16~30
     * 2페이지면 15 / 3페이지면 30
     */
    private int pageNum = 1;
    private String lastPage = "1";
    // adapter
    ArrayAdapter<String> adapter;
    //pref 데이터 변수
    private int adsCnt = 0;
    SharedPreferences pref; //pref를 가져올때 필요

    //펼쳐질 url
    private String firstUrl = "";

    //adnetwork
    //전면 광고 수신 실패 시 10씩 올리며 재시도, 100 이상이면 중단
    private int adn = 0;

    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";

    /**
     * Minimum gap in milliseconds between handled list taps.
     */
    private static final long MIN_CLICK_INTERVAL = 1500;
    private long mLastClickTime;

    private ProgressDialog mProgressDialog;

    public FragmentLinkMid(){

    }
    private String intentListUrl = "";
    private String intentImgUrl = "";
    private String intentTitle = "";
    private CaulyInterstitialAd interstial; //전면 광고 객체
    private CaulyAdInfo adInfo;
    private boolean showInterstitial = false;

    private CaulyAdView adView;
    private CaulyCloseAd mCloseAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //레이아웃 구성
        View view = inflater.inflate(R.layout.fragment_bay_ild, container, false);

        //번들통해 url 받아옴
        baseUrl = getArguments().getString("baseUrl");
        type = getArguments().getString("type");
        //PREF MAIN값
        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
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
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        getListView = new GetListView();
        getListView.execute();

        //URL 펼치기
        if(baseUrl != null && !baseUrl.equals("")) {
            firstUrl = "";
            String[] temp = baseUrl.split("/");
            for (int i = 0; i < 3; i++) {
                firstUrl = firstUrl + temp[i];

                if (i != 2)
                    firstUrl = firstUrl + "/";
            }
        }

        Log.d(TAG, "firstUrl : " + firstUrl);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fr01_nextbtn:
                // Next only moves while the current page differs from the shown last page, which
                // is "1" until a load sets it.
                if(tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")) {
                    int lastText = Integer.parseInt(tv_lastPage.getText().toString());
                    if (pageNum != lastText) {
                        pageNum++;
                        // The running load is cancelled before a new one starts. A cancelled
                        // AsyncTask does not run onPostExecute, so a slower earlier page cannot
                        // overwrite the newer one.
                        if (getListView != null)
                            getListView.cancel(true);

                        getListView = new GetListView();
                        getListView.execute();
                    }
                }
                break;
            case R.id.fr01_prebtn:
                /**
                 * 신규 페이지 정하는 방법 1~15 / 16~30
                 * 2페이지면 15 / 3페이지면 30
                 */
                if (pageNum != 1) {
                    pageNum--;
                    if (getListView != null)
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;
            case R.id.fr20_searchbtn:
                if(!editText.getText().toString().equals("")){
                    lastPage = "1";
                    //baseUrl값도 바꿔서 실행!
                    keyword = editText.getText().toString();
                    // The search URL is firstUrl + "/tv/search_more/q/1%7C" + encoded keyword + type.
                    // The page offset is appended later, in doInBackground.
                    baseUrl = firstUrl + searchUrl + Uri.encode(keyword) + type;//Fragment 시작할때 bundle을 통해 설정
                    //키보드 내리기
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    //리스트 실행
                    pageNum = 1;
                    if (getListView != null)
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }else{
                    Toast.makeText(getActivity(),"검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Loads one page in the background, fills titleArr and pageUrlArr from ".list-group a" links,
     * and may set lastPage. The list and page labels are updated on the UI thread.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {
        String tempLastPage = "";
        ArrayList<String> pageUrls;
        ArrayList<String> titles;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each load fills its own lists, which replace the fields only in onPostExecute, so
            // position in the click handler indexes the page shown and a cancelled load still
            // running never adds to them. Titles and links are added in pairs and must stay the
            // same length.
            pageUrls = new ArrayList<String>();
            titles = new ArrayList<String>();

              if (mProgressDialog != null)
                  mProgressDialog.dismiss();

              mProgressDialog = new ProgressDialog(getActivity());
              mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
              mProgressDialog.setMessage("Loading...");
              mProgressDialog.setIndeterminate(false);
              mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            /**
             * 신규 페이지 정하는 방법 1~15 / 16~30
             * 2페이지면 15 / 3페이지면 30
             */
            int pageParam = 1;
            if(pageNum == 1){
                pageParam = pageNum;
            }else{
                // Pages map to an offset appended straight to baseUrl: page 1 sends 1, page 2
                // sends 15, page 3 sends 30, page n sends (n-1)*15. This matches the 1~15 / 16~30
                // grouping.
                pageParam = (pageNum-1)*15;
            }

            // Any network or parse error is only logged. onPostExecute then shows whatever was
            // collected, possibly an empty list.
            try {

                Log.d(TAG, "baseUrl : " + baseUrl + pageParam);
                Document document = Jsoup.connect(baseUrl+pageParam).timeout(15000).get();

                Elements links = document.select(".list-group a");

                for (int i = 0; i < links.size(); i++) {
                    String title = links.get(i).text();
                    String link = links.get(i).attr("href");

                    titles.add(title);
                    pageUrls.add(link);
                }

                // The page count is worked out only while lastPage is still "1". A new search
                // resets it to "1", so it is recalculated for the new result set and not on every
                // page turn.
                if (lastPage.equals("1")) {
                    Elements li = document.select(".pagination");
                    if (li.size() != 0) {
                        li = li.select("li");
                        li = li.last().select("a");

                        tempLastPage = li.attr("href");
                        String[] tempArr = tempLastPage.split("/");
                        tempLastPage = tempArr[tempArr.length - 1];

                        if (isStringDouble(tempLastPage)) {
                            int offset = Integer.parseInt(tempLastPage);
                            // The last pagination link ends in an offset, and that offset becomes
                            // a page count. For example, an offset of 45 gives 45/15+1 = 4 pages.
                            // A trailing part that does not parse as a number gives "1".
                            lastPage = (offset / 15 + 1) + "";
                        }else{
                            lastPage = "1";
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the fragment is no longer attached, only the dialog is dismissed, because
            // getActivity() cannot back a new adapter.
            if (getActivity() == null) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                return;
            }

            // 어댑터 생성
            pageUrlArr = pageUrls;
            titleArr = titles;

            tv_currentPage.setText(pageNum + "");
            tv_lastPage.setText(lastPage);

            //타이틀이 하나도 없을 때!
            if (titleArr.size() == 0) {
                // 검색창의 검색어를 없앤다.
                keyword =  "";

                titleArr.clear();

                // 빈 목록으로 adapter를 설정한다.
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                listView.setAdapter(adapter);

            } else {
                //정상적으로 타이틀이 들어있는 경우!!
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        /* =================================================고속 클릭 방지 ================================================================== */
                        // 현재 시간을 msec 으로 구한다.
                        long now = SystemClock.uptimeMillis();
                        // 마지막으로 클릭한 시간과 현재 시간의 차이를 1.5초와 비교
                        long intervalTime = now - mLastClickTime;
                        // 마지막으로 클릭한 시간을 기록
                        mLastClickTime = now;
                        // Taps within 1500 ms of the previous tap are dropped. The timestamp is
                        // updated even for a dropped tap, so steady fast tapping keeps being
                        // ignored.
                        if (intervalTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }
                        /* =================================================고속 클릭 방지 ================================================================== */

                        //adsCnt를 가져오는데... pref로 값을 가져오고 그 값이 1이면 카운트를 올리고 광고를 띄운다. 2이면...
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                        // A stored "1" is changed to "2" and shows an interstitial, which opens
                        // the list when it closes. Any other value opens LinkListActivity directly
                        // and passes adsCnt "0".
                        if (adsCnt == 1) {
                            adsCnt++;
                            //가진 값 +1해서 넣기
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            editor.commit();
//--------- Cauly Ads Start ---------//
                            intentListUrl = pageUrlArr.get(position);
                            intentTitle = titleArr.get(position);
                            adFull();
                        } else {
                            intentListUrl = pageUrlArr.get(position);
                            intentTitle = titleArr.get(position);
                            Intent intent = new Intent(getActivity(), LinkListActivity.class);
                            intent.putExtra("listUrl", intentListUrl);
                            intent.putExtra("firstUrl", firstUrl);
                            intent.putExtra("adsCnt","0");
                            startActivity(intent);
                        }
                    }
                });
            }

            if (mProgressDialog != null)
                mProgressDialog.dismiss();

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the page load when the fragment leaves the foreground; onResume starts it again.
        if(getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED)
            getListView.cancel(true);
        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(getListView != null)
            getListView.cancel(true);
    }
    //------------ Cauly ---------------//
    public boolean isStringDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * Builds a new interstitial with this fragment as listener on every call, including each retry
     * after a failure.
     */
    public void adFull() {
        // create AdInfo instance
        // 전면 전면 광고 수신에 필요한 AdInfo 인스턴스 생성
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        // create interstitial
        // 전면 광고를 요청하기 위한 Interstitial 인스턴스 생성
        interstial = new CaulyInterstitialAd();
        // set AdInfo instance
        // 수신에 필요한 AdInfo 인스턴스 설정
        interstial.setAdInfo(adInfo);
        // set listener
        // 리스너 설정
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        // request AD
        // 전면 광고 요청
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }

    // Interstitial AD callback
    // 전면 광고 콜백

    //receive callback 수신 콜백
    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd interstitialAd, boolean isChargeableAd) {

        if (!isChargeableAd) {
            //receive callback 광고 사전 제공 여부
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        // The ad is shown only while showInterstitial is set. adFull sets it, and a failed request
        // clears it.
        if (showInterstitial) {
            interstitialAd.show();

        } else {
            interstitialAd.cancel();

        }
    }

    //failed to receive callback 수신 실패 콜백
    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd,
                                                int i, String s) {
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        // Each failed request adds 10 and asks again. After the tenth failure adn reaches 100,
        // retrying stops and adn starts again from 0.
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
        Intent intent = new Intent(getActivity(), LinkListActivity.class);
        intent.putExtra("listUrl", intentListUrl);
        intent.putExtra("firstUrl", firstUrl);
        intent.putExtra("adsCnt","0");
        startActivity(intent);
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }

    //------------ Cauly ---------------//

}
