/*
 * Shows the terms and conditions as a list. Two parallel string-array resources, headings and
 * contents, are copied into lists and given to a PrivacyPolicyAdapter, which pairs them by
 * position. The two arrays must have matching lengths and order.
 */
package com.jalrozo.megacash;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jalrozo.megacash.adapter.PrivacyPolicyAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class TermsAndConditionsActivity extends BaseActivity {


    private ListView termsList;
    private PrivacyPolicyAdapter adapter;
    public ArrayList<String> headings;
    public ArrayList<String> contents;

    public void Back(View view){
        onBackPressed();
    }

    /**
     * Copies the strings into a new, growable ArrayList. A fixed-size Arrays.asList view would
     * throw on add or remove.
     */
    public ArrayList<String> toList(String[] strings){
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.addAll(Arrays.asList(strings));
        return arrayList;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_and_conditions);
        makeStatusBarTransparent();

        headings = toList(getResources().getStringArray(R.array.terms_items_headings));
        contents = toList(getResources().getStringArray(R.array.terms_items_contents));


        termsList = findViewById(R.id.terms_list);
        adapter = new PrivacyPolicyAdapter(this,headings,contents);

        termsList.setAdapter(adapter);
    }

}
