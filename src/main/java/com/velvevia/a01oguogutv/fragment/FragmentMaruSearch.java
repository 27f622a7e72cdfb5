/*
 * Runs a search screen: it fetches a result page from the board picked in a spinner, scrapes
 * titles, thumbnails and links with Jsoup, and lists them with previous and next page buttons.
 * onCreateView wires the views and builds searchUrl from baseUrl. The search and paging buttons
 * start a GetListView task, which reads searchUrl, keyword, pageNum and lastPage from the
 * fragment's fields; its onPostExecute publishes the results and installs the tap handler. A tap
 * opens QooListActivity at once, or, when the stored "adsCnt" preference parses to 1, first
 * requests a Cauly interstitial and opens the activity from onClosedInterstitialAd. Starting a
 * fetch cancels the previous one, and onPause and onResume cancel and restart an unfinished one.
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
import android.widget.Spinner;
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
import com.velvevia.a01oguogutv.activity.list.QooListActivity;
import com.velvevia.a01oguogutv.adapter.ListDramaAdapter;
import com.velvevia.a01oguogutv.item.ListDramaItem;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements View.OnClickListener for its search and paging buttons and
 * CaulyInterstitialAdListener for the ad callbacks, so both kinds of event are handled by this
 * instance.
 */
public class FragmentMaruSearch extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {
    private final String TAG = " FragmentMaruSearch - ";
    private  ListView listView;
    private  ArrayList<ListDramaItem> listViewItemArr ;
    private EditText editText;
    private Button searchBtn;
    private ProgressDialog mProgressDialog ;
    private GetListView getListView = null;
    InputMethodManager inputManager ;
    private String baseUrl = "";
    private String searchUrl = "";
    private String keyword = "";
    /**
     * Ad counter read from the "adsCnt" preference as an integer; only the value 1 makes a tap
     * show an interstitial.
     */
    private int adsCnt = 0;
    /**
     * Tally of failed interstitial requests, raised by 10 on each failure and set back to 0 once
     * it reaches 100.
     */
    private int adn = 0;
    /**
     * Item data kept between the tap and the interstitial closing, so onClosedInterstitialAd can
     * build the same intent as the direct path.
     */
    private String intentListUrl = "";
    private String intentImgUrl = "";
    private String intentTitle = "";
    private Button preBtn, nextBtn;
    private TextView tv_currentPage,tv_lastPage;
    ArrayList<String> arraySpinnerList;
    ArrayAdapter<String> arraySpinnerAdapter;
    ArrayAdapter<String> adapter;
    /**
     * Spinner position of the chosen board, 0 to 4; positions 3 and 4 also switch the scraper to
     * the gallery page layout.
     */
    int selectedSpinner = 0;
    /**
     * One-based page requested from the site; the previous button stops at 1 and the next button
     * stops at the number shown in tv_lastPage.
     */
    private int pageNum = 1;
    /**
     * Last page number as text; while it holds "1", doInBackground looks the real value up from
     * the page.
     */
    private String lastPage = "1";
    private Spinner spinner2;

    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;

    private CaulyAdView adView;

    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";

    SharedPreferences pref;

    /**
     * Uptime of the latest item tap; it is updated even for taps that are ignored.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL=1500;

    /**
     * True while an interstitial requested by adFull should be shown when it arrives; a failed
     * request clears it.
     */
    private boolean showInterstitial = false;
    private CaulyCloseAd mCloseAd ;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maru_search, container, false);

        // Every search URL is built by appending board and keyword query parameters to this base
        // from the fragment's arguments.
        baseUrl = getArguments().getString("baseUrl");
        Log.d(TAG , "baseUrl : " + baseUrl);
        adsCnt = getArguments().getInt("adsCnt");

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The preference value replaces the adsCnt argument read above, so the stored string is
        // the one that counts.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        listView = view.findViewById(R.id.listview);
        editText = view.findViewById(R.id.fr20_edit);
        searchBtn = view.findViewById(R.id.fr20_searchbtn);
        searchBtn.setOnClickListener(this);

        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        arraySpinnerList = new ArrayList<String>();
        arraySpinnerList.add("드라마 검색");
        arraySpinnerList.add("예능 검색");
        arraySpinnerList.add("시사 검색");
        arraySpinnerList.add("영화 검색");
        arraySpinnerList.add("미드 검색");

        // Same URL as spinner position 0, so a search made before the listener fires uses that
        // board.
        searchUrl = baseUrl + "&bo_table=drama_new&stx=";

        arraySpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arraySpinnerList);
        spinner2 = view.findViewById(R.id.spinner2);
        spinner2.setAdapter(arraySpinnerAdapter);

        // Each selection rebuilds searchUrl with the board's bo_table value and leaves stx= open,
        // so the keyword is appended at fetch time; for example, position 3 gives baseUrl +
        // "&bo_table=movie&stx=".
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG , "selected spinner : " + position);
                selectedSpinner = position;

                if (selectedSpinner == 0) {
                    searchUrl = baseUrl + "&bo_table=drama_new&stx=";
                } else if (selectedSpinner == 1) {
                    searchUrl = baseUrl + "&bo_table=enter_new&stx=";
                } else if (selectedSpinner == 2) {
                    searchUrl = baseUrl + "&bo_table=news_new&stx=";
                } else if (selectedSpinner == 3) {
                    searchUrl = baseUrl + "&bo_table=movie&stx=";
                } else if (selectedSpinner == 4) {
                    searchUrl = baseUrl + "&bo_table=mid&stx=";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both labels start at "1"; the next button parses tv_lastPage, so it must hold a number.
        tv_currentPage = view.findViewById(R.id.fr01_currentpage);
        tv_lastPage = view.findViewById(R.id.fr01_lastpage);
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");


        preBtn = view.findViewById(R.id.fr01_prebtn);
        nextBtn = view.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);


        return  view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr20_searchbtn:
                if (!editText.getText().toString().equals("")) {
                    keyword = editText.getText().toString().trim();
                    // A new search starts at its first page and reads its own last page.
                    pageNum = 1;
                    lastPage = "1";
                    // Hides the keyboard from the focused window before the progress dialog
                    // appears.
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Cancelling the running task before replacing it means only the newest fetch
                    // publishes its list and page numbers.
                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                } else {
                    Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.fr01_prebtn:
                // Page 1 is the lower bound, so a tap there does nothing.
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
                // Compares with the displayed last page, not the lastPage field. For example, with
                // "3" shown, taps from page 1 go to 2 and then 3, and later taps do nothing.
                if (tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")){
                    if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        pageNum++;

                        if (getListView != null) {
                            getListView.cancel(true);
                        }
                        getListView = new GetListView();
                        getListView.execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fetch still running is started again by onResume.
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
        // The new task reads the same searchUrl, keyword and pageNum from the fields, so it
        // repeats the interrupted request; a finished task is not rerun.
        if (getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any fetch still running when the fragment is destroyed; calling cancel on a
        // finished AsyncTask has no effect.
        if (getListView != null) {
            getListView.cancel(true);
        }
    }

    /**
     * Fetches one page of search results for searchUrl, keyword and pageNum; all state but its
     * list is shared through the fragment's fields.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {
        String tempLastPage = "";
        ArrayList<ListDramaItem> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A fresh list per request, so each page replaces the previous results instead of
            // appending to them. It becomes the field only in onPostExecute, so a cancelled fetch
            // still running never adds to it and taps index the results shown.
            items = new ArrayList<ListDramaItem>();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // The old dialog is dismissed above, so repeated fetches replace the dialog instead of
            // stacking them.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Log.d(TAG , "searched Url  : " + searchUrl+keyword+"&page="+pageNum);
                // The URL is searchUrl, then the encoded keyword, then "&page=" and pageNum; for
                // keyword "a b" on page 2 it ends in "stx=a%20b&page=2". The log line above shows
                // the keyword unencoded. A failed or timed-out request falls into the catch below,
                // and items stays empty.
                Document doc = Jsoup.connect(searchUrl + Uri.encode(keyword)+"&page="+pageNum)
                        .timeout(10*1000)
                        .get();

               // Spinner positions 3 and 4 are scraped as a gallery of .img-thumbnail cards; the
               // other boards are scraped as a .board_list list.
               if (selectedSpinner == 3 || selectedSpinner == 4) {
                   Elements elements = doc.select(".bs4_gallery .img-thumbnail");
                   for (Element el : elements) {
                       String title = el.select(".caption").text();
                       String imgUrl = AddHttps ( el.select("img").attr("src") );
                       // Cutting at "&page=" drops the page parameter and everything after it, so
                       // "view?wr_id=5&page=2" becomes "view?wr_id=5"; a link without it is kept
                       // whole.
                       String listUrl = el.select("a").attr("href").split("&page=")[0];
                       ListDramaItem listItem = new ListDramaItem(title, imgUrl, listUrl);
                       items.add(listItem);
                   }
               } else {
                   Elements elements = doc.select(".board_list ul li");
                   for (Element el : elements) {
                       String title = el.select(".bo_subject a").text();
                       String imgUrl = AddHttps ( el.select(".bo_pf_img img").attr("src") );
                       String listUrl = el.select(".bo_subject a").attr("href").split("&page=")[0];
                       // List rows without subject link text are skipped, so they never become
                       // empty items.
                       if (title == null || title.equals("")) {
                           // do nothing
                       } else {
                           Log.d(TAG, "title : " + title);
                           ListDramaItem listItem = new ListDramaItem(title, imgUrl, listUrl);
                           items.add(listItem);
                       }
                   }
               }

                // The lookup runs only while lastPage is "1": on the first fetch after a new
                // search, or on every fetch when the results fit on one page.
                if (lastPage.equals("1")) {
                    if (selectedSpinner == 3 || selectedSpinner == 4) {
                        Elements pages = doc.select(".pagination .page-link");
                        for (Element el : pages) {
                            // The gallery pager marks its last link with the text "맨끝"; the number
                            // is taken from after "&page=" in its href, so "...&page=7" gives "7".
                            // Without such a link, lastPage stays "1".
                            if (el.text().equals("맨끝")) {
                                lastPage = el.attr("href").split("&page=")[1];
                            }
                        }
                    } else {
                        Elements elements = doc.select(".pg_wrap .pg_end");
                        Log.d(TAG , "elements.size : " + elements.size());
                        // With no .pg_end link, the results are treated as a single page.
                        if (elements.size() == 0) {
                            lastPage = "1";
                        } else {
                            lastPage = elements.attr("href").split("&page=")[1];
                        }
                    }
                } else {
                    // do nothing. it ends when fetching lastpage
                }


            } catch (Exception e) {
                // Errors are only logged; the items gathered before the failure are still
                // published by onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // getActivity returns null once the fragment is detached; then the view updates are
            // skipped, but the dialog is still dismissed below.
            if (getActivity() != null) {
                // The results become the field only here, so taps index the same list the adapter
                // shows.
                listViewItemArr = items;
                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage);

                // An empty page clears the keyword and shows an empty adapter; the old click
                // listener stays set, but there are no rows to tap.
                if (listViewItemArr.size() == 0) {
                    keyword = "";
                    listViewItemArr.clear();
                    ListDramaAdapter adapter = new ListDramaAdapter(getActivity(), listViewItemArr, R.layout.item_list_drama);

                    listView.setAdapter(adapter);

                } else {
                    listView.setAdapter(new ListDramaAdapter(getActivity(), listViewItemArr, R.layout.item_list_drama));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            long currentClickTime= SystemClock.uptimeMillis();
                            // Example: taps at uptime 10000 and 11000 give an elapsed time of
                            // 1000, so the second tap is ignored. Because mLastClickTime is still
                            // updated, a third tap at 12000 is ignored too. Only a tap at least
                            // 1501 ms after the previous one gets through.
                            long elapsedTime=currentClickTime-mLastClickTime;
                            mLastClickTime=currentClickTime;

                            // 중복클릭인 경우 무시
                            if(elapsedTime<=MIN_CLICK_INTERVAL) return;

                            adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                            // With a count of 1, the tap stores "2" and shows an interstitial
                            // before opening the list; the item's data is kept in the intent
                            // fields until the ad closes.
                            if (adsCnt == 1) {
                                adsCnt++;
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("adsCnt", "2");
                                editor.commit();

                                intentListUrl = listViewItemArr.get(position).getListUrl();
                                intentImgUrl = listViewItemArr.get(position).getImgUrl();
                                intentTitle = listViewItemArr.get(position).getTitle();

                                // adFull only requests the ad; the activity is started later by
                                // onClosedInterstitialAd.
                                adFull();
                            } else {

                                // Any other count opens the list directly; both paths pass "2" as
                                // the adsCnt extra.
                                intentListUrl = listViewItemArr.get(position).getListUrl();
                                intentImgUrl = listViewItemArr.get(position).getImgUrl();
                                intentTitle = listViewItemArr.get(position).getTitle();
                                Intent intent = new Intent(getActivity(), QooListActivity.class);
                                intent.putExtra("listUrl", intentListUrl);
                                intent.putExtra("title", intentTitle);
                                intent.putExtra("imgUrl", intentImgUrl);
                                intent.putExtra("adsCnt", "2");
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    public void adFull() {
        // Each call builds a new ad object and registers this fragment as its listener, so the
        // receive, fail and close callbacks below decide what happens next.
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());
        // Set after the request so that onReceiveInterstitialAd shows the ad instead of cancelling
        // it.
        showInterstitial = true;
    }


    /*
     * Called when an interstitial has been received; shows it if still wanted, otherwise cancels it.
     */
    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        // The flag set by adFull and cleared on failure decides whether the received ad is shown
        // or cancelled.
        if (showInterstitial) {
            ad.show();
        }else {
            ad.cancel();
        }
    }

    /*
     * Called when the request fails; retries until adn reaches 100.
     */
    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd arg0, int errCode, String errMsg) {

        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        // Example, starting from adn 0: failures raise it to 10, 20, up to 90, and each one is
        // followed by another request. The tenth failure in a row makes it 100, so it resets to 0
        // and stops, for at most ten requests in a row.
        adn = adn+10;
        if (adn < 100) {
            adFull();
        } else{
            showInterstitial = false;
            adn = 0;
        }
    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd arg0) {
        // Opens the list with the item saved at tap time, using the same extras as the direct
        // path.
        Intent intent = new Intent(getActivity(), QooListActivity.class);
        intent.putExtra("listUrl", intentListUrl);
        intent.putExtra("title", intentTitle);
        intent.putExtra("imgUrl", intentImgUrl);
        intent.putExtra("adsCnt", "2");
        startActivity(intent);
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd arg0) {}


    public static String AddHttps(String imgUrl){  // 이미지 url 에 https: 붙이기
        String ret = "";
        if (imgUrl.startsWith("//")) {
            ret = "https:" + imgUrl;
        } else {
            ret = imgUrl;
        }
        return ret;
    }
}
