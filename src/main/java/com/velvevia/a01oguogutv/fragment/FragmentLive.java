/*
 * Builds a list of live channels from a JSON object passed in the fragment arguments and plays the
 * chosen stream in MX Player. onCreateView turns each key of the object into a title and its value
 * into a stream URL, then binds the titles to the list view. A tap reads the "adsCnt" preference,
 * may rewrite it, and otherwise hands the stream URL to checkMxplayerAndGo. That method either
 * launches an installed MX Player edition or offers the store page.
 */
package com.velvevia.a01oguogutv.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velvevia.a01oguogutv.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FragmentLive extends Fragment implements View.OnClickListener{

    //키보드와의 관련
    InputMethodManager inputManager;

    private final String TAG = " FragmentLive - ";

    /**
     * Arrives under the "baseUrl" argument key, with backticks written where JSON needs double
     * quotes.
     */
    private String channelJson = "";    //Bundle통해 넘겨 받는 채널 목록 (JSON 문자열)
    //하단 title, pageUrl
    private ArrayList<String> pageUrlArr;
    /**
     * titleArr and pageUrlArr are parallel: index i of both comes from the same JSON key, so a
     * list position also picks its stream URL.
     */
    private ArrayList<String> titleArr;

    //뷰들
    private ListView listView;

    ArrayAdapter<String> adapter;

    //pref 데이터 변수
    private int adsCnt = 0;
    SharedPreferences pref; //pref를 가져올때 필요
    private String firstUrl = "";

    JSONObject jsonObj;
    ArrayList<String> keyArr;
    String m3u8Url = "";
    /**
     * Store page opened from the dialog when neither MX Player edition is installed.
     */
    private String mxPlayerUrl = "market://details?id=com.mxtech.videoplayer.ad";

    public FragmentLive() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //레이아웃 구성
        View view = inflater.inflate(R.layout.fragment_live_tv, container, false);

        //번들통해 url 받아옴
        channelJson = getArguments().getString("baseUrl");
        // Restores the quotes before parsing, e.g. {`A`:`u`} becomes {"A":"u"}, giving one channel
        // titled A with URL u.
        String jsonStr = channelJson.replace("`", "\"");
        pageUrlArr = new ArrayList<String>();
        titleArr = new ArrayList<String>();
        // If parsing fails, both lists stay empty, so the empty branch below shows a list with no
        // click listener.
        try{
            //jsonString으로 만든다.
            jsonObj = new JSONObject(jsonStr);
            keyArr = new ArrayList<String>();
            Iterator<String> iterKeyAll = jsonObj.keys();
            while(iterKeyAll.hasNext()){
                keyArr.add(iterKeyAll.next());
            }

            // Titles and URLs are added in the same step, which keeps the two lists the same
            // length.
            for(int i = 0; i < keyArr.size(); i++){
                titleArr.add(keyArr.get(i));
                pageUrlArr.add(jsonObj.get(keyArr.get(i)).toString());
            }

        }catch (Exception e){

        }



        //PREF MAIN값
        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The preference must hold an integer string; a missing or non-numeric value makes
        // parseInt throw here and on each tap.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        listView = view.findViewById(R.id.listview);
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // 어댑터 생성

        if (getActivity() == null) {
            return view;
        }

            //타이틀이 하나도 없을 때!
            if (titleArr.size() == 0) {
                titleArr.clear();
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                listView.setAdapter(adapter);
            } else {
                //정상적으로 타이틀이 들어있는 경우!!
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //adsCnt를 pref에서 가져와서 그 값이 1이면 카운트를 올리고 2로 저장한다.
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                        // A stored "1" is changed to "2" and only the URL is recorded, with no
                        // playback; any other value starts playback at once with the tapped URL.
                        if (adsCnt == 1) {
                            adsCnt++;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            editor.commit();
                            m3u8Url = pageUrlArr.get(position);
                        } else {
                            m3u8Url = pageUrlArr.get(position);

                            //엠엑스 플레이어 실행
                            checkMxplayerAndGo();
                        }
                    }
                });
            }


        return view;
    }

    /**
     * Uses m3u8Url, so it must be called after a tap has set it. When both editions are installed
     * the pro one is chosen, and setPackage pins the intent to that package so no other app
     * handles it.
     */
    public void checkMxplayerAndGo() {
        PackageManager pm = getActivity().getPackageManager();
        String packageName = "com.mxtech.videoplayer.ad";
        // 무료 버전 실행 Intent를 가져옵니다.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // 프로에디션 체크
        String packageNamePro = "com.mxtech.videoplayer.pro";
        Intent proIntent = pm.getLaunchIntentForPackage(packageNamePro);
        // Neither edition has a launch intent, so the user is asked to install the free one
        // instead of getting a player chooser.
        if (launchIntent == null && proIntent == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("필요한 플레이어")
                    .setMessage("재생을 위해 MX 플레이어가 필요합니다.")
                    .setPositiveButton("앱다운", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(mxPlayerUrl));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("아니요", null)
                    .create()
                    .show();
        } else {
            Log.d(TAG, "m3u8Url : " + m3u8Url);


            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The HLS MIME type tells the player the URL is an m3u8 playlist; the extras below are
            // player options passed unchanged.
            intent.setDataAndType(Uri.parse(m3u8Url), "application/x-mpegURL");
            intent.putExtra("decode_mode", (byte) 1);
            intent.putExtra("video_zoom", 0);
            intent.putExtra("fast_mode", true);
            if (proIntent != null) {
                intent.setPackage(packageNamePro);
            } else {
                intent.setPackage(packageName);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
