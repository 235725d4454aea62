/*
 * Checks that ColumnGridLayoutManager replaces the column count it was given with one fitted to
 * the RecyclerView's width once layout has run, and that the fitted count survives detaching and
 * reattaching. Each test attaches a RecyclerView of fixed pixel width, idles the main looper so
 * layout runs, then reads the span count.
 */
package com.ralvitix.jordandev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A 1080 pixel reference and 3 asked columns make 360 pixel tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest
{
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and root.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);

    private RecyclerView attach(int width)
    {
        activity.setContentView(root);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView)
    {
        return ((ColumnGridLayoutManager)recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void picksTheCountWhoseTileIsNearestTheReferenceAfterTheFirstLayout()
    {
        RecyclerView wide = attach(1920);
        // Layout has not run yet, so the count is still the 3 passed to the constructor.
        assertEquals(3, spanCount(wide));
        shadowOf(Looper.getMainLooper()).idle();
        // 1920 / 5 = 384 is 24 off 360, while 1920 / 6 = 320 is 40 off, so 5 wins.
        assertEquals(5, spanCount(wide));

        root.removeAllViews();
        RecyclerView wider = attach(2880);
        shadowOf(Looper.getMainLooper()).idle();
        // 2880 / 8 = 360 matches the reference exactly.
        assertEquals(8, spanCount(wider));
    }

    @Test
    public void keepsTheCountAfterAReattach()
    {
        RecyclerView recyclerView = attach(1920);
        shadowOf(Looper.getMainLooper()).idle();
        for (int attach = 0; attach < 2; attach++)
        {
            root.removeView(recyclerView);
            // addView without params reuses the view's existing layout params, so the width stays
            // 1920 on every reattach.
            root.addView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, spanCount(recyclerView));
        }
    }
}
