/*
 * Rewrites the update-time label in a section header on each broadcast. Both setters must be
 * called first, and the label text is recomputed from the same stored time string every time
 * through PMStringHelper.getUpdatedInHMS.
 */
package com.velvotro.android.lcf.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.lcf.R;

public class PMRefreshHeaderUpdateTime extends BroadcastReceiver  {
	
	public LinearLayout _sectionHeader;
	public String _updateTime;

	public void setSectionHeaderLayout(LinearLayout lay){
		_sectionHeader = lay;
	}
	
	public void setUpdateTime (String time){
		_updateTime = time;
	}
	
	public void onReceive(Context con, Intent inte) {
		TextView sectionUpdate = (TextView)_sectionHeader.findViewById (R.id.section_header_update);
		sectionUpdate.setText (PMStringHelper.getUpdatedInHMS(_updateTime));
	}

}
