/*
 * Shows the privacy policy as a list: two string-array resources, headings and contents, are
 * copied into ArrayLists and handed to a PrivacyPolicyAdapter that backs the ListView, while Back
 * just delegates to onBackPressed.
 */
package com.jalrozo.megacash;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jalrozo.megacash.adapter.PrivacyPolicyAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class PrivacyPolicyActivity extends BaseActivity {

    private ListView policyList;
    public ArrayList<String> headings, contents;
    private PrivacyPolicyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        makeStatusBarTransparent();

        headings = toList(getResources().getStringArray(R.array.items_headings));
        contents = toList(getResources().getStringArray(R.array.items_contents));

        policyList = findViewById(R.id.privacy_policy_list);
        adapter = new PrivacyPolicyAdapter(this, headings, contents);
        policyList.setAdapter(adapter);
    }
    public void Back(View view) {
        onBackPressed();
    }

    /**
     * Copies the array into a new ArrayList, which can grow unlike the fixed-size Arrays.asList
     * view; an empty array gives an empty list.
     */
    public ArrayList<String> toList(String [] arrayItems){
        ArrayList<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(arrayItems));
        return list;
    }
}
