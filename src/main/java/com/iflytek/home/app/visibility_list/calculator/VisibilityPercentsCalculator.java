package com.iflytek.home.app.visibility_list.calculator;

import android.graphics.Rect;
import android.view.View;

import com.iflytek.home.app.visibility_list.items.ListItem;

public class VisibilityPercentsCalculator {
    /**
     * Returns percents of item view is currently visible
     *
     * @return percents value. If a view is not VISIBLE or its height is 0,
     *         then returns 0;
     */
    public static int getVisibilityPercents(View view, ListItem newData) {

        // Null, INVISIBLE, GONE and zero-height views all report 0. This also keeps the divisions
        // below from dividing by zero.
        int viewVisibility = (view != null && view.getVisibility() == View.VISIBLE) ? view.getHeight() : 0;

        if (viewVisibility == 0) {
            return 0;
        }

        Rect currentViewRect = new Rect();
        // False when the view is entirely clipped by its parents.
        boolean partiallyVisible = view.getLocalVisibleRect(currentViewRect);
        int percents;
        // Example, height 200: top 50 gives (200-50)*100/200 = 75, and bottom 120 gives 12000/200
        // = 60. Integer division truncates.
        if (!partiallyVisible) {
            percents = 0;
        } else if (viewIsPartiallyHiddenTop(currentViewRect)) {

            // view is partially hidden behind the top edge
            percents = (viewVisibility - currentViewRect.top) * 100 / viewVisibility;
        } else if (viewIsPartiallyHiddenBottom(currentViewRect, viewVisibility)) {

            // view is partially hidden behind the bottom edge
            percents = currentViewRect.bottom * 100 / viewVisibility;
        } else {
            percents = 100;
        }

        // a view without list item never reports full visibility
        if (newData == null && percents == 100) {
            percents--;
        }

        return percents;
    }

    /**
     * Checked only after the top test fails, so a view clipped at both edges is rated by its top.
     */
    private static boolean viewIsPartiallyHiddenBottom(Rect view, int viewHeight) {
        return view.bottom > 0 && view.bottom < viewHeight;
    }

    private static boolean viewIsPartiallyHiddenTop(Rect view) {
        return view.top > 0;
    }
}
