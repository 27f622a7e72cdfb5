/*
 * Shows one title's playback links. onCreate reads the list page URL, title, poster and a counter
 * from the launching intent, and GetGridView fetches that page with Jsoup off the main thread into
 * two parallel lists of button labels and link URLs. Tapping a button stores its URL in nextUrl
 * and starts GetPlayer, which fetches that page with the list page as referrer, takes the player
 * URL from its first script and opens VideoPlayerActivity. Both tasks share mProgressDialog and
 * the click timestamp; onPause cancels them, and onResume restarts the list load only if it was
 * cut short.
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

public class O9o9MobiListActivity extends Activity {
    private String TAG = " O9o9MobiListActivity - ";


    private ListView btnListView;
    private TextView tv_title;
    private ImageView img_poster;
    private ProgressDialog mProgressDialog;
    private GetGridView getGridView = null;
    private GetPlayer getPlayer;
    private GridView gridView;
    private ArrayList<GridDramaItem> listViewItemArr;
    /**
     * Page fetched by GetGridView; it is also the link URL stored for the iframe fallback.
     */
    private String baseUrl ="";
    private String title ="";
    private String imgUrl ="";

    /**
     * Written by a button tap just before GetPlayer starts, and read by GetPlayer on its worker
     * thread.
     */
    private String nextUrl ="";
    /**
     * Holds the same value as baseUrl and is sent as the Referer header by GetPlayer only.
     */
    private String referrer ="";

    /**
     * Passed between instances as a decimal string extra and incremented on each accepted grid
     * tap.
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
        // Both fields read the same extra, so the list page is the referrer for every player
        // lookup.
        referrer= intent.getStringExtra("listUrl");
        title= intent.getStringExtra("title");
        imgUrl= intent.getStringExtra("imgUrl");
        // The extra must be a decimal string: if it is missing, parseInt(null) throws
        // NumberFormatException and onCreate fails. refresh writes it back as adsCnt+"" to keep
        // that format.
        adsCnt= Integer.parseInt(intent.getStringExtra("adsCnt"));

        tv_title= findViewById(R.id.tv_title);
        img_poster= findViewById(R.id.img_poster);

        tv_title.setText(title);
        // The poster is loaded only for a non-empty URL; otherwise the image view keeps its layout
        // content.
        if(imgUrl!=null && !imgUrl.equals("")){   Picasso.with(this).load(imgUrl).into(img_poster);}




        gridView = findViewById(R.id.gridview);
        btnListView = findViewById(R.id.list_btn_view);

        // The views must be found before the task starts, because its onPostExecute binds adapters
        // to gridView and btnListView.
        getGridView = new GetGridView();
        getGridView.execute();

    }



    /**
     * Replaces this screen with a new instance for listUrl and finishes the current one. title and
     * imgUrl come from the fields, so a caller sets them first, as the grid tap does.
     */
    public void refresh(String listUrl){
            Intent intent = new Intent(O9o9MobiListActivity.this, O9o9MobiListActivity.class);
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
        // cancel(true) interrupts the fetch thread, and a cancelled AsyncTask skips onPostExecute;
        // onResume loads the buttons again.
        destroyAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a load that destroyAsync cancelled before it finished is rerun; a completed load
        // keeps its bound list, so returning to the screen does not refetch.
        if(getGridView!= null && getGridView.isCancelled()){
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    public void destroyAsync(){
        // A finished list task is not cancelled, so onResume will not treat it as interrupted. The
        // player task is cancelled whatever its state.
        if(getGridView!= null && getGridView.getStatus() != AsyncTask.Status.FINISHED){getGridView.cancel(true); }
        if(getPlayer!= null){ getPlayer.cancel(true); }
        // Whichever task created a dialog last owns mProgressDialog, so only that dialog is
        // dismissed here.
        if (mProgressDialog != null) { mProgressDialog.dismiss(); }

    }


    /**
     * Shared by the grid and the button listeners, so taps on both within 1500 ms count as a
     * repeat.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 1500;

    /**
     * Loads the button list for baseUrl. An AsyncTask runs only once, so each load needs a new
     * instance.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {

        /**
         * Parallel lists: the label at index i belongs to the URL at index i, which the button
         * listener relies on when it maps position to URL.
         */
        ArrayList<String> btnTextArr = new ArrayList<>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset for each load; the grid adapter is installed only when this list has entries.
            listViewItemArr= new ArrayList<GridDramaItem>();
            mProgressDialog = new ProgressDialog(O9o9MobiListActivity.this);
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

                // First source: anchors inside #movie_bt under .bbbt.
                Elements allElements = doc.select(".bbbt #movie_bt a");
                for (Element el :allElements){
                    String btnText = el.text();
                    String btnVideoUrl = el.attr("href");


                    // Anchors whose text contains this marker are skipped, so neither list gets an
                    // entry for them.
                    if(btnText.contains("다운로드")){ }
                    else{
                        btnTextArr.add(btnText);
                        btnVideoUrlArr.add(btnVideoUrl);
                    }

                }


                // Second source, tried only if the first gave nothing. If the page embeds a player
                // iframe, one button is added that points back to baseUrl, so GetPlayer fetches
                // this same page.
                if(btnTextArr.size() ==0){
                    // Elements.attr returns the first match's value, or an empty string when
                    // nothing matches.
                    String btnVideoUrl = doc.select(".player iframe").attr("src");

                    Log.d(TAG, "btnVideoUrl : " + btnVideoUrl);
                    if(btnVideoUrl!= null && !btnVideoUrl.equals("")){
                        btnTextArr.add("링크 1");
                        btnVideoUrlArr.add(baseUrl);
                    }
                }


                // Third source, tried only if both earlier ones gave nothing: every anchor under
                // .div-center inside .div-container, with no text filter.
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
            // A failure such as a timeout is only printed. The lists keep what was added before
            // it, and an empty result is handled in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            if(listViewItemArr.size()!=0) {
                gridView.setAdapter(new GridDramaAdapter(O9o9MobiListActivity.this, listViewItemArr, R.layout.item_grid_drama));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Example: taps at uptime 10000 and 11200 give an elapsed time of 1200
                            // ≤ 1500, so the second is ignored. The timestamp is updated even for
                            // an ignored tap, so a third tap at 12500 measures 1300 and is ignored
                            // too.
                            long currentClickTime = SystemClock.uptimeMillis();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            mLastClickTime = currentClickTime;

                            // 중복 클릭인 경우
                            if(elapsedTime <= MIN_CLICK_INTERVAL){ return;}


                            // The counter moves to the next instance through refresh. title and
                            // imgUrl are overwritten first so the new screen shows the chosen
                            // item.
                            adsCnt++;
                            Log.d(TAG, "adsCnt : " + adsCnt);
                            listUrl= listViewItemArr.get(position).getListUrl();
                            title= listViewItemArr.get(position).getTitle();
                            imgUrl= listViewItemArr.get(position).getImgUrl();

                            refresh(listUrl);
                    }
                });
            }


            // Shown when all three sources gave nothing. The adapter is still set, so the list
            // appears empty.
            if(btnTextArr.size() ==0){
                Toast.makeText(O9o9MobiListActivity.this, "방송 준비 중입니다. 1시간 내에 완료됩니다.", Toast.LENGTH_SHORT).show();
            }
            btnListView.setAdapter(new DramaBtnAdapter(btnTextArr));
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    long currentClickTime = SystemClock.uptimeMillis();
                    long elapsedTime = currentClickTime - mLastClickTime;
                    mLastClickTime = currentClickTime;
                    if(elapsedTime <= MIN_CLICK_INTERVAL){ return;}

                    // position indexes the parallel URL list. nextUrl must be set before execute
                    // because doInBackground reads it.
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
     * Resolves the player for the button tapped last. Each tap replaces getPlayer, so destroyAsync
     * can cancel only the latest task.
     */
    public class GetPlayer extends AsyncTask<Void, Void, Void> {


        /**
         * Stays "" when the fetch or the parse fails, and the player is then not launched.
         */
        String playerUrl ="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(O9o9MobiListActivity.this);
            mProgressDialog.setTitle("플레이어를 찾는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                Log.d(TAG, "nextUrl : " + nextUrl);
                // Unlike the list fetch, this request sends the list page as Referer.
                Document doc = Jsoup.connect(nextUrl)
                        .timeout(15 * 1000)
                        .referrer(referrer)
                        .get();

                // Example: script text a = "p1"; b = "p2" splits into [a = , p1, ; b = , p2, ...],
                // and index 1 gives p1. With no script, first() returns null; with no quote, the
                // array has one element. Either case throws, is caught, and leaves playerUrl
                // empty.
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
                Toast.makeText(O9o9MobiListActivity.this, "플레이어를 찾지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(O9o9MobiListActivity.this, VideoPlayerActivity.class);
                // VideoPlayerActivity receives the resolved URL under the baseUrl key.
                intent.putExtra("baseUrl", playerUrl );
                startActivity(intent);
            }


            // Runs after both branches, so the dialog closes whether or not a player was found.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }




}
