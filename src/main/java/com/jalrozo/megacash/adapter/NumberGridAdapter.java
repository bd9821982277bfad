/*
 * Draws a grid of number cells, each showing one string from the array, and marks a cell as chosen
 * when the selection list holds its 1-based position. Chosen cells get the active button image
 * with white text, others the plain image with black text. Both branches set image and colour, so
 * a recycled cell never keeps the look of the position it last showed.
 */
package com.jalrozo.megacash.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrozo.megacash.R;

import java.util.ArrayList;
import java.util.List;

public class NumberGridAdapter extends BaseAdapter{
    private Context context;
    private final String[] numbers;
    private List<Integer> selectedNumbers = new ArrayList<Integer>();

    public NumberGridAdapter(Context context, String[] numbers, List<Integer> selectedNumbers) {
        this.context = context;
        this.numbers = numbers;
        // The caller's list is kept rather than copied, so the caller's later changes show up on
        // the next redraw.
        this.selectedNumbers = selectedNumbers;
    }

    @Override
    public int getCount() {
        return numbers.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; the number strings are reached only through the array passed
        // to the constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Selection holds 1-based numbers while positions are 0-based: position 4 counts as chosen
     * when the list contains 5. A linear scan that stops at the first match; an empty list selects
     * nothing.
     */
    private boolean isSelected(int position){
        boolean selected = false;
        for (int i = 0; i < selectedNumbers.size(); i++){
            if (selectedNumbers.get(i) == position + 1){
                selected = true;
                break;
            }
        }
        return selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View grid;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            grid = inflater.inflate(R.layout.grid_single_number, null);
        } else {
            grid = convertView;
        }

        // Both views are looked up on every bind, since no holder is kept on the cell.
        TextView textView = grid.findViewById(R.id.grid_text);
        ImageView imageView = grid.findViewById(R.id.grid_image);

        textView.setText(numbers[position]);

        if (isSelected(position)){
            imageView.setImageResource(R.drawable.number_btn_active);
            textView.setTextColor(context.getResources().getColor(R.color.colorWhite));
        }else{
            imageView.setImageResource(R.drawable.number_btn);
            textView.setTextColor(context.getResources().getColor(R.color.colorBlack));
        }

        return grid;
    }
}
