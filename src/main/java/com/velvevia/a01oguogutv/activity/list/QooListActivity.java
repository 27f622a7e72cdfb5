/*
 * Lists the playback links for one title. The launching intent supplies the list page URL, title,
 * poster URL and a counter; GetGridView scrapes that page on a worker thread into parallel label
 * and URL lists and binds the labels to a button list. A tap puts the chosen URL in nextUrl and
 * runs GetPlayer, which loads it with the list page as referrer, reads the player address from the
 * first script and starts VideoPlayerActivity. The two tasks share one progress dialog field and
 * one click timestamp; onPause cancels both, and onResume reruns only an interrupted list load.
 */
package com.velvevia.a01oguogutv.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.activity.VideoPlayerActivity;
import com.velvevia.a01oguogutv.adapter.DramaBtnAdapter;
import com.velvevia.a01oguogutv.adapter.GridDramaAdapter;
import com.velvevia.a01oguogutv.item.GridDramaItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QooListActivity extends Activity {
    private String TAG = " QooListActivity - ";


    private ListView btnListView;
    private TextView tv_title;
    private ImageView img_poster;
    private ProgressDialog mProgressDialog;
    private GetGridView getGridView = null;
    private GetPlayer getPlayer;
    private GridView gridView;
    private ArrayList<GridDramaItem> listViewItemArr;
    /**
     * The list page URL. The iframe fallback also stores it as a link target.
     */
    private String baseUrl ="";
    private String title ="";
    private String imgUrl ="";

    /**
     * Set by the button listener right before GetPlayer executes; the task reads it off the main
     * thread.
     */
    private String nextUrl ="";
    /**
     * Copied from the same extra as baseUrl and used only as GetPlayer's Referer header.
     */
    private String referrer ="";

    /**
     * Round-trips through the intent as a decimal string; each accepted grid tap adds one.
     */
    private int adsCnt =0;
    private String listUrl = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_qoo_list);

        Intent intent = getIntent();
        baseUrl= intent.getStringExtra("listUrl");
        // The same extra feeds both fields, so every player request names the list page as
        // referrer.
        referrer= intent.getStringExtra("listUrl");
        title= intent.getStringExtra("title");
        imgUrl= intent.getStringExtra("imgUrl");
        // Needs a numeric string. A missing extra makes parseInt(null) throw
        // NumberFormatException, which aborts onCreate. refresh writes the value back as adsCnt+""
        // to match.
        adsCnt= Integer.parseInt(intent.getStringExtra("adsCnt"));

        tv_title= findViewById(R.id.tv_title);
        img_poster= findViewById(R.id.img_poster);

        tv_title.setText(title);
        // An empty or null poster URL skips Picasso and leaves the layout's image in place.
        if(imgUrl!=null && !imgUrl.equals("")){   Picasso.with(this).load(imgUrl).into(img_poster);}




        gridView = findViewById(R.id.gridview);
        btnListView = findViewById(R.id.list_btn_view);

        getGridView = new GetGridView();
        // Runs after the views are found, since the task's onPostExecute sets adapters on gridView
        // and btnListView.
        getGridView.execute();

    }



    /**
     * Starts a fresh instance for listUrl and finishes this one instead of reloading in place. It
     * reads title and imgUrl from the fields, which the grid listener updates before calling.
     */
    public void refresh(String listUrl){
        Intent intent = new Intent(QooListActivity.this, QooListActivity.class);
        intent.putExtra("listUrl", listUrl);
        intent.putExtra("title", title);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("adsCnt", adsCnt+"");
        startActivity(intent);
        finish();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Both tasks are cancelled with interruption. A cancelled AsyncTask never reaches
        // onPostExecute; onResume loads the buttons again.
        destroyAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isCancelled is true only after destroyAsync cut an unfinished load, so a completed list
        // is not fetched again on return.
        if(getGridView!= null && getGridView.isCancelled()){
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    public void destroyAsync(){
        // Skipping a finished list task keeps onResume from rerunning it. GetPlayer is cancelled
        // in any state.
        if(getGridView!= null && getGridView.getStatus() != AsyncTask.Status.FINISHED){getGridView.cancel(true); }
        if(getPlayer!= null){ getPlayer.cancel(true); }
        // Both tasks assign mProgressDialog, so this closes only the dialog created most recently.
        if (mProgressDialog != null) { mProgressDialog.dismiss(); }

    }


    /**
     * One timestamp serves both listeners, so a grid tap followed by a button tap within 1500 ms
     * is treated as a repeat.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 1500;

    /**
     * Builds the link buttons for baseUrl. A new instance is needed for every load because an
     * AsyncTask executes once.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {

        /**
         * Kept in step by index: entry i of btnTextArr labels entry i of btnVideoUrlArr, and the
         * button listener maps position through that.
         */
        ArrayList<String> btnTextArr = new ArrayList<>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Emptied for each load; the grid is bound only if this list has items.
            listViewItemArr= new ArrayList<GridDramaItem>();
            mProgressDialog = new ProgressDialog(QooListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d(TAG, "baseUrl : " + baseUrl);
                Document doc = Jsoup.connect(baseUrl)
                        .timeout(15 * 1000)
                        .get();

                // First source: anchors in #movie_bt within .bbbt.
                Elements allElements = doc.select(".bbbt #movie_bt a");
                for (Element el :allElements){
                    String btnText = el.text();
                    String btnVideoUrl = el.attr("href");


                    // An anchor whose text contains this marker adds nothing to either list.
                    if(btnText.contains("다운로드")){ }
                    else{
                        btnTextArr.add(btnText);
                        btnVideoUrlArr.add(btnVideoUrl);
                    }

                }


                // Second source, used only when the first found nothing. A non-empty player iframe
                // src yields one button whose URL is baseUrl itself, so GetPlayer reloads this
                // page.
                if(btnTextArr.size() ==0){
                    // Elements.attr gives the first matching element's value, or an empty string
                    // when no iframe matches.
                    String btnVideoUrl = doc.select(".player iframe").attr("src");

                    Log.d(TAG, "btnVideoUrl : " + btnVideoUrl);
                    if(btnVideoUrl!= null && !btnVideoUrl.equals("")){
                        btnTextArr.add("링크 1");
                        btnVideoUrlArr.add(baseUrl);
                    }
                }


                // Third source, used only when neither earlier source found links: all anchors in
                // .div-container .div-center, unfiltered.
                if(btnTextArr.size() ==0){

                    Elements allBtnElements = doc.select(".div-container .div-center a");
                    for(int i=0; i<allBtnElements.size(); i++){
                        String btnText = allBtnElements.get(i).text();
                        String btnVideoUrl = allBtnElements.get(i).attr("href");


                        btnTextArr.add(btnText);
                        btnVideoUrlArr.add(btnVideoUrl);
                    }


                }

            } catch (Exception e) { e.printStackTrace(); }
            // Errors are only printed. Entries added before the failure stay, and onPostExecute
            // reports an empty result.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            if(listViewItemArr.size()!=0) {
                gridView.setAdapter(new GridDramaAdapter(QooListActivity.this, listViewItemArr, R.layout.item_grid_drama));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Example: a tap at uptime 20000 after one at 19000 gives an elapsed
                            // time of 1000 ≤ 1500 and returns early. The stored time still moves
                            // to 20000, so repeated fast taps keep being ignored until a 1501 ms
                            // gap.
                            long currentClickTime = SystemClock.uptimeMillis();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            mLastClickTime = currentClickTime;

                            // 중복 클릭인 경우
                            if(elapsedTime <= MIN_CLICK_INTERVAL){ return;}


                            // refresh passes the counter on. The chosen item's title and poster
                            // are copied into the fields first so the new screen shows them.
                            adsCnt++;
                            Log.d(TAG, "adsCnt : " + adsCnt);
                            listUrl= listViewItemArr.get(position).getListUrl();
                            title= listViewItemArr.get(position).getTitle();
                            imgUrl= listViewItemArr.get(position).getImgUrl();

                            refresh(listUrl);
                    }
                });
            }


            // The toast appears when no source produced a link; the empty adapter is still bound.
            if(btnTextArr.size() ==0){
                Toast.makeText(QooListActivity.this, "방송 준비 중입니다. 1시간 내에 완료됩니다.", Toast.LENGTH_SHORT).show();
            }
            btnListView.setAdapter(new DramaBtnAdapter(btnTextArr));
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    long currentClickTime = SystemClock.uptimeMillis();
                    long elapsedTime = currentClickTime - mLastClickTime;
                    mLastClickTime = currentClickTime;
                    if(elapsedTime <= MIN_CLICK_INTERVAL){ return;}

                    // position selects from the parallel URL list. nextUrl is assigned before
                    // execute because GetPlayer's worker reads it.
                    nextUrl = btnVideoUrlArr.get(position);
                    getPlayer = new GetPlayer();
                    getPlayer.execute();

                }
            });

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }






    /**
     * Finds the player for the latest tapped button. Each tap overwrites getPlayer, so only the
     * newest task can be cancelled by destroyAsync.
     */
    public class GetPlayer extends AsyncTask<Void, Void, Void> {


        /**
         * Empty unless parsing succeeds. onPostExecute then shows a toast instead of starting the
         * player.
         */
        String playerUrl ="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(QooListActivity.this);
            mProgressDialog.setTitle("플레이어를 찾는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                Log.d(TAG, "nextUrl : " + nextUrl);
                // The list page goes out as Referer here; the list request sends none.
                Document doc = Jsoup.connect(nextUrl)
                        .timeout(15 * 1000)
                        .referrer(referrer)
                        .get();

                // Example: a first script of x = "v1"; y = "v2" splits on quotes into [x = , v1, ;
                // y = , v2, ...], and index 1 is v1. A page with no script makes first() return
                // null, and a script without quotes gives a one-element array. Both throw into the
                // catch below, leaving playerUrl empty.
                Elements scriptData = doc.select("script");
                // player URL is the first double-quoted value in the first script
                playerUrl = scriptData.first().data().split("\"")[1];
                Log.d(TAG, "playerUrl : " + playerUrl);

            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);




            if (playerUrl.equals("")) {
                Toast.makeText(QooListActivity.this, "플레이어를 찾지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(QooListActivity.this, VideoPlayerActivity.class);
                // The player activity reads this URL from its baseUrl extra.
                intent.putExtra("baseUrl", playerUrl );
                startActivity(intent);
            }


            // Reached on both branches, so the lookup dialog closes either way.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }




}
