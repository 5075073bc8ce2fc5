/*
 * Declares one callback, highlightView, applied to a passed view.
 */
package com.velvotro.android.lcf.views;

import android.view.View;

public interface PMHighlightableView {
	public void highlightView(View v);
}
