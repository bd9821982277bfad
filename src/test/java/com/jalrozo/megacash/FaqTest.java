/*
 * Robolectric tests of the FAQ page on the dashboard and of SearchableExpandableAdapter: questions
 * expand one at a time, the search box filters headings, and leaving the page removes the global
 * layout listener it added. setUp saves a freshly created stub-server user and the US country code
 * before each test.
 */
package com.jalrozo.megacash;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.jalrozo.megacash.adapter.SearchableExpandableAdapter;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // nanoTime keeps the email new on the stub server shared by the run.
        String email = "faq" + System.nanoTime() + "@example.com";
        AppUtils.saveUser(User.fromJson(new JSONObject(Host.server().addUser(email))), app);
        AppUtils.saveCountryCode(app, "US");
    }

    /**
     * Turns a group index into its flat list position through a packed position, clicks the row on
     * screen for it, then idles the looper so the expansion has happened.
     */
    private static void tapQuestion(ExpandableListView list, int group) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opening question 2 must close question 0; the search then relies on the third question being
     * the only heading that matches "winner".
     */
    @Test
    public void questionsOpenOneAtATimeAndSearchFiltersByHeading() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_faq);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView faq = activity.findViewById(R.id.simpleExpandableListView);
        String[] questions = app.getResources().getStringArray(R.array.faq_questions);
        // One group per question in the string array.
        assertEquals(questions.length, faq.getExpandableListAdapter().getGroupCount());

        tapQuestion(faq, 0);
        assertTrue(faq.isGroupExpanded(0));
        tapQuestion(faq, 2);
        assertTrue(faq.isGroupExpanded(2));
        assertFalse(faq.isGroupExpanded(0));

        ((SearchView) activity.findViewById(R.id.search_faq)).setQuery("winner", false);
        // The query is set without submitting; the adapter must already be filtered.
        assertEquals(1, faq.getExpandableListAdapter().getGroupCount());
        assertEquals(questions[2], faq.getExpandableListAdapter().getGroup(0));
    }

    /** The global layout listeners on the view's tree, read from the framework's own list. */
    private static int layoutListeners(View view) throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(view.getViewTreeObserver());
        // A null list means no global layout listener was ever added, counted as none.
        if (listeners == null)
            return 0;
        // The list's own size method is called by reflection, with setAccessible allowing the call
        // whatever that class's access.
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    private static void show(DashboardActivity activity, int page) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The listener count on the dashboard root after visiting the FAQ and then settings must equal
     * the count before, also when the activity was recreated while the FAQ was shown.
     */
    @Test
    public void leavingTheFaqRemovesItsLayoutListenerAlsoAfterARotation() throws Exception {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // Count taken before the FAQ page was shown.
        int before = layoutListeners(controller.get().findViewById(R.id.dashboard_root_layout));
        show(controller.get(), R.id.navigation_faq);
        show(controller.get(), R.id.navigation_settings);
        assertEquals(before, layoutListeners(controller.get().findViewById(R.id.dashboard_root_layout)));

        show(controller.get(), R.id.navigation_faq);
        // Recreates the activity as a rotation would; the comparison below is made on the new
        // activity's root.
        controller.recreate();
        show(controller.get(), R.id.navigation_settings);
        assertEquals(before, layoutListeners(controller.get().findViewById(R.id.dashboard_root_layout)));
    }

    /**
     * Filtering "PLAY" keeps the two headings containing "play" in any case, each with its own
     * answer; an empty query brings back all three in their first order.
     */
    @Test
    public void filterIgnoresCaseAndEmptyQueryRestoresAll() {
        SearchableExpandableAdapter adapter = new SearchableExpandableAdapter(app,
                new String[]{"How to play", "Prizes", "Play again"}, new String[]{"a", "b", "c"});
        // The matches are "How to play" and "Play again", so group 1 is "Play again" with child
        // "c".
        adapter.filter("PLAY");
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Play again", adapter.getGroup(1));
        assertEquals("c", adapter.getChild(1, 0));
        // After the reset group 1 is "Prizes" again, with child "b".
        adapter.filter("");
        assertEquals(3, adapter.getGroupCount());
        assertEquals("b", adapter.getChild(1, 0));
    }
}
