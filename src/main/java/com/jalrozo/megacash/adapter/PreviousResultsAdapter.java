/*
 * Lists result rows of one to nine strings, each entry shown in its own text view, with the
 * array's length deciding how many views are visible. Row views are inflated once and carry a
 * holder of their nine text views in the tag, so a recycled row is rebound without lookups. Slots
 * past the array's length are set to GONE, which hides them and frees their space, and every bind
 * sets visibility again, so a long row's slots never linger on a recycled view showing a short
 * one.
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

public class PreviousResultsAdapter extends BaseAdapter{

    public ArrayList<String []> rows;
    Activity activity;


    public PreviousResultsAdapter(Activity activity, ArrayList<String []> rows){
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
        // Every row reports id 0, so ids do not distinguish rows.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        PreviousResultsHolder holder;

        LayoutInflater inflater = activity.getLayoutInflater();

        if (row == null) {
            row = inflater.inflate(R.layout.previous_results_one_row, null);
            holder = new PreviousResultsHolder(row);
            row.setTag(holder);
        } else {
            holder = (PreviousResultsHolder)row.getTag();
        }

        String[] row_data = rows.get(position);
        // Slot 1 has no length check and is never hidden, so every array needs at least one entry;
        // an empty array throws ArrayIndexOutOfBoundsException here.
        holder.number1Text.setText(row_data[0]);

        // Each check stands alone: a row of length n fills and shows slots 1 to n and hides the
        // rest, also on a recycled row. For example, length 6 fills number1 to number6 and hides
        // number7, number8 and number9.
        if (row_data.length > 8){
            holder.number9Text.setText(row_data[8]);
            holder.number9Text.setVisibility(View.VISIBLE);
        }else{
            holder.number9Text.setVisibility(View.GONE);
        }
        if (row_data.length > 7) {
            holder.number8Text.setText(row_data[7]);
            holder.number8Text.setVisibility(View.VISIBLE);
        }else{
            holder.number8Text.setVisibility(View.GONE);
        }
        if (row_data.length > 6) {
            holder.number7Text.setText(row_data[6]);
            holder.number7Text.setVisibility(View.VISIBLE);
        }else{
            holder.number7Text.setVisibility(View.GONE);
        }
        if (row_data.length > 5) {
            holder.number6Text.setText(row_data[5]);
            holder.number6Text.setVisibility(View.VISIBLE);
        }else{
            holder.number6Text.setVisibility(View.GONE);
        }
        if (row_data.length > 4){
            holder.number5Text.setText(row_data[4]);
            holder.number5Text.setVisibility(View.VISIBLE);
        }else{
            holder.number5Text.setVisibility(View.GONE);
        }
        if (row_data.length > 3){
            holder.number4Text.setText(row_data[3]);
            holder.number4Text.setVisibility(View.VISIBLE);
        }else{
            holder.number4Text.setVisibility(View.GONE);
        }
        if (row_data.length > 2){
            holder.number3Text.setText(row_data[2]);
            holder.number3Text.setVisibility(View.VISIBLE);
        }else{
            holder.number3Text.setVisibility(View.GONE);
        }
        // Slot 2 is the last optional slot: a one-entry array ends up with only number1 visible,
        // and a nine-entry array shows all nine.
        if (row_data.length > 1){
            holder.number2Text.setText(row_data[1]);
            holder.number2Text.setVisibility(View.VISIBLE);
        }else{
            holder.number2Text.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Holds one row's nine text views, found once by id when the row is inflated; the bind above
     * decides which of them show.
     */
    public class PreviousResultsHolder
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

        public PreviousResultsHolder(View view)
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
