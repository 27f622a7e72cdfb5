/*
 * Shows one title's poster, title, story and a list of link buttons, and on a button click finds
 * the player page behind that link. GetListView fetches firstUrl plus the listUrl extra, reads the
 * three fields and pairs each button's text with its href. Its click listener stores the href in
 * nextUrl and runs GetPlayer, which fetches that page, takes the iframe src into playerUrl and
 * either opens VideoPlayerActivity or shows a toast. Both tasks share one progress-dialog field,
 * and onPause and onDestroy cancel running work.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.activity.VideoPlayerActivity;
import com.velvevia.a01oguogutv.adapter.MidBtnAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkListActivity extends Activity {
    private String TAG = " LinkListActivity - ";
    private ProgressDialog mProgressDialog;
    private GetListView getListView = null;
    private GetPlayer getPlayer = null;

    private String baseUrl = "";
    private String playerUrl = "";
    private String nextUrl = "";
    private int adsCnt = 0;
    private String firstUrl = "";

    private ImageView posterView;
    private TextView titleView;
    private TextView storyView;
    private ListView btnListView;

    private static final long MIN_CLICK_INTERVAL=1500;
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_link_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        firstUrl = intent.getStringExtra("firstUrl");
        // The count arrives as a decimal string extra and is parsed here.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));

        posterView = findViewById(R.id.iv_list_poster);
        titleView = findViewById(R.id.tv_list_title);
        storyView = findViewById(R.id.tv_movie_story);
        btnListView = findViewById(R.id.list_btn_view);

        getListView  = new GetListView();
        getListView.execute();
    }

    public String AddHttps(String str){
        String returnStr = "";
        if(!str.contains("http")) {
            returnStr = "https:" + str;
        } else {
            returnStr = str;
        }
        return returnStr;
    }

    @Override
    protected void onPause() {
        super.onPause();
        destroyAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A list load cut off by onPause starts again.
        if(getListView != null && getListView.isCancelled()) {
            // Only the list task is restarted; a cancelled GetPlayer is not rerun, so the player
            // lookup waits for another click.
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also run here after onPause has already cancelled; cancelling an already cancelled or
        // finished AsyncTask has no further effect.
        destroyAsync();
    }

    //나갈 때 AsyncTask 실행여부 확인해서 없애주기~
    public void destroyAsync(){
        // Stops an unfinished list load before it can post to the views.
        if(getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
        // Cancelled without a status check; cancel on a finished task does nothing.
        if(getPlayer != null){
            getPlayer.cancel(true);
        }
    }

    public class GetListView extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task puts its own dialog in this one field, so the dismiss calls reach only the
            // most recently created dialog.
            mProgressDialog = new ProgressDialog(LinkListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        String imgUrl = "";
        String title = "";
        String story = "";

        ArrayList<String> btnTextArr = new ArrayList<>();
        List<String> btnVideoUrlArr = new ArrayList<>();
        List<String> listTitleArr = new ArrayList<>();
        List<String> listPageUrlArr = new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {

            try{
                Log.d(TAG,"baseUrl : " + firstUrl + baseUrl);
                // Here listUrl is a path joined to firstUrl, whereas the fetch in GetPlayer uses
                // nextUrl as a full address.
                Document doc = Jsoup.connect(firstUrl + baseUrl).timeout(15000).get();
                imgUrl = "https:" + doc.select(".thumbnail img.pull-left").attr("src");
                title = doc.select(".thumbnail h2").text();
                story = doc.select(".thumbnail p").text();

                // Each button's text and href are appended together, keeping the two lists
                // index-aligned with the ListView positions.
                Elements elements = doc.select("#page-wrapper center a.btn");
                for (Element e : elements) {
                    String text = e.text();
                    String url = e.attr("href");
                    btnTextArr.add(text);
                    btnVideoUrlArr.add(url);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            titleView.setText(title);
            storyView.setText(story);
            // imgUrl is still "" when the fetch throws before the poster is read; the placeholder
            // drawable is shown then.
            if(imgUrl != null && !imgUrl.equals("")) {
                Picasso.with(LinkListActivity.this).load(imgUrl).into(posterView);
            } else {
                posterView.setImageResource(R.drawable.noimage);
            }

            //버튼 리스트뷰 어댑터 연결하기
            btnListView.setAdapter(new MidBtnAdapter(btnTextArr));
            //버튼 리스트뷰 클릭리스너 연결하기
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    long currentClickTime=SystemClock.uptimeMillis();
                    // A click within 1500 ms of the last one, for example at 5000 and then 6000 ms
                    // uptime, is dropped; the stored time moves forward even when the click is
                    // dropped.
                    long elapsedTime=currentClickTime-mLastClickTime;
                    mLastClickTime=currentClickTime;

                    if(elapsedTime<=MIN_CLICK_INTERVAL){
                        return;
                    }

                    // Set on the UI thread before execute, so GetPlayer's background fetch reads
                    // this button's href.
                    nextUrl = btnVideoUrlArr.get(position);
                    getPlayer = new GetPlayer();
                    getPlayer.execute();
                }
            });

            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }

    public class GetPlayer extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before each lookup so a player URL from an earlier click cannot be launched
            // when this fetch fails.
            playerUrl = "";
            mProgressDialog = new ProgressDialog(LinkListActivity.this);
            mProgressDialog.setTitle("플레이어를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try{
                Document doc = Jsoup.connect(nextUrl).timeout(15000).get();
                // First iframe src on the page, or "" when there is none; a thrown exception also
                // leaves the cleared value.
                playerUrl = doc.select("iframe").attr("src");
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, "playerUrl : " + playerUrl);

            // A failed fetch leaves "", and the player is then not started.
            if(playerUrl.equals("")) {
                Toast.makeText(LinkListActivity.this, "플레이어를 찾지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent playIntent = new Intent(LinkListActivity.this, VideoPlayerActivity.class);
                playIntent.putExtra("baseUrl", playerUrl);
                startActivity(playIntent);
            }
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }
}
