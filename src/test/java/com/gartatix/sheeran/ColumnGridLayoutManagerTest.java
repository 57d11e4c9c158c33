/*
 * Checks ColumnGridLayoutManager's span count on two screen configurations. It lays out a
 * RecyclerView in a bare Activity, detaches the view and attaches it again, then reads the count.
 */
package com.gartatix.sheeran;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private static int spanCountAfterLayout() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView recyclerView = new RecyclerView(activity);
		final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		// Before the view is attached, computeSpanCount(2) gives 2 back unchanged.
		assertEquals(2, layoutManager.computeSpanCount(2));
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		// Idling runs the layout pass that was posted to the main looper.
		Host.idle();
		// Attached again, the count is worked out from the given 2 once more.
		activity.setContentView(new View(activity));
		activity.setContentView(recyclerView);
		Host.idle();
		return layoutManager.getSpanCount();
	}

	/**
	 * xxhdpi is 3 pixels per dp, so w600dp gives the 1800 pixels the comment below uses.
	 */
	@Test
	@Config(qualifiers = "w600dp-h1000dp-large-xxhdpi")
	public void largeScreenGetsColumnsCloseToTheReferenceWidth() {
		// 1800 pixels wide, a reference width of 1200: the comment's example, 3 spans.
		assertEquals(3, spanCountAfterLayout());
	}

	@Test
	@Config(qualifiers = "w600dp-h1000dp-normal-xxhdpi")
	public void normalScreenKeepsTheGivenCount() {
		assertEquals(2, spanCountAfterLayout());
	}

}
