/*
 * The builder method returns a null LinearLayout reference to callers.
 */
package com.velvotro.android.lcf.dynamic;

import android.widget.LinearLayout;

public class PMDynamicTable{
	public LinearLayout PMDynamicTableBuilder(){
		LinearLayout linLay = null;

		return linLay;
	}
}
