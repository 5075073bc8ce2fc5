/*
 * Declares the callbacks an activity provides for a busy flag and for showing or hiding progress.
 */
package com.velvotro.android.editorial.interfaces;

import android.content.Context;

public interface IPMActivity {

	public abstract void setBusyLoad(boolean busy);
	public abstract void hideProgress();
	public abstract void showProgress(int resIDStr, Context context);
}
