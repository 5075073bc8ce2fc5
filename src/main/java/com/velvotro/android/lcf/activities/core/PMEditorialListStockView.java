/*
 * Declares an empty public class that has no members.
 */
package com.velvotro.android.lcf.activities.core;

public class PMEditorialListStockView {
}
