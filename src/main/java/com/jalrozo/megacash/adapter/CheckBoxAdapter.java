/*
 * Shows each Category as a checkbox row and keeps two records of the choice in step: the selected
 * flag on each Category, which sets the checked state whenever a row is drawn, and a list of
 * chosen category ids that callers read through getSelectedIds. A click on a row flips that
 * Category's flag and adds or removes its id. The category list sits in a static field, so
 * building a new adapter replaces the list that every instance reads.
 */
package com.jalrozo.megacash.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.jalrozo.megacash.R;
import com.jalrozo.megacash.model.Category;

import java.util.ArrayList;

public class CheckBoxAdapter extends BaseAdapter{


    private Context context;
    public static ArrayList<Category> categories;
    /**
     * Ids of categories ticked by clicks or added through addSelectedId; it starts empty, so
     * categories already flagged as selected when the list is passed in are not here until a
     * caller adds their ids.
     */
    private ArrayList<Integer> selectedIds;
    public String tag = "CheckBoxAdapter";

    public CheckBoxAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        CheckBoxAdapter.categories = categories;
        selectedIds = new ArrayList<Integer>();
    }

    public ArrayList<Integer> getSelectedIds(){
        return selectedIds;
    }

    public void addSelectedId(int id){
        selectedIds.add(id);
    }

    /**
     * Removes the stored id equal to categoryId, comparing unboxed int values; an id that is not
     * in the list leaves it unchanged.
     */
    private void removeSelectedId(int categoryId){
        Log.d(tag, String.valueOf(selectedIds.size()));
        for (int i = 0; i < selectedIds.size(); i++){
            if (selectedIds.get(i) == categoryId){
                selectedIds.remove(i);
            }
        }
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int i){
        // Each position is its own view type, matching getViewTypeCount below, so a recycled
        // convertView handed back here only ever comes from the same position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final CheckBoxHolder holder;

        if (convertView == null) {
            holder = new CheckBoxHolder();
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.check_box_list, null);

            holder.checkBox = convertView
                    .findViewById(R.id.cb);
            convertView.setTag(holder);
        } else {
            holder = (CheckBoxHolder) convertView.getTag();
        }


        holder.checkBox.setText(categories.get(position).getCategory());
        holder.checkBox.setChecked(categories.get(position).getSelected());
        holder.checkBox.setTag(R.integer.btnplusview, convertView);
        // The position tag is rewritten on every bind, so the click handler reads the row's
        // current position rather than one fixed when the view was first inflated.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer clickedPosition = (Integer) holder.checkBox.getTag();

                // Example: a click on an unticked category with id 7 adds 7 to selectedIds and
                // sets its flag; a second click removes 7 and clears the flag.
                if (categories.get(clickedPosition).getSelected()) {
                    removeSelectedId(categories.get(clickedPosition).getCategoryId());
                    categories.get(clickedPosition).setSelected(false);
                } else {
                    addSelectedId(categories.get(clickedPosition).getCategoryId());
                    categories.get(clickedPosition).setSelected(true);
                }
            }
        });

        return convertView;
    }

    @Override
    public int getViewTypeCount(){
        // A list view needs at least one view type, also for an empty list.
        return Math.max(getCount(), 1);
    }

    private class CheckBoxHolder {
        protected CheckBox checkBox;
    }

}
