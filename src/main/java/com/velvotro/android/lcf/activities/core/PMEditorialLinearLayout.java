package com.velvotro.android.lcf.activities.core;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.lcf.tools.PMCreateDynamicView;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * createDyn is static, so every instance shares it; layout maps each uid that this instance was
 * asked for to its placeholder.
 */
public class PMEditorialLinearLayout 
{
	static PMCreateDynamicView createDyn = new PMCreateDynamicView();
	Hashtable layout = new Hashtable();
	Context _con;
	String _url;
	JSONObject _table;
	
	/**
	 * Returns a loading placeholder immediately and fills it in asynchronously with the built
	 * view.
	 */
	public View getLayout(String uid, Context con, JSONObject table, String url)
	{		
		LinearLayout x = new LinearLayout(con);
        x.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        x.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar bar = new ProgressBar(con);
        bar.setLayoutParams(new AbsListView.LayoutParams(25, 25));
        TextView text = new TextView(con);
        text.setPadding(5, 0, 0, 0);
		text.setText("Loading game data ...");
		text.setTextColor(Color.BLACK);
		
        x.addView(bar);
        x.addView(text);
        
        layout.put(uid, x);
		
		// Stored on the instance; each task takes its own copy when it is created, so a second
		// getLayout call does not change what the earlier task builds.
		_con = con;
		_url = url;
		_table = table;
        
		try
		{
			GetAdLayout layout = new GetAdLayout();
			layout.setHolderView(x);
			layout.execute((Void[]) null);
		}
		catch(Exception err)
		{
			PMLog.e(err.toString());
		}
		
		return x;
	}
	
	public class GetAdLayout extends AsyncTask<Void, Void, View>
	{
		LinearLayout holder;
		JSONObject table = _table;
		Context con = _con;
		String url = _url;
		
		public void setHolderView(LinearLayout v)
		{
			holder = v;
		}
		
		@Override
		protected void onPostExecute(View ads)
		{
			// The placeholder's spinner and text are replaced by the built view.
			holder.removeAllViews();
			holder.addView(ads);
		}
		
		@Override
		protected View doInBackground(Void... params)
		{
			return createDyn.createDynamicView(table, con, url, false, false, null);
		}
	}
}
