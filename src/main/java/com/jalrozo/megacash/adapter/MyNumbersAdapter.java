/*
 * Lists the caller's rows of nine strings, one list row each, with entry k of an array shown in
 * the k-th text view. The first bind of a row view inflates the layout and stores a holder of its
 * text views in the view's tag, and later binds of that recycled view read the holder back instead
 * of searching again. No views are hidden, so all nine slots always show.
 */
package com.jalrozo.megacash.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrozo.megacash.R;

import java.util.ArrayList;

public class MyNumbersAdapter extends BaseAdapter {

    public ArrayList<String []> rows;
    Activity activity;


    public MyNumbersAdapter(Activity activity, ArrayList<String []> rows){
        this.activity = activity;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are all 0, so a row's id carries no identity.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        MyNumbersAdapter.MyNumbersHolder holder = null;

        LayoutInflater inflater = activity.getLayoutInflater();

        if (row == null) {
            row = inflater.inflate(R.layout.my_numbers_one_row, null);
            holder = new MyNumbersAdapter.MyNumbersHolder(row);
            row.setTag(holder);
        } else {
            holder = (MyNumbersAdapter.MyNumbersHolder) row.getTag();
        }

        // The array needs nine or more entries; with fewer, the first out-of-range index throws
        // ArrayIndexOutOfBoundsException, and entries past the ninth are never shown.
        String[] row_data = rows.get(position);
        holder.number1Text.setText(row_data[0]);
        holder.number2Text.setText(row_data[1]);
        holder.number3Text.setText(row_data[2]);
        holder.number4Text.setText(row_data[3]);
        holder.number5Text.setText(row_data[4]);
        holder.number6Text.setText(row_data[5]);
        holder.number7Text.setText(row_data[6]);
        holder.number8Text.setText(row_data[7]);
        holder.number9Text.setText(row_data[8]);

        return row;
    }

    /**
     * Caches one row's nine text views, looked up by id only when the row is first inflated.
     */
    public class MyNumbersHolder
    {
        TextView number1Text;
        TextView number2Text;
        TextView number3Text;
        TextView number4Text;
        TextView number5Text;
        TextView number6Text;
        TextView number7Text;
        TextView number8Text;
        TextView number9Text;

        public MyNumbersHolder(View view)
        {
            number1Text = view.findViewById(R.id.number1_tv);
            number2Text = view.findViewById(R.id.number2_tv);
            number3Text = view.findViewById(R.id.number3_tv);
            number4Text = view.findViewById(R.id.number4_tv);
            number5Text = view.findViewById(R.id.number5_tv);
            number6Text = view.findViewById(R.id.number6_tv);
            number7Text = view.findViewById(R.id.number7_tv);
            number8Text = view.findViewById(R.id.number8_tv);
            number9Text = view.findViewById(R.id.number9_tv);
        }
    }

}
