package com.velvotro.android.lcf.activities.sport;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller of a flex row of scoreboards; once laid out it shows the row's child at
 * the default position.
 */
public class PMScoreboardScroller extends HorizontalScrollView {

	private final int mDefaultPosition;
	private boolean mPositioned = false;

	public PMScoreboardScroller(Context context, int defaultPosition) {
		super(context);
		mDefaultPosition = defaultPosition;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Scrolls once, at the first layout where the row has a child at the default position.
		// Later layouts leave the user's scroll alone. Until the child exists, every layout tries
		// again.
		if (!mPositioned && getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			ViewGroup row = (ViewGroup) getChildAt(0);
			if (mDefaultPosition < row.getChildCount()) {
				View child = row.getChildAt(mDefaultPosition);
				scrollTo(child.getLeft(), 0);
				mPositioned = true;
			}
		}
	}
}
