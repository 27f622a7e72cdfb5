/*
 * Shows the story text of one detail page and a list of video buttons taken from a linked page,
 * opening VideoPlayerActivity for the chosen button. GetListView fetches the page named by the
 * listUrl extra, fills the story view and builds videoLink from the firstUrl extra plus a link's
 * href. Its onPostExecute then starts GetButtonList, which fetches videoLink and pairs each link's
 * text with its href. The two tasks share videoLink, the activity's progress dialog and the
 * click-throttle time, and onPause cancels any unfinished task through destroyAsync.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.activity.VideoPlayerActivity;
import com.velvevia.a01oguogutv.adapter.MidBtnAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BayListActivity extends Activity {
    private String TAG = " BayListActivity - ";
    private ProgressDialog mProgressDialog;
    private GetListView getListView = null;
    private GetButtonList getButtonList = null;

    private String baseUrl = "";
    private String playerUrl = "";
    private String nextUrl = "";
    private int adsCnt = 0;
    private String firstUrl = "";
    /**
     * Written on the background thread by GetListView and read by GetButtonList; the second task
     * starts only after the first posts its result, so it sees the final value.
     */
    String videoLink = "";

    private TextView storyView;
    private ListView btnListView;

    private static final long MIN_CLICK_INTERVAL=1500;
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mubi_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        firstUrl = intent.getStringExtra("firstUrl");
        // The count arrives as a decimal string extra, not an int, and is parsed here.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));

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
        // A page cut off by onPause is loaded again from the start.
        if((getListView != null && getListView.isCancelled()) || (getButtonList != null && getButtonList.isCancelled())) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    //나갈 때 AsyncTask 실행여부 확인해서 없애주기~
    public void destroyAsync(){
        // Cancels only tasks not yet finished and closes the dialog; the task references stay set,
        // so onResume can tell from isCancelled that a load was cut off.
        if(getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if(getButtonList != null && getButtonList.getStatus() != AsyncTask.Status.FINISHED){
            getButtonList.cancel(true);
        }
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    public class GetListView extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(BayListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        String imgUrl = "";
        String story = "";

        ArrayList<String> btnTextArr = new ArrayList<>();
        List<String> btnVideoUrlArr = new ArrayList<>();
        List<String> listTitleArr = new ArrayList<>();
        List<String> listPageUrlArr = new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {

            try{
                Log.d(TAG,"baseUrl : " + baseUrl);
                // Times out after 15000 ms; any failure is caught below, leaving story "" and
                // videoLink at its previous value, and the chain still goes on to GetButtonList.
                Document doc = Jsoup.connect(baseUrl).timeout(15000).get();
                Elements elem = doc.select("#bo_v_con");
                //데이터 분류
                String[] array = elem.text().split("열어보기");
                if(array.length > 1) {story = array[1];} else {story = array[0];}

                // Elements.attr gives the href of the first matched element that has one, or ""
                // when none matches, in which case videoLink is firstUrl alone.
                videoLink = firstUrl + doc.select("#bo_v_atc a.btn.btn-lg").attr("href");
                Log.d(TAG,"videoLink : " + videoLink);

            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            storyView.setText(story);

            //버튼 다시 가져오기
            getButtonList = new GetButtonList();
            // Started here rather than in onCreate because it needs videoLink from this task.
            getButtonList.execute();
        }
    }

    public class GetButtonList extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        ArrayList<String> btnTextArr = new ArrayList<>();
        List<String> btnVideoUrlArr = new ArrayList<>();
        List<String> listTitleArr = new ArrayList<>();
        List<String> listPageUrlArr = new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {
            try{
                Document doc = Jsoup.connect(videoLink).timeout(15000).get();
                Elements elements = doc.select("#bo_v_atc b");
                // Text and href are appended together, so index i of both lists always names the
                // same link and matches the ListView position.
                for (Element e : elements.select("a")) {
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
            //버튼 리스트뷰 어댑터 연결하기
            btnListView.setAdapter(new MidBtnAdapter(btnTextArr));
            //버튼 리스트뷰 클릭리스너 연결하기
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    long currentClickTime= SystemClock.uptimeMillis();
                    // With clicks at 10000 and 11200 ms uptime the gap is 1200, which is at most
                    // 1500, so the second is ignored; the time is stored even for ignored clicks,
                    // so steady fast tapping keeps being dropped.
                    long elapsedTime=currentClickTime-mLastClickTime;
                    mLastClickTime=currentClickTime;

                    if(elapsedTime<=MIN_CLICK_INTERVAL){
                        return;
                    }

                    nextUrl = btnVideoUrlArr.get(position);

                    Intent playIntent = new Intent(BayListActivity.this, VideoPlayerActivity.class);
                    // The href is passed as found on the page, without AddHttps or firstUrl.
                    playIntent.putExtra("baseUrl", nextUrl);
                    startActivity(playIntent);
                }
            });

            // The dialog shown by GetListView stays up through both fetches and is closed here. A
            // cancelled task skips onPostExecute, so destroyAsync closes it then.
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }
}
