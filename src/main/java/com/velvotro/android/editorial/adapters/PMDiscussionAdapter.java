package com.velvotro.android.editorial.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.sharing.Twitter;
import com.velvotro.android.tools.PMDirectImageDownloadThread;

import java.util.Hashtable;
import java.util.List;

/**
 * Adapter for a read-only list of Twitter statuses; each row shows the screen name, the status
 * text and a profile image fetched by one background download thread started in the constructor.
 */
public class PMDiscussionAdapter extends BaseAdapter {

	PMDirectImageDownloadThread didt = new PMDirectImageDownloadThread();
	static Hashtable images = new Hashtable();
	LayoutInflater _inflate; 
	Context context;
	List<Twitter.Status> itemsList;
	Hashtable _layoutIDS;
	int rowResID;
	View topAd, bottomAd;

	/**
	 * Receiver class to receive the response from the download Image thread.
	 */
	public class receiverImage extends BroadcastReceiver{

		ImageView _holder;
		public void imageView(ImageView view){
			_holder = view;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// The bitmap arrives in the "image" extra of the intent handed to the download thread.
			Bitmap bitmap = (Bitmap) extras.get("image");
			_holder.setImageBitmap(bitmap);

			// Unregisters so per-row receivers do not pile up after their image has arrived.
			context.unregisterReceiver(this);
		}
	}

	/**
	 * layoutIDS maps names such as "discussion", "userName" and "NOTIFICATION_ICON" to resource
	 * IDs, and every lookup casts the value to Integer.
	 */
	public PMDiscussionAdapter(Context ctx, List<Twitter.Status> values, Hashtable layoutIDS) {

		this.context = ctx;
		this.itemsList = values;
		this._layoutIDS = layoutIDS; 
		this._inflate = LayoutInflater.from(ctx);
		didt.setContext(ctx);
		// The download thread is started once per adapter, and every row request is queued on it.
		didt.start();
	}
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return itemsList!= null ? itemsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return this.itemsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are display-only and cannot be selected or clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Twitter.Status status = itemsList.get(position);

		LinearLayout layout;
		ViewHolder holder;

		// Inflate a new row or reuse the recycled one.
		if (convertView == null) {
			holder = new ViewHolder();
			layout= (LinearLayout) _inflate.inflate((Integer)_layoutIDS.get("discussion"), null);
			holder.userName = (TextView)layout.findViewById((Integer)_layoutIDS.get("userName"));
			holder.comment = (TextView)layout.findViewById((Integer)_layoutIDS.get("discussionText"));
			holder.image = (ImageView)layout.findViewById((Integer)_layoutIDS.get("userImage"));
			// Shows the placeholder icon until the downloaded bitmap replaces it.
			holder.image.setImageResource((Integer)_layoutIDS.get("NOTIFICATION_ICON"));
			layout.setTag(holder);
		} else {
			// Gets the view holder instance stored with the view item.
			layout = (LinearLayout) convertView;
			holder = (ViewHolder) convertView.getTag();
			// A recycled row is reset to the placeholder so it does not keep showing the previous
			// user's image while the new one loads.
			holder.image.setImageResource((Integer)_layoutIDS.get("NOTIFICATION_ICON"));
		}

		/**
		 * Display the user's screen name.
		 */
		holder.userName.setText(status.getUser().getScreenName());

		/**
		 * Download the profile image from the URL to display on the ImageView.
		 */
		Hashtable params = new Hashtable();
		// Displays the image on the ImageView control of the row.
		params.put("imageView", holder.image);
		// Current item details
		params.put("url", status.getUser().getProfileImageUrl().toString());
		params.put("fileName", status.getUser().getScreenName());
		
		// Every getView call registers a new receiver, and each one is removed only when its image
		// broadcast arrives.
		receiverImage receiverObject = new receiverImage();
		receiverObject.imageView(holder.image);
		// A broadcast action of this row's own, so each receiver answers only its image.
		String uniqueID = PMStringHelper.uniqueAction();
		Intent intent = new Intent(uniqueID);
		context.registerReceiver(receiverObject, new IntentFilter(uniqueID));
		params.put("intent", intent);
		didt.addImage(params);

		/**
		 * Display the comment text.
		 */
		holder.comment.setText(status.getText());

		return layout;
	}
	/**
	 * Caches the row's child views in the row's tag so a recycled row skips the findViewById
	 * calls.
	 */
	private class ViewHolder{

		TextView userName;
		TextView comment;
		ImageView image;
		LinearLayout holderView;
	}

	@Override
	public int getViewTypeCount() {
		return 11;
	}
}
