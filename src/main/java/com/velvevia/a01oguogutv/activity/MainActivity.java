/*
 * Shows one section fragment at a time. onCreate resets the stored "adsCnt" preference to "1" and
 * fills the spinner from section_names. Each selection calls showSection, which puts the fragment
 * class at that index of SECTIONS into main_container. It passes that index's entries of
 * section_urls and section_types as the "baseUrl" and "type" arguments. The three arrays and
 * SECTIONS must keep the same order and length, or a selection gets the wrong address or throws an
 * index error.
 */
package com.velvevia.a01oguogutv.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.fragment.FragmentBayIld;
import com.velvevia.a01oguogutv.fragment.FragmentLinkMid;
import com.velvevia.a01oguogutv.fragment.FragmentLive;
import com.velvevia.a01oguogutv.fragment.FragmentMaru;
import com.velvevia.a01oguogutv.fragment.FragmentMaruSearch;
import com.velvevia.a01oguogutv.fragment.FragmentO9o9;
import com.velvevia.a01oguogutv.fragment.FragmentO9o9Mubi;
import com.velvevia.a01oguogutv.fragment.FragmentQoo;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher. Stores pref "adsCnt" = "1", so the first item tap of a section shows the
 * interstitial, and shows the section chosen in the spinner with its settings from
 * res/values/settings.xml.
 */
public class MainActivity extends FragmentActivity {
    /** In the order of the settings' section arrays. */
    private static final List<Class<? extends Fragment>> SECTIONS = Arrays.asList(
            FragmentQoo.class, FragmentMaru.class, FragmentMaruSearch.class, FragmentO9o9.class,
            FragmentO9o9Mubi.class, FragmentBayIld.class, FragmentLinkMid.class, FragmentLive.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // commit writes synchronously, so the value is on disk before any section can read it, and
        // every new MainActivity starts the count again at "1".
        SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
        editor.putString("adsCnt", "1");
        editor.commit();

        Spinner spinner = findViewById(R.id.main_spinner);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.section_names)));
        // The spinner reports its first item once laid out, so the first section shows at start.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showSection(int position) {
        Bundle args = new Bundle();
        // The spinner position indexes both arrays directly; if section_urls or section_types is
        // shorter than SECTIONS, choosing a late section throws ArrayIndexOutOfBoundsException.
        args.putString("baseUrl", getResources().getStringArray(R.array.section_urls)[position]);
        args.putString("type", getResources().getStringArray(R.array.section_types)[position]);
        // replace removes the previous section, so only one section fragment is ever in
        // main_container; the class plus args form builds the fragment, which then reads baseUrl
        // and type from its arguments.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, SECTIONS.get(position), args)
                .commit();
    }
}
