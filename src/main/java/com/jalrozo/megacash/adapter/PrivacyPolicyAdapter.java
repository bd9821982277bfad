/*
 * Builds one row per heading, pairing it with the content at the same index, and hides whichever
 * of the two text views has null or zero-length text. Both lists belong to the caller; the row
 * count comes from headings, so contents must be at least as long or a bind throws.
 */
package com.jalrozo.megacash.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrozo.megacash.R;

import java.util.ArrayList;

public class PrivacyPolicyAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> headings;
    ArrayList<String> contents;

    public PrivacyPolicyAdapter(Context ctx, ArrayList<String> headings, ArrayList<String> contents){
        this.context = ctx;
        this.headings = headings;
        this.contents = contents;
    }

    @Override
    public int getCount() {
        return headings.size();
    }

    @Override
    public Object getItem(int i) {
        return headings.get(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Logs each bound position under a fixed tag.
        Log.d("listAdapter", String.valueOf(position));

        LayoutInflater li = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so both views start
        // visible and the hiding below never carries over to another position.
        View rowView = li.inflate(R.layout.privacy_policy_one_row, null);


        TextView heading_tv = rowView.findViewById(R.id.policy_heading);
        heading_tv.setText(headings.get(position));

        TextView content_tv = rowView.findViewById(R.id.policy_content);
        content_tv.setText(contents.get(position));

        // TextUtils.isEmpty is true for null as well as zero-length text, so either one hides the
        // view.
        if (TextUtils.isEmpty(headings.get(position))){
            heading_tv.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(contents.get(position))){
            content_tv.setVisibility(View.GONE);
        }

        return rowView;
    }
}
