/*
 * Holds the search categories as Selection pairs of an id (0 to 10) and a localized label, and
 * filters targets by them. The ids must stay contiguous: filterByCategory range-checks against the
 * all and other values and loops over the ids between them. Labels are resolved through
 * UiUtils.getStringRes when the class initializes, so reloadCategories must run for new strings to
 * show. Matching itself is delegated to TargetFilter.
 */
package com.oe.platform.android.util;

import com.oe.platform.android.entity.Target;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

public class CategoryList {
    /**
     * These fields are not final because reloadCategories replaces them; readers should fetch them
     * each time instead of caching the objects.
     */
    public static SearchView.Selection<Integer> allCategory = new SearchView.Selection<>(0, UiUtils.getStringRes(R.string.all_categories));
    public static SearchView.Selection<Integer> lightCategory = new SearchView.Selection<>(1, UiUtils.getStringRes(R.string.light));
    public static SearchView.Selection<Integer> socketCategory = new SearchView.Selection<>(2, UiUtils.getStringRes(R.string.socket));
    public static SearchView.Selection<Integer> curtainCategory = new SearchView.Selection<>(3, UiUtils.getStringRes(R.string.curtain));
    public static SearchView.Selection<Integer> remoteCategory = new SearchView.Selection<>(4, UiUtils.getStringRes(R.string.remote));
    public static SearchView.Selection<Integer> doorSensorCategory = new SearchView.Selection<>(5, UiUtils.getStringRes(R.string.door_sensor));
    public static SearchView.Selection<Integer> pirCategory = new SearchView.Selection<>(6, UiUtils.getStringRes(R.string.pir));
    public static SearchView.Selection<Integer> sensorCategory = new SearchView.Selection<>(7, UiUtils.getStringRes(R.string.sensor));
    public static SearchView.Selection<Integer> relayCategory = new SearchView.Selection<>(8, UiUtils.getStringRes(R.string.relay));
    public static SearchView.Selection<Integer> authPanelCategory = new SearchView.Selection<>(9, UiUtils.getStringRes(R.string.auth_panel));
    public static SearchView.Selection<Integer> otherCategory = new SearchView.Selection<>(10, UiUtils.getStringRes(R.string.other));


    public static void reloadCategories(){
        allCategory = new SearchView.Selection<>(0, UiUtils.getStringRes(R.string.all_categories));
        lightCategory = new SearchView.Selection<>(1, UiUtils.getStringRes(R.string.light));
        socketCategory = new SearchView.Selection<>(2, UiUtils.getStringRes(R.string.socket));
        curtainCategory = new SearchView.Selection<>(3, UiUtils.getStringRes(R.string.curtain));
        remoteCategory = new SearchView.Selection<>(4, UiUtils.getStringRes(R.string.remote));
        doorSensorCategory = new SearchView.Selection<>(5, UiUtils.getStringRes(R.string.door_sensor));
        pirCategory = new SearchView.Selection<>(6, UiUtils.getStringRes(R.string.pir));
        sensorCategory = new SearchView.Selection<>(7, UiUtils.getStringRes(R.string.sensor));
        relayCategory = new SearchView.Selection<>(8, UiUtils.getStringRes(R.string.relay));
        authPanelCategory = new SearchView.Selection<>(9, UiUtils.getStringRes(R.string.auth_panel));
        otherCategory = new SearchView.Selection<>(10, UiUtils.getStringRes(R.string.other));
    }

    public static List<Target> filterByCategory(List<Target> targets, int whichCategory) {
        List<Target> result = new ArrayList<>();

        // An id outside 0..10, such as 11, returns the caller's own list rather than a new one.
        if (whichCategory < allCategory.value || whichCategory > otherCategory.value)
            return targets; // unknown category, return the list unfiltered

        // Ids 0 through 9 go straight to matchesCategory, and id 0 keeps every target.
        if (whichCategory != otherCategory.value) {
            // filter by category
            for (Target t : targets) {
                if (TargetFilter.Companion.matchesCategory(t, whichCategory))
                    result.add(t);
            }
        } else {
            // add items matching none of the categories from light up to, but not including, other
            for (Target t : targets) {
                boolean neither = true;
                // Ids 1 through 9 are all tested with no early exit. A target that matches any of
                // them, say a light, is left out, and a target that matches none of them is added.
                for (int i = lightCategory.value; i < otherCategory.value; ++i) {
                    if (TargetFilter.Companion.matchesCategory(t, i))
                        neither = false;
                }
                if (neither)
                    result.add(t);
            }
        }

        // Every in-range id returns a fresh list, and the input list is never modified.
        return result;
    }
}
