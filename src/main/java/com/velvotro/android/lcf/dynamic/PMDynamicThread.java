/*
 * Builds one control per entry of a JSON layout array on a background thread and adds each control
 * to a shared LinearLayout. When it finishes, it broadcasts the callback action to signal
 * completion. All settings live in static fields, so every instance shares them, and the setters
 * must run before start(). On any exception it hides progress and clears the busy flag, so the
 * context must be a PMActivity.
 */
package com.velvotro.android.lcf.dynamic;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.tools.PMCreateDynamicView;

import org.json.JSONArray;

public class PMDynamicThread extends Thread{
	private static LinearLayout returnView;
	private static JSONArray json;
	private static String broadcastFilter;
	private static Context mContext;
	private static String currentTab;

	/**
	 * Builds the controls of the JSON layout into the return view
	 */
	public void run(){
		try{
			PMCreateDynamicView dynamic = new PMCreateDynamicView();
			dynamic.mCurrentShortName = currentTab;
			// prepare() throws if the thread already has a Looper, so it is called only when there
			// is none.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			for(int r = 0; r < json.length(); r++){
				returnView.addView(dynamic.getControl(mContext, json.getJSONObject(r), returnView, null));
			}
			Intent intent = new Intent(broadcastFilter);
			mContext.sendBroadcast(intent, null);
			
		}
		catch(Exception err){
			((PMActivity) mContext).hideProgress();
			((PMActivity) mContext).setBusyLoad(false);
		}
	}

	public void setCallback(String filter){
		broadcastFilter = filter;
	}

	public void setJSONArray(JSONArray layout){
		json = layout;
	}

	public void setContext(Context con){
		mContext = con;
	}

	public void setReturnView(LinearLayout returnV){
		returnView = returnV;
	}

	public void setCurrentTab(String tab){
		currentTab = tab;
	}

	public LinearLayout getReturnView(){
		return returnView;
	}

}
