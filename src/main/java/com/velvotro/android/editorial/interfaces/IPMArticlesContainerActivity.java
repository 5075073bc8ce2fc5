/*
 * Declares the callback that opens the finance view for a stock.
 */
package com.velvotro.android.editorial.interfaces;

import java.util.Hashtable;

public interface IPMArticlesContainerActivity {

	public abstract void openFinance(Hashtable stock, String sectionID, boolean showaddstock);
}
