/*
 * Shows the FAQ as an expandable list that a search box filters, keeps at most one question open
 * at a time, and hides the activity's bottom navigation while the keyboard seems to be shown.
 * onCreateView builds the adapter from the question and answer string arrays, sends each change of
 * the query to the adapter's filter and registers a global layout listener on the activity's root
 * layout. onDestroyView removes that listener again.
 */
package com.jalrozo.megacash.dashboard;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.jalrozo.megacash.R;
import com.jalrozo.megacash.adapter.SearchableExpandableAdapter;

public class RulesFaqFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener
{

    private ExpandableListView faqList;
    private SearchableExpandableAdapter faqAdapter;
    private SearchView searchView;
    View rootView;
    /**
     * Both are stored so onDestroyView can remove the same listener instance that was added.
     */
    ViewTreeObserver layoutObserver = null;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    public static RulesFaqFragment newInstance()
    {
        RulesFaqFragment fragment = new RulesFaqFragment();
        return fragment;
    }

    /**
     * Converts density-independent pixels to physical pixels; on a display with density 2.0, 200
     * dp gives 400 px.
     */
    public static float dpToPx(Context context, float valueInDp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_rules_faq, container, false);

        //FAQ questions and answers
        String[] faqQuestions = getResources().getStringArray(R.array.faq_questions);
        String[] faqAnswers = getResources().getStringArray(R.array.faq_answers);

        //Expandable List View
        faqList = view.findViewById(R.id.simpleExpandableListView);

        // The adapter is built from both string arrays and is the object that the search box
        // filters.
        faqAdapter = new SearchableExpandableAdapter(getActivity(), faqQuestions, faqAnswers);

        //set adapter
        faqList.setAdapter(faqAdapter);

        //SearchView - FAQ list search
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = view.findViewById(R.id.search_faq);
        // Uses the searchable configuration of the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves the submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                //Filter FAQ list
                faqAdapter.filter(newText);

                return false;
            }
        });

        //Observe and hide bottom navigation when keyboard is shown
        rootView = getActivity().findViewById(R.id.dashboard_root_layout);
        layoutObserver = rootView.getViewTreeObserver();

        layoutObserver.addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                //Check if RulesFaq page is in focus
                if(view.hasFocus())
                {
                    // A 1920 px root view over a 1100 px layout gives 820, above the 400 px
                    // threshold at density 2.0, so the navigation is hidden.
                    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                    BottomNavigationView navigation =
                            getActivity().findViewById(R.id.navigation);

                    //check if keyboard shown
                    if (heightDiff > dpToPx(getContext(), 200)) // if more than 200 dp, it's probably a keyboard...
                    {
                        //hide bottom navigation
                        navigation.setVisibility(View.GONE);
                    }
                    else
                    {
                        //show bottom navigation
                        navigation.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        
        faqList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
            {
                if (faqList.isGroupExpanded(groupPosition))
                {
                    faqList.collapseGroup(groupPosition);
                }

                else
                {
                    //collapse all expanded
                    collapseAllGroups();

                    //expand current
                    faqList.expandGroup(groupPosition);

                    //scroll
                    final int groupSelected = groupPosition;

                    // A Handler built without a looper uses the current thread's looper, here the
                    // main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // All other groups were just collapsed, so the flat position one past
                            // the group header is its first child row.
                            faqList.smoothScrollToPosition(groupSelected + 1);
                        }
                    }, 100);
                }

                return true;
            }
        });


        return view;
    }

    //FAQ - collapse all groups
    private void collapseAllGroups()
    {
        // The count comes from the adapter, so every group the adapter reports is collapsed.
        int groupCount = faqAdapter.getGroupCount();

        for (int i = 0; i < groupCount; i++)
        {
            faqList.collapseGroup(i);
        }
    }

    /**
     * Does nothing; the listener added to the observer is the anonymous one created in
     * onCreateView.
     */
    @Override
    public void onGlobalLayout()
    {

    }

    @Override
    public void onDestroyView()
    {
        // Null if onCreateView never ran. The observer is fetched again, because one taken before
        // the window was attached (as after a rotation) is no longer alive.
        if(layoutObserver != null)
        {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        super.onDestroyView();
    }
}
