/*
 * Shows headings as expandable groups, each with exactly one child that holds the body at the same
 * index, and narrows the groups by a search on headings. Copies of the full arrays are taken at
 * construction. filter rebuilds the visible arrays from those copies, so a later, wider query or
 * an empty one brings back entries that an earlier search dropped. The visible heading and body
 * arrays are always rebuilt together, which keeps index i of one paired with index i of the other.
 */
package com.jalrozo.megacash.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalrozo.megacash.R;

public class SearchableExpandableAdapter extends BaseExpandableListAdapter{

    private String[] groupHeadings;
    private String[] childBodies;
    /**
     * Snapshots of the arrays as first passed in; filter reads only these, so later filters work
     * from the full set.
     */
    private String[] allHeadings;
    private String[] allBodies;
    private Context context;


    public SearchableExpandableAdapter(Context context, String[] groupHeadings,
                                       String[] childBodies) {
        this.context = context;
        this.groupHeadings = groupHeadings;
        this.childBodies = childBodies;
        this.allHeadings = groupHeadings.clone();
        this.allBodies = childBodies.clone();
    }

    /**
     * Returns a new array holding a's entries followed by elements, and a is left unchanged; for
     * example {"x"} plus "y" gives {"x", "y"}.
     */
    public static String[] concatArrays(String[] a, String... elements) {
        String[] result = new String[a.length + elements.length];
        System.arraycopy(a, 0, result, 0, a.length);
        for (int i = 0; i < elements.length; i++) {
            result[a.length + i] = elements[i];
        }
        return result;
    }

    /* keeps only the entries whose heading contains the query, ignoring case */
    public void filter(String query){
        // The query and each heading are lowercased with the default locale, so matching ignores
        // case; a null query throws here.
        query = query.toLowerCase();
        groupHeadings = new String[0];
        childBodies = new String[0];
        // An empty query restores every entry in its original order.
        if(query.isEmpty()){
            groupHeadings = allHeadings.clone();
            childBodies = allBodies.clone();
        } else {

            String tempHeading;

            for (int i=0; i < allHeadings.length; i++) {
                tempHeading = allHeadings[i];

                if (tempHeading.toLowerCase().contains(query)) {
                    // Each match copies both arrays into new ones one entry longer, keeping the
                    // original order; for example headings A, Bank and Cab with query ab keep only
                    // Cab.
                    groupHeadings = concatArrays(groupHeadings, allHeadings[i]);
                    childBodies = concatArrays(childBodies, allBodies[i]);
                }
            }
        }

        // Tells the list to redraw from the new arrays; without it the view would go on showing
        // the old groups.
        this.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The body is found by group alone; childPosition is ignored, since each group has one
        // child.
        return childBodies[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.collapse_child, null);
        }
        TextView textView = convertView
                .findViewById(R.id.collapse_body);

        // Bodies are indexed by group position, matching getChild.
        textView.setText(childBodies[groupPosition]);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, its body.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupHeadings[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupHeadings.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are visible positions, so the id of a heading changes when filter drops
        // entries before it.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.collapse_group, null);
        }
        TextView textView = convertView
                .findViewById(R.id.collapse_heading);

        textView.setText(groupHeadings[groupPosition]);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
