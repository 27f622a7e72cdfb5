/*
 * Shows a title and poster passed in the intent and a list of video buttons built from the page
 * named by the listUrl extra, opening VideoPlayerActivity for a chosen button. GetGridView shows a
 * progress dialog, fetches the page in the background and collects label and URL pairs from up to
 * three places on it, each tried only when the earlier ones gave nothing. Its onPostExecute then
 * attaches the button adapter and click listener and closes the dialog. onPause cancels an
 * unfinished fetch through destroyAsync, and refresh restarts the activity on another list page
 * with the same title, poster and count.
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

public class MaruListActivity extends Activity {
    private String TAG = " MaruListActivity - ";
    private GetGridView getGridView = null;

    private String baseUrl = "";
    private String title = "";
    private String imgUrl = "";
    private String nextUrl = "";
    private int adsCnt = 0;
    private String listUrl = "";

    private TextView tv_title;
    private ImageView img_poster;

    private GridView gridView;
    private ListView btnListView;
    private ArrayList<GridDramaItem> listViewItemArr; //그리드뷰 아이템

    private ProgressDialog mProgressDialog;

    private static final long MIN_CLICK_INTERVAL=1500;
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_qoo_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");
        // The count arrives as a decimal string extra; refresh sends it back the same way.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));

        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);

        tv_title.setText(title);
        // Title and poster come straight from the extras and show before the fetch; with no poster
        // URL the image view is left untouched.
        if(imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(MaruListActivity.this).load(imgUrl).into(img_poster);
        }

        gridView = findViewById(R.id.gridview);
        btnListView = findViewById(R.id.list_btn_view);

        getGridView  = new GetGridView();
        getGridView.execute();
    }

    /**
     * Opens a new MaruListActivity for the given list page and finishes this one, so Back does not
     * return to the old list; adsCnt is sent as a string because onCreate reads it with
     * getStringExtra, which gives null for an int extra.
     */
    public void refresh(String listUrl){
        Intent refresh = new Intent(MaruListActivity.this, MaruListActivity.class);
        refresh.putExtra("listUrl", listUrl);
        refresh.putExtra("title", title);
        refresh.putExtra("imgUrl", imgUrl);
        refresh.putExtra("adsCnt", ""+adsCnt);
        startActivity(refresh);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        destroyAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fetch that ran to the end is not repeated, so returning to the screen keeps the loaded
        // buttons.
        if(getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    //나갈 때 AsyncTask 실행여부 확인해서 없애주기~
    public void destroyAsync(){
        // cancel(true) interrupts a fetch still running, and onPostExecute does not run afterwards.
        // Called from onPause; onResume starts the fetch again.
        if(getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            getGridView.cancel(true);
        }
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    public class GetGridView extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listViewItemArr = new ArrayList<GridDramaItem>();
            mProgressDialog = new ProgressDialog(MaruListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        /**
         * Filled in matching order so index i of the labels and URLs names the same button and the
         * ListView position.
         */
        ArrayList<String> btnTextArr = new ArrayList<>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {

            try{
                Log.d(TAG,"baseUrl : " + baseUrl);
                Document doc = Jsoup.connect(baseUrl).timeout(15000).get();

                //버튼 가져오기
                Elements buttons = doc.select("#video_link_panel input");
                for (Element div : buttons) {
                    // Each input's id becomes the label and its value the video URL.
                    String text = div.attr("id");
                    String url = div.attr("value");
                    btnTextArr.add(text);
                    btnVideoUrlArr.add(url);
                }

                // Second source, tried only when the panel had no inputs.
                if(btnTextArr.size() == 0) {
                    //iframe에서 영상 가져오기 - 버튼이 없을 때만 가져와, 버튼 없을 때 따로 보내주기
                    String btnVideoUrl = doc.select(".player iframe").attr("src");
                    Log.d(TAG,"btnVideoUrl : " + btnVideoUrl);
                    // The iframe src only decides whether a button appears; the button's URL is
                    // the page itself, so a page with a player frame and no inputs yields one
                    // button "링크 1" pointing at baseUrl.
                    if(btnVideoUrl != null && !btnVideoUrl.equals("")) {
                        btnTextArr.add("링크 1");
                        btnVideoUrlArr.add(baseUrl);
                    }
                }

                // Third source, used only when both earlier ones gave nothing: link text and href
                // of anchors in the centered container.
                if(btnTextArr.size() == 0) {
                    Elements container = doc.select(".div-container .div-center a");
                    for (int i = 0; i < container.size(); i++) {
                        String text = container.get(i).text();
                        String url = container.get(i).attr("href");
                        btnTextArr.add(text);
                        btnVideoUrlArr.add(url);
                    }
                }
            }catch(Exception e){
                // An exception part way leaves whatever pairs were added before it, still in step.
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(listViewItemArr.size() != 0) {
                //그리드 뷰 어댑터 연결하기
                gridView.setAdapter(new GridDramaAdapter(MaruListActivity.this, listViewItemArr, R.layout.item_grid_drama));
                //그리드 뷰 클릭리스너 연결하기
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        long currentClickTime= SystemClock.uptimeMillis();
                        long elapsedTime=currentClickTime-mLastClickTime;
                        mLastClickTime=currentClickTime;

                        if(elapsedTime<=MIN_CLICK_INTERVAL){
                            return;
                        }

                        adsCnt++;
                        Log.d(TAG, "adsCnt : " + adsCnt);
                        listUrl = listViewItemArr.get(position).getListUrl();
                        title = listViewItemArr.get(position).getTitle();
                        imgUrl = listViewItemArr.get(position).getImgUrl();
                    }
                });
            }

            // With no buttons the toast is shown, but the empty adapter is still attached below.
            if(btnTextArr.size() == 0) {
                Toast.makeText(MaruListActivity.this, "방송 준비 중입니다. 1시간 내에 완료됩니다.", Toast.LENGTH_SHORT).show();
            }

            //버튼 리스트뷰 어댑터 연결하기
            btnListView.setAdapter(new DramaBtnAdapter(btnTextArr));
            //버튼 리스트뷰 클릭리스너 연결하기
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    long currentClickTime= SystemClock.uptimeMillis();
                    // A tap within 1500 ms of the previous tap, accepted or not, is dropped: taps
                    // at 3000 and 4200 ms uptime differ by 1200 and the second is ignored; since
                    // mLastClickTime starts at 0, the first tap needs uptime above 1500 ms.
                    long elapsedTime=currentClickTime-mLastClickTime;
                    mLastClickTime=currentClickTime;

                    if(elapsedTime<=MIN_CLICK_INTERVAL){
                        return;
                    }

                    // nextUrl is passed unchanged, which for the iframe case is the page URL
                    // itself.
                    nextUrl = btnVideoUrlArr.get(position);

                    Intent playIntent = new Intent(MaruListActivity.this, VideoPlayerActivity.class);
                    playIntent.putExtra("baseUrl", nextUrl);
                    startActivity(playIntent);
                }
            });

            // The dialog from onPreExecute is closed here once the buttons are set. A cancelled
            // task skips onPostExecute, and destroyAsync closes it.
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }
}
