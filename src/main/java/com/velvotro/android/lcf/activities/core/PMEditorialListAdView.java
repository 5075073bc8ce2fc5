/*
 * Loads one banner ad for a section into a reusable ad layout and sets up the popup of actions
 * behind it. getAd creates the ad source, preferences, data service and inflated layout when they
 * are missing, then starts a GetAdLayout task. refresh runs that task again with the section and
 * position saved by the last getAd. The task fetches the ad off the UI thread, logs an impression
 * when the ad has a bitmap, and attaches a tag and click listener on the UI thread; onPostExecute
 * then shows the image. The static context is overwritten by every getAd call and must be an
 * Activity, because it is cast for runOnUiThread and, for the refer button, to PMActivity.
 */
package com.velvotro.android.lcf.activities.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.ads.PMAdvertisement;
import com.velvotro.android.ads.entry.PMGetAds;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.core.ads.PMAdAnalytics;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PMEditorialListAdView {
	
	 //Related to top and bottom Ad Layout
	 
	 ImageView adImage;
	LinearLayout adLayout;
	 /**
	  * Created by the first getAd call and reused after that; GetAdLayout reads it in
	  * doInBackground.
	  */
	 private PMGetAds ads;
	 /**
	  * Static, so every instance shares the context of the most recent getAd call; the task, the
	  * listeners and the dialogs all read it.
	  */
	 private static Context mContext;
	 protected SharedPreferences mSettings;
	 /**
	  * Shared by all instances and created only once, by the first getAd call that finds it null.
	  */
	 protected static PMDataAccessService mBoundDataService;
	 /**
	  * Section and position from the last getAd call, which refresh reuses.
	  */
	 private int _sectionID;
	 private int location;

	 
	/**
	 * Returns the layout at once; the ad image appears only later, when the task's onPostExecute
	 * runs. Position 1 means top and 2 means bottom. Each call returns the same layout, so
	 * repeated calls start another fetch into the one view.
	 */
	public View getAd(Context con, LayoutInflater inflater,int sectionID, int adPosition)
	{
		if(ads == null)
		{
			ads = new PMGetAds(con, PMIDCollections.sqlCollection);	
		}
		
		_sectionID = sectionID;
		location = adPosition;
		
		if(mSettings == null)
			mSettings = con.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
		
		if(mBoundDataService == null)
		{
			mBoundDataService = PMDataAccessService.instance(con, PMIDCollections.sqlCollection);
		}
		
		mContext = con;
		
		// Inflated once per instance; later calls reuse the same layout and image view.
		if(adLayout == null)	
		{
		 //Ad Layout
			adLayout = (LinearLayout)inflater.inflate(R.layout.ad_layout, null);
			adImage = (ImageView)adLayout.findViewById(R.id.ad_image);
		}

		//The first argument is the online flag, currently always 1
		
		new GetAdLayout().execute( 1 , sectionID , adPosition);
		
		adLayout.setFocusable(true);
		adLayout.setFocusableInTouchMode(false);
		return adLayout;
		
	}
	
	/**
	 * Must follow a getAd call, since it relies on the ad source, the layout and the section and
	 * position saved there.
	 */
	public void refresh()
	{
		new GetAdLayout().execute( 1 , _sectionID , location);
	}
	
	/**
	 * Takes the online flag, section id and position, in that order. The result table holds the ad
	 * under "ad" and its bitmap under "image", or is empty when no ad was found.
	 */
	public class GetAdLayout extends AsyncTask<Integer, Integer, Hashtable>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		/**
		 * doInBackground sets mPosition and onPostExecute reads it. onPostExecute sets mAd and the
		 * website button reads it, so that button relies on the post step having run first.
		 */
		Integer mPosition = -1;
		String mUrl = null;
		PMAdvertisement mAd = null;
		@Override
		protected Hashtable doInBackground(Integer... arg0)
		{
			try 
			{
				//execute function
					Integer isOnline = arg0[0];
					Integer sectionId = arg0[1];
					Boolean connected = true;
					if(isOnline == 1)
					{
						connected = false;
					}
					
					mPosition = arg0[2];
					// Only position 2 selects the bottom slot; any other value asks for a top ad.
					// Example: adPosition 2 gives top false and the event location "Bottom".
					Boolean top = true;
					if(mPosition == 2)
					{
						top = false;
					}
					PMAdvertisement ad = ads.getAd(connected,top, sectionId,false);
					
					if(ad != null && mPosition != null)
					{
						Bitmap adBitmap = ad.getBitmap(mContext);

						// An impression is counted only when the ad has a bitmap. The timestamp is
						// in whole seconds, so 5,250 ms gives "5".
						if ( adBitmap != null )
						{
							JSONObject event = new JSONObject();
							try 
							{
								event.put ( "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
								event.put ( "event", "adImpression" );
								event.put ( "adType", "mmabanner" );
								event.put ( "adID", String.valueOf( ad.get_id() ) );
								event.put ( "adLocation", (top ? "Top" : "Bottom")  );
								event.put ( "component", "ads" );
							} 
							catch (JSONException e) 
							{
								PMLog.e("JSON Error", e);
							}
							PMLog.v("Adding adImpression in an Activity");
							PMAnalyticsStore.instance().addEvent ( event );						
						}

					 //once we know it's safe to do so, add the click listener
					View.OnClickListener adListener = new View.OnClickListener() {
							
							public void onClick(View v) {
								{
									
									final Dialog diag = new Dialog(mContext); 
									LinearLayout adPopup = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.polar_ad_popup, null, false);
									TextView description = (TextView)adPopup.findViewById(R.id.textDescription);
									
									// Each of the three buttons becomes visible only in its branch
									// below, when its text is not empty.
									final Button email = (Button)adPopup.findViewById(R.id.btn_emailDetails);
									final Button website = (Button)adPopup.findViewById(R.id.btn_vistWeb);
									final Button refer = (Button)adPopup.findViewById(R.id.btn_referFriend);
									
									//if this was a click, log it.
									
									final Hashtable tag = (Hashtable)v.getTag();
									// The tag read here is the one the UI-thread runnable below
									// sets on adLayout, holding the ad id and "top" or "bottom".
									PMAdAnalytics.recordAdInteraction ( String.valueOf(tag.get("_id")), "click", (String) tag.get("position"));

									// Each button shows only for a text that is not empty.
									if(!"".equals(ad.get_callText()))
									{
										
									}
									if(!"".equals(ad.get_emailText()))
									{
										email.setText(ad.get_emailText());
										email.setVisibility(View.VISIBLE);
														email.setOnClickListener(new View.OnClickListener() {
															
															public void onClick(final View view) {
																final Dialog diagEmail = new Dialog(mContext); 
																LinearLayout emailInput = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.email_input, null, false);
																final Button emailDone = (Button)emailInput.findViewById(R.id.btn_emailDone);
																diagEmail.setTitle("Please provide an email address");
																diagEmail.setContentView(emailInput);
																diagEmail.show();
																emailDone.setFocusable(true);
																emailDone.setOnClickListener(new View.OnClickListener() {
																	
																	public void onClick(View v) {
																		{
																			
																			// The report and the form post run on a separate
																			// thread so the network request stays off the UI
																			// thread; the outer popup is dismissed at once
																			// without waiting for it.
																			Thread th = new Thread()
																			{
																				@Override
																				public void run()
																				{
																					PMAdAnalytics.recordAdInteraction(String.valueOf(tag.get("_id")), "emailMeDetails", (String) tag.get("position") );

																					List<NameValuePair> nameValuePostBody = new ArrayList<NameValuePair>();
																		
																					nameValuePostBody.add(new BasicNameValuePair("ad_id", String.valueOf(tag.get("_id"))));
																					nameValuePostBody.add(new BasicNameValuePair("email_address", ((EditText)emailInput.findViewById(R.id.email)).getText().toString()));
																					
																					// Posts the ad id and the typed address with the
																					// subHash stored in lcfPreferences, which is null if
																					// it was never saved.
																					PMMobileReqRes.mobileReq(nameValuePostBody, "mobileads", "emailMeDetails", mSettings.getString("subHash", null));

																					diagEmail.dismiss();
																				}
																			};		
																			th.start();
																			diag.dismiss();
																		}
																	}
																});
															}
														});
									}
									if(!"".equals(ad.get_websiteVisitText()))
									{
										website.setFocusableInTouchMode(true);
										website.setFocusable(true);
										website.setText(ad.get_websiteVisitText());
										website.setVisibility(View.VISIBLE);
														website.setOnClickListener(new View.OnClickListener() {
										
															public void onClick(View view) {
																{
																	PMAdAnalytics.recordAdInteraction ( String.valueOf(tag.get("_id")), "visitWebsite", (String) tag.get("position"));
																	
																	// Reads the website from mAd, the ad stored by
																	// onPostExecute, not from the local ad.
																	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.get_website()));
																    mContext.startActivity(myIntent);
																	diag.dismiss();
															    }
															}
														});
									}
									if (!"".equals(ad.getReferFriendText()))
									{
										refer.setFocusable(true);
										refer.setText(ad.getReferFriendText());
										refer.setVisibility(View.VISIBLE);
										refer.setOnClickListener( new View.OnClickListener() {

												public void onClick(View view) {
													{
														PMAdAnalytics.recordAdInteraction ( String.valueOf(tag.get("_id")), "referFriend", (String) tag.get("position"));
														
														// Opens the email app with no preset recipients and
														// with the ad's referral subject and body; this
														// needs mContext to be a PMActivity.
														SpannableStringBuilder friendBody = new SpannableStringBuilder (ad.getReferFriendEmailBody());														
														((PMActivity)mContext).startEmailIntent( new String[] {}, ad.getReferFriendEmailSubject(), friendBody, "plain/text", "Send referal email" );

														//Launches the email app with the referral details filled in.
													}
												}
											});
									}

									// The popup title is the company and its body is the
									// description; the website button then takes focus.
									description.setText(ad.get_description());
									diag.setTitle(ad.get_company());
									diag.setContentView(adPopup);
									diag.show();
									website.requestFocus();
								}
							}
						};

					//add it to the container.
									final Hashtable tag = new Hashtable();
									tag.put("_id", ad.get_id());

					// The tag and listener are applied on the UI thread, before onPostExecute
					// makes the layout visible.
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
					// Positions other than 1 and 2 get neither tag nor listener, so such an ad
					// stays unclickable.
					switch(mPosition)
					{
					case 1:
							adLayout.setOnClickListener(adListener);
							tag.put("position", "top");
							adLayout.setTag(tag);
							adLayout.setFocusable(true);
							adLayout.setFocusable(true);

						break;
					case 2:
							adLayout.setOnClickListener(adListener);
							tag.put("position", "bottom");
							adLayout.setTag(tag);
							adLayout.setFocusable(true);
							adLayout.setFocusable(true);
						break;
					}	
						}
					});
					
					}
					
					// An empty table, not null, signals that no ad was found; onPostExecute tests
					// its size before reading it.
					Hashtable hashtable = new Hashtable();
					if(ad != null)
					{
						Bitmap adBitmap = ad.getBitmap( mContext ) ;
						hashtable.put("ad", ad);
						hashtable.put("image",adBitmap);
					}
					return hashtable;	
					
			}
			
			catch(Exception err)
			{
				PMLog.e("Article container getAds " + err.toString());
			}
			return null;
		
		}
		@Override
		protected void onPostExecute(Hashtable ads)
		{
			try
			{
				if(ads.size() > 0 )
				{
					PMAdvertisement ad = (PMAdvertisement)ads.get("ad");
					Bitmap adBitmap = (Bitmap)ads.get("image");
					if(ad != null)
					{
						mAd = ad;
						// The image is shown only for positions 1 and 2; for any other value the
						// layout's visibility is left unchanged.
						switch(mPosition)
						{
						case 1:
									adImage.setImageBitmap(adBitmap);
									adImage.setVisibility(View.VISIBLE);
									adLayout.setVisibility(View.VISIBLE);
							break;
						case 2:
									adImage.setImageBitmap(adBitmap);
									adImage.setVisibility(View.VISIBLE);
									adLayout.setVisibility(View.VISIBLE);
							break;
						}
					}
				}	
			}
			catch(Exception err)
			{
				PMLog.e("Article container " + err.toString());
			}
		}
	}

}
