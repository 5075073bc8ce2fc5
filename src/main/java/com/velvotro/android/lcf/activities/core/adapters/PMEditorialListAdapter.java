/*
 * Supplies the rows of a ListView from a list of hashtables that describe mixed content: article
 * and video stubs, finance and stock-search widgets, a footer, ads, server-built flex layouts,
 * linear layouts, headers and plain text. getView asks getItemViewType to map each row's "type"
 * and "name" to one of twelve view codes, then hands the row to the builder for that code. Article
 * and video rows keep a ViewHolder inside a tag hashtable, with the live stub under
 * "editorialDetails". Dynamic and linear-layout rows are kept in the layout hashtable and reused
 * by key. Thumbnails go through the static images cache or a download queue. Clicking a stub sets
 * its "_read" to "1" and recolours the row.
 */
package com.velvotro.android.lcf.activities.core.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.finance.views.PMEditorialListFooterView;
import com.velvotro.android.finance.views.PMEditorialListStockSearch;
import com.velvotro.android.finance.views.PMEditorialListStockView;
import com.velvotro.android.editorial.activities.PMArticlesContainerActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMDashBoardActivity;
import com.velvotro.android.lcf.activities.core.PMEditorialLinearLayout;
import com.velvotro.android.lcf.activities.core.PMEditorialListAdView;
import com.velvotro.android.lcf.activities.core.PMEditorialListHeaderView;
import com.velvotro.android.lcf.receivers.PMImageDownloadReceiver;
import com.velvotro.android.lcf.tools.PMCreateDynamicView;
import com.velvotro.android.lcf.tools.PMVideoAlertDialog;
import com.velvotro.android.lcf.tools.PMVideoPlayer;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Customized list object to hold the ListOfArticles as items to be rendered.
 * 
 */
public class PMEditorialListAdapter extends BaseAdapter {
	
	/**
	 * Built once in the constructor; cases 1, 2 and 7 of getView use it, while the article and
	 * video builders take a fresh inflater from the context.
	 */
	LayoutInflater _inflate;
   Context context;
   /**
    * Layout resource inflated for both article and video rows, so it must contain the
    * article_date, article_summary, article_title, article_thumb, article_thumb_layout and
    * article_read_star ids.
    */
   int rowResID;
   /**
    * Held as given by the caller; getCount reports 0 when it is null.
    */
   ArrayList<Hashtable> itemsList;
   //images stores a hashtable of images, indexed by the ID number of the image stubs
   static Hashtable images = new Hashtable ();  
   /**
    * Shared builder for flex layouts; case 5 switches its embedded flex ads off only for the
    * duration of one build.
    */
   static PMCreateDynamicView createDynamic = new PMCreateDynamicView();
   // Having the rendered layouts added in a hashtable for reusability.
   Hashtable layout = new Hashtable ();
   /**
    * Helper that builds the code 6 header rows.
    */
   PMEditorialListHeaderView headerView = new PMEditorialListHeaderView();
   PMEditorialListAdView adView = new PMEditorialListAdView();
   /**
    * Helpers for code 1 (finance), code 2 (search bar) and code 3 (footer) rows.
    */
   PMEditorialListStockView stockView = new PMEditorialListStockView();
   PMEditorialListStockSearch stockSearch = new PMEditorialListStockSearch();
   PMEditorialListFooterView footerView = new PMEditorialListFooterView();
   /**
    * Ad rows kept after their first creation in case 9 so later binds return the same view.
    */
   View topAd,bottomAd;
   Vector stockViews = new Vector();
   
   Hashtable layoutArrays = new Hashtable();
   
   
   // Constant Color State declarations;
   protected static ColorStateList sectionHeaderCSL = new ColorStateList(new int[][] {
         new int[]{android.R.attr.state_selected}, // selected
         new int[]{android.R.attr.state_pressed}, // pressed
         new int[]{android.R.attr.state_focused}, // focused
         new int[]{} // default
    },
        new int[] {
              Color.BLACK,
              Color.BLACK,
              Color.BLACK,
              Color.BLACK
         }
    );
   /**
    * Black text in every state except pressed, which turns white; ColorStateList takes the first
    * matching state set, so the empty default set has to stay last.
    */
   protected static ColorStateList unreadCSL = new ColorStateList(new int[][] {
         new int[]{android.R.attr.state_selected}, // selected
         new int[]{android.R.attr.state_pressed}, // pressed
         new int[]{android.R.attr.state_focused}, // focused
         new int[]{} // default
    },
        new int[] {
              Color.rgb(000, 000, 000),
              Color.rgb(255, 255, 255),
              Color.rgb(000, 000, 000),
              Color.rgb(000, 000, 000)
         }
    );
   /**
    * Grey 114 for rows whose stub has "_read" equal to "1", white while pressed.
    */
   protected static ColorStateList readCSL = new ColorStateList(new int[][] {
         new int[]{android.R.attr.state_selected}, // selected
         new int[]{android.R.attr.state_pressed}, // pressed
         new int[]{android.R.attr.state_focused}, // focused
         new int[]{} // default
    },
        new int[] {
              Color.rgb(114, 114, 114),
              Color.rgb(255, 255, 255),
              Color.rgb(114, 114, 114),
              Color.rgb(114, 114, 114)
         }
    );
   /**
    * Date colour for unread rows: grey 102, white while pressed.
    */
   protected static ColorStateList unreadDateCSL = new ColorStateList(new int[][] {
         new int[]{android.R.attr.state_selected}, // selected
         new int[]{android.R.attr.state_pressed}, // pressed
         new int[]{android.R.attr.state_focused}, // focused
         new int[]{} // default
    },
        new int[] {
              Color.rgb(102, 102, 102),
              Color.rgb(255, 255, 255),
              Color.rgb(102, 102, 102),
              Color.rgb(102, 102, 102)
         }
    );
   /**
    * Date colour for read rows; same values as readCSL.
    */
   protected static ColorStateList readDateCSL = new ColorStateList(new int[][] {
         new int[]{android.R.attr.state_selected}, // selected
         new int[]{android.R.attr.state_pressed}, // pressed
         new int[]{android.R.attr.state_focused}, // focused
         new int[]{} // default
    },
        new int[] {
              Color.rgb(114, 114, 114),
              Color.rgb(255, 255, 255),
              Color.rgb(114, 114, 114),
              Color.rgb(114, 114, 114)
         }
    );
	
	/** 
	 * Constructor for the list initializes the Context objects, and itemsList (items to be shown) on lists
	 *  
	 * @param currContext
	 * @param row
	 * @param list
	 */
	public PMEditorialListAdapter (Context currContext, int row, ArrayList<Hashtable> list) {
		//Initialize
		context = currContext;
		rowResID = row;
		itemsList = list;
		// The inflater depends on the context, so context must be assigned before this line.
		_inflate = LayoutInflater.from(context);
		
	}
	
	/**
	 * Count of number of elements in the list
	 */
   public int getCount() {
      // A null list yields an empty ListView instead of an exception here.
      return itemsList != null?itemsList.size():0;
   }

   /**
    * The item in the position specified
    */
   public Object getItem(int position) {
      return itemsList.get(position);
   }

   /**
    * Position as identifier for the item in the list
    */
   public long getItemId(int position) {
      // Ids are plain positions, so they shift when the list is reordered.
      return position;
   }
   
   /**
    * Chooses a builder from getItemViewType; each branch either reuses convertView or replaces it.
    * Since getItemViewType returns only codes 0 to 11, the default branch is not reached.
    */
   public View getView(int position, View convertView, ViewGroup parent) {
   	Hashtable stub =  itemsList.get(position);
   	View layout = null;
   	switch (this.getItemViewType(position)) {
   		case 0: convertView = this.getArticleStubView(stub,convertView,parent);
   					 break;
   		// The stub's "customizable" value "1" becomes true; any other value, including a missing
   		// one, becomes false.
   		case 1: convertView = stockView.getStockView(convertView, stub, context, _inflate, (String) stub.get("sectionID"),
   					"1".equals(stub.get("customizable")), position, PMIDCollections.sqlCollection);
   					break;
   		// The search bar is built only when no recycled view is passed in; a recycled view of this
   		// type is returned unchanged.
   		case 2: if (convertView == null)
   					convertView = stockSearch.getStockSearch(context, _inflate, (String) stub.get("sectionID"), PMIDCollections.sqlCollection);
   					break;
			case 3: convertView = footerView.getFooterView(context, convertView, R.drawable.black, PMIDCollections.sqlCollection);
					break;
			case 4: ((Integer) stub.get("pmLocation")).intValue();
							// falls through to the dynamic view
			// A recycled row is rebuilt unless it is the one built for this stub.
			case 5: if(convertView == null || convertView != this.layout.get(String.valueOf(stub.get("viewAccessKey")))) {
						// The key defaults to viewAccessKey. The branch below runs only when
						// "protected" is not "0" and "active" is "0". Inside it "active" cannot be
						// "1", so viewAccessKeyAlt is chosen; for example protected "1", active
						// "0" gives viewAccessKeyAlt.
						String viewURL =  (String)stub.get("viewAccessKey");
						String isProtected = (String)stub.get("protected");
						String sectionID = (String)stub.get("sectionID");
						String isActive = (String)stub.get("active");
						
						if(!isProtected.equals("0") && isActive.equals("0")){
							if(isProtected.equals("1") && isActive.equals("1"))
								viewURL =  (String)stub.get("viewAccessKey");
							else viewURL =  (String)stub.get("viewAccessKeyAlt");
						}
						// The request helper is set up with this context before its flex layout
						// JSON is fetched for the chosen key.
						PMMobileReqRes.instance(context, PMIDCollections.sqlCollection);
						JSONObject flexLayout = PMMobileReqRes.getFlexLayout(viewURL, context, null);
						
						// Without layout JSON the row becomes an empty View, which is still cached
						// below under the key.
						if(flexLayout == null){
							layout = new View(context);
						} else{
							((PMDashBoardActivity) context).setDynamicURL(viewURL);
							// Ads embedded in the flex layout are disabled only around this build
							// and enabled again after it, so later uses of the shared static
							// builder are not affected.
							createDynamic.disableEmbeddedFlexAds(true);
							layout = createDynamic.createDynamicView(flexLayout, context,viewURL,false,false,sectionID);
							createDynamic.disableEmbeddedFlexAds(false);
							((PMDashBoardActivity) context).addDynamicView(viewURL,layout);
						}
						convertView = layout;
						// Cached under viewAccessKey even when viewAccessKeyAlt was fetched, so
						// the identity check on the case line matches on the next bind.
						this.layout.put(String.valueOf(stub.get("viewAccessKey")), layout);
					}
					break;
			case 6: convertView = headerView.getHeaderView(stub, convertView, context, parent);
					break;
			// A new header is inflated on every bind and convertView is ignored; the stub's "tag"
			// JSON is attached to the TextView.
			case 7: TextView header = (TextView) _inflate.inflate(R.layout.dynamic_header, null);
					header.setText((String) stub.get("text"));
					header.setTag((JSONObject) stub.get("tag"));
					header.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.section_header_noclick));
					convertView = header;
					break;
						
			// Created on every bind but used only when the uid is not yet cached.
			case 8: PMEditorialLinearLayout dynLinLay = new PMEditorialLinearLayout();
							
					   	// A cache hit returns the stored view for this uid whatever convertView
					   	// holds, so each uid maps to one view instance.
					   	if(this.layout.containsKey((String) stub.get("uid")) ) {
							   layout = (View) this.layout.get(stub.get("uid"));
					   		if(convertView != null && convertView == layout) {
				   				//Already showing the stored layout, keep it
				   				
				   			} else {
					   			//Set the stored layout to be returned
				   				convertView = layout;
				   			}
				   		} else {
				   			this.layout.put((String) stub.get("uid") , dynLinLay.getLayout((String) stub.get("uid"), context, (JSONObject) stub.get("tag"), (String) stub.get("url")));
				   			convertView = (View) this.layout.get((String) stub.get("uid"));
				   		}
				   	
						break;
						
			// Only a "TOP" location gets an ad view; any other location gets an empty row. Once
			// topAd exists, it is reused rather than creating a new ad.
			case 9: boolean isTopAd = ((String) stub.get("pmLocation")).equals("TOP");
							if(isTopAd == false) {
								convertView = new View(context);
							} else if((topAd != null || !isTopAd) && (bottomAd != null || isTopAd)) {
								convertView = isTopAd ? topAd : bottomAd;
							} else {
								PMAdLayout layoutAd = new PMAdLayout(context, null);
								// The stub's "sectionID" is read as an Integer here, while other
								// cases read it as a String.
								LinearLayout adLayout = layoutAd.createAd(isTopAd, false, context, (String) stub.get("url"), (Integer) stub.get("sectionID"), true);
								if(((String) stub.get("pmLocation")).equals("TOP")) {
									topAd = adLayout;
								} else {
									bottomAd = adLayout;
								}
								convertView = adLayout;
							}
							break;
							
			// Plain centred text from the stub's "text"; a new view is made on every bind.
			case 10: TextView textView = new TextView(context);
							textView.setText((String) stub.get("text"));
							textView.setGravity(Gravity.CENTER_HORIZONTAL);
							convertView = textView;
							break;
			
			case 11: convertView = this.getVideoStubView(stub,convertView,parent);
							break;
						
			default: convertView = null; break;
		}
   	
   	return convertView;
   }
   
   /**
    * Number of different kinds of views the list is going to have
    */
   public int getViewTypeCount() {
       // Must cover codes 0 to 11 from getItemViewType, because ListView recycles views only among
       // rows that share a type.
       return 12;
   }

   /**
    *  All items might not be enabled, hence return all enabled false
    */
   public boolean areAllItemsEnabled()
   {
       return false;
   }

   /**
    * No item is enabled; the rows handle their own clicks
    */
   public boolean isEnabled(int position)
   {
       // Returning false keeps ListView from handling row clicks; the stub rows handle clicks
       // through their own listeners set in the builders.
       return false;
   }
   
   @Override
   public int getItemViewType(int position) {
   	// Both start empty, so a row without usable values falls through to code 6.
   	String type = "";
   	String name="";
   	
   	// A row with no top-level "type" wraps its stub one level down; the loop keeps the values from
   	// the last key, so such a row is expected to hold a single stub.
   	if(itemsList.get(position).get("type") == null) {
   		 Set articleStubK = itemsList.get(position).keySet();
   		 Object[] articleStubKeys = articleStubK.toArray();
   		 Hashtable<String,Hashtable> articleStub = new Hashtable();
   		 for (Object articleStubKey : articleStubKeys) {
   			 Hashtable articleStubHT = (Hashtable) itemsList.get(position).get((String) articleStubKey);
   			 type = articleStubHT.get("type").toString();
   			 name = articleStubHT.get("name").toString();
   		 }
   	} else {
   		type = (String) itemsList.get(position).get("type");
   		name = (String) itemsList.get(position).get("name");
   	}
   	
   	// Editorial rows split by name: articleStub is code 0, videoStub is code 11, and any other
   	// name is code 6.
   	if(type.equals("editorial")){
        if (name.equals("editorial::articleStub")) {
        	return 0;
        } else if (name.equals("editorial::videoStub")) {
        	return 11;
        } else {
        
        	return 6;
        }
   	} else {
      if ("finance".equals(type)) {
     	 return 1;
   	   } else if ("searchBar".equals(type)) {
   		   return 2;
   	   } else if ("footer".equals(type)) {
   		   return 3;
   	   } else if ("ad".equals(type)) {
   		   return 4;
   	   } else if ("dynamic".equals(type)) {
   		   return 5;
   	   } else if ("headerView".equals(type)) {
   		   return 7;
   	   } else if ("dynamicLinear".equals(type)) {
   		   return 8;
   	   } else if ("dynamicAd".equals(type)) {
   		   return 9;
   	   } else if ("textView".equals(type)) {
   		   return 10;
   	   }
      
      // Any unrecognised type, including an empty one, is shown as a code 6 header.
      return 6;
   	}
   }
   
   /**
    * Child views of an article or video row, found once when the row is inflated and then reused
    * on every bind through the tag hashtable.
    */
   public class ViewHolder { 
      TextView articleTitle;
      TextView articleDate;
      TextView articleSummary;
      ImageView thumb;
      LinearLayout thumblayout;
      String imageName;
      String sectionID;
      LinearLayout readStar;
   }
   
   /**
    *  Gets images for view holder
    *   
    *  <p>
    * 	Images have a caption and a thumbnail view. Since only thumbnail views are needed.
    *  <p>
    *  
    * 	If more than one image needs to be displayed you can get another image stub and store in another thumb.<br>
    *  For example: the person viewing needs to have both images side by side 	   
    */
   private void getImagesForStub(Hashtable stubHT, ViewHolder viewhold){
	   // Any image stub without a thumbnail sets this to false. For example, with images [A
	   // hasThumb "1", B hasThumb "0"], A shows its thumb and B then hides it, so the row ends
	   // with no thumb. An empty images list also hides it.
	   boolean hasImage = true; //Assume there is a thumb first
		ArrayList<Hashtable> mImageStubsInArticleArray = (ArrayList<Hashtable>) stubHT.get("images");
		
		//IMAGE STUBS FOR ARTICLES
		if(mImageStubsInArticleArray.size() > 0)
			for (Hashtable imageStubHT : mImageStubsInArticleArray) {
				// Each entry of the images list is a hashtable that wraps the image stub under its
				// own key.
				Set keySet = imageStubHT.keySet();
				Object[] keys = keySet.toArray();
			
				for (Object key : keys) {
					String keyStr = (String) key;
					Hashtable imageStub = (Hashtable) imageStubHT.get(keyStr);
					PMLog.v("Image stub " + keyStr);
					String imageStubID = (String) imageStub.get("id");
					boolean hasThumb = ((String) imageStub.get("hasThumb")).equals("1");
					if( hasThumb ){
						viewhold.imageName = imageStubID;
						// On a cache miss the placeholder is shown, a receiver holding the thumb
						// is registered for an action equal to the image id, and a block with the
						// matching intent is queued.
						if(!images.containsKey(imageStubID)){
							PMLog.v("Not contained");
							//register receiver for the downloaded image
							PMImageDownloadReceiver receiver = new PMImageDownloadReceiver();
							String filerName =imageStubID;
							IntentFilter filter = new IntentFilter(filerName);
							viewhold.thumb.setTag(imageStubID);
							receiver.setImageHolder(viewhold.thumb);
							context.registerReceiver(receiver, filter);
							Hashtable block = new Hashtable();
							Intent intent = new Intent(filerName);
							block.put("intent", intent);
							block.put("image", imageStub);
							block.put("isDynamic", "false");
							block.put("imageCollection", images);
							viewhold.thumb.setImageResource(R.drawable.image_placeholder);
							// The queue is a static member of PMDashBoardActivity, so blocks from
							// every adapter share it.
							PMDashBoardActivity.blockQ.push(block);
							
							viewhold.thumblayout.setVisibility(View.VISIBLE);
								
						} else {
							PMLog.v("Contained");
							// On a cache hit the stored bitmap is set directly and no receiver is
							// registered.
							viewhold.thumb.setImageBitmap((Bitmap)images.get(imageStubID));
							viewhold.thumb.setVisibility(View.VISIBLE);
							viewhold.thumblayout.setVisibility(View.VISIBLE);
						}
					} else {
							hasImage = false;
							viewhold.thumb.setVisibility(View.GONE);
					}
				}
			}
			else
				hasImage = false;
		if(!hasImage){
			viewhold.thumb.setVisibility(View.GONE);
			viewhold.thumblayout.setVisibility(View.GONE);
		}
	  }

   /**
    * Unwraps the stub one level; the loop keeps the last inner hashtable, so the row is expected
    * to wrap one article stub.
    */
   private View getArticleStubView(Hashtable articleStub,View convertView, ViewGroup parent){
	   ViewHolder viewhold;
	   
	   	//GET DETAILS FOR STUB
      	Set articleStubK = articleStub.keySet();
      	
      	Object[] articleStubKeys = articleStubK.toArray();
      	
      	Hashtable articleStubHT = new Hashtable<String,String>();
      	
      	
      	for (Object articleStubKey : articleStubKeys) {
      			articleStubHT = (Hashtable) articleStub.get((String) articleStubKey);
      	}
      	String articleId = (String) articleStubHT.get("id") ;		
	   
      // A new row is inflated into parent without being attached, and its child views are stored
      // in a new ViewHolder.
      if (convertView == null) {
			PMLog.v("Creating articleStub view");
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = (LinearLayout) inflater.inflate(rowResID, parent, false);

			viewhold = new ViewHolder();
			viewhold.articleDate = (TextView) convertView.findViewById(R.id.article_date);
			viewhold.articleSummary = (TextView) convertView.findViewById(R.id.article_summary);
			viewhold.articleTitle = (TextView) convertView.findViewById(R.id.article_title);
			viewhold.thumb = (ImageView) convertView.findViewById(R.id.article_thumb);
			viewhold.thumblayout = (LinearLayout) convertView.findViewById(R.id.article_thumb_layout);
			// sectionID is set only when the row is created, so a recycled row keeps the value
			// from the stub it was first built for.
			viewhold.sectionID = (String) articleStubHT.get("sectionID");
			viewhold.readStar =(LinearLayout)convertView.findViewById(R.id.article_read_star);
			viewhold.thumblayout = (LinearLayout) convertView.findViewById(R.id.article_thumb_layout);

			
			// The listener reads the stub from the view's tag at click time; because the tag is
			// replaced on each bind, a recycled row opens the stub it currently shows. The click
			// marks that stub read in place, and the context must be a
			// PMArticlesContainerActivity.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//update layout
					TextView aDate = (TextView) v.findViewById(R.id.article_date);
					TextView aSummary = (TextView) v.findViewById(R.id.article_summary);
					TextView aTitle = (TextView) v.findViewById(R.id.article_title);
					//Change state
					aTitle.setTextColor(readCSL);
					aSummary.setTextColor(readCSL);
					aDate.setTextColor(readDateCSL);
					//Mark Read
					((Hashtable) ((Hashtable) v.getTag()).get("editorialDetails")).put("_read", "1");
					((PMArticlesContainerActivity) context).openArticle(
	      				Integer.parseInt((String) ((Hashtable) ((Hashtable) v.getTag()).get("editorialDetails")).get("id")),
	      				(String) ((Hashtable) ((Hashtable) v.getTag()).get("editorialDetails")).get("sectionIDs"), 
	      				Boolean.valueOf("1".equals(((Hashtable) ((Hashtable) v.getTag()).get("editorialDetails")).get("_bookmarked"))) );
				}
			});

		} else {
			PMLog.v("Convert view");
			convertView = (LinearLayout) convertView;
			// A recycled view must come from this builder, since its tag hashtable must hold the
			// "holder" entry.
			viewhold = (ViewHolder) ((Hashtable) convertView.getTag()).get("holder");
		}
		// A new tag is built on every bind. editorialDetails is the stub hashtable itself, not a
		// copy, so setting "_read" on click changes the entry in itemsList and it stays read after
		// later binds.
		Hashtable ht = new Hashtable();
		ht.put("holder",viewhold );
		ht.put("editorialDetails",articleStubHT ); 
		ht.put(PM.viewTags.ArticleStubView_ID, articleId);
		convertView.setVisibility(View.VISIBLE);
		
		convertView.setTag(ht);
		
      String publishTimeString = (String) articleStubHT.get("publishTime");

      //SET DETAILS FOR LAYOUT
      viewhold.articleTitle.setText((String) articleStubHT.get("title"));
      viewhold.articleDate.setText( PMStringHelper.getDate((String) articleStubHT.get("publishTime") , false));
      viewhold.articleSummary.setText((String) articleStubHT.get("summary"));
      
      // "_read" must be present. "1" gives the off star and grey colours; any other value gives
      // the on star and the unread colours.
      if( ((String)articleStubHT.get("_read")).equals("1")){
      		viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_off);
      		viewhold.articleTitle.setTextColor(readCSL);
      		viewhold.articleSummary.setTextColor(readCSL);
      		viewhold.articleDate.setTextColor(readDateCSL);
      } else  {
      		viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_on);
      		viewhold.articleTitle.setTextColor(unreadCSL);
      		viewhold.articleSummary.setTextColor(unreadCSL);
      		viewhold.articleDate.setTextColor(unreadDateCSL);
      }
      
      getImagesForStub(articleStubHT,viewhold);
      // The row is focusable by keys or trackball but not when touched.
      convertView.setFocusable(true);
	   convertView.setFocusableInTouchMode(false);
		return convertView;
   }
   
   /**
    * Builds a video row the same way as an article row, but its tag has no article id and its
    * click goes through the video dialog.
    */
   private View getVideoStubView(Hashtable videoStub,View convertView, ViewGroup parent){
	   ViewHolder viewhold;
	   
   	//GET DETAILS FOR STUB
      Set videoStubK = videoStub.keySet();
      
      Object[] videoStubKeys = videoStubK.toArray();
      
      Hashtable videoStubHT = new Hashtable<String,String>();
      
      
      for (Object videoStubKey : videoStubKeys) {
      	videoStubHT = (Hashtable) videoStub.get((String) videoStubKey);
      }
      
	   
      if (convertView == null) {
			PMLog.v("Creating videoStub view");
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = (LinearLayout) inflater.inflate(rowResID, parent, false);

			viewhold = new ViewHolder();
			viewhold.articleDate = (TextView) convertView.findViewById(R.id.article_date);
			viewhold.articleSummary = (TextView) convertView.findViewById(R.id.article_summary);
			viewhold.articleTitle = (TextView) convertView.findViewById(R.id.article_title);
			viewhold.thumb = (ImageView) convertView.findViewById(R.id.article_thumb);
			viewhold.thumblayout = (LinearLayout) convertView.findViewById(R.id.article_thumb_layout);
			viewhold.sectionID = (String) videoStubHT.get("sectionID");
			viewhold.readStar =(LinearLayout)convertView.findViewById(R.id.article_read_star);
			viewhold.thumblayout = (LinearLayout) convertView.findViewById(R.id.article_thumb_layout);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				// Uses highURL on Wi-Fi and lowURL on a mobile network; with no connection, or
				// another network type, it returns an empty string.
				private String getVideoURL(Hashtable stub) {
					String videoURL = "";
					ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conMan.getActiveNetworkInfo();

					if (netInfo != null && netInfo.isConnected()) {

						//User has WIFI ON
						if(netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							PMLog.v("User has WIFI ON - Using HIGH video quality");
							videoURL = (String)stub.get("highURL");
						} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							//User doesn't have Wifi ON. Using 2G/3G/4G
							PMLog.v("User has Mobile (4G/3G/2G) ON - Using MEDIUM video quality");
							videoURL = (String)stub.get("lowURL");
						}
						
					}

					return videoURL;
				}
				
				// Recolours the row, marks the stub read in place and starts PMVideoPlayer with
				// the chosen URL as the "videoURL" extra.
				private void playVideo(View v) {
					TextView aDate = (TextView) v.findViewById(R.id.article_date);
					TextView aSummary = (TextView) v.findViewById(R.id.article_summary);
					TextView aTitle = (TextView) v.findViewById(R.id.article_title);
					aTitle.setTextColor(readCSL);
					aSummary.setTextColor(readCSL);
					aDate.setTextColor(readDateCSL);
					
					ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conMan.getActiveNetworkInfo();
					
					//Mark Read
					((Hashtable) ((Hashtable) v.getTag()).get("editorialDetails")).put("_read", "1");
					
					PMVideoPlayer videoPlayer = new PMVideoPlayer();
					Intent pmIntent = new Intent(context, videoPlayer.getClass());
					
					Hashtable stubInfo = (Hashtable) ((Hashtable) v.getTag()).get("editorialDetails");
					
					pmIntent.putExtra("videoURL", getVideoURL(stubInfo));	
					context.startActivity(pmIntent);
				}
				
				public void onClick(View v) {
					
						// With version set to "fr", the saved preference decides whether the
						// dialog is shown first.
						String version = "fr";
						if("fr".equals(version) ) {
							// "videoDoNotShow" in "lcfPreferences" defaults to false, so the
							// dialog appears until a dialog button saves the state.
							boolean doNotShowAgain = context.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE).getBoolean("videoDoNotShow", false);
							//update layout
							
							if(doNotShowAgain) {
								playVideo(v);
							} else {
								// The row is recoloured before the dialog opens, but "_read" is
								// not set on this path.
								TextView aDate = (TextView) v.findViewById(R.id.article_date);
								TextView aSummary = (TextView) v.findViewById(R.id.article_summary);
								TextView aTitle = (TextView) v.findViewById(R.id.article_title);
								aTitle.setTextColor(readCSL);
								aSummary.setTextColor(readCSL);
								aDate.setTextColor(readDateCSL);
								
								PMVideoAlertDialog diag = new PMVideoAlertDialog(context, v); 

								// Play video alert dialog here.
								LayoutInflater inflater = LayoutInflater.from(context);
								View layout = inflater.inflate(R.layout.video_dialog,(ViewGroup) v.findViewById(R.id.video_dialog));
								TextView text = (TextView) layout.findViewById(R.id.message);
								text.setText(R.string.video_dialog_message);
								diag.setView(layout);
								diag.setTitle("");
								
								// Both buttons save the do-not-show state first; cancel then
								// closes the dialog and OK plays the video through the dialog.
								diag.setButton(context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() { 
									public void onClick(DialogInterface dialog, int which) { 
										diag.saveDoNotShowState();
										dialog.cancel(); 
									} 
								});
								diag.setButton2(context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() { 
									public void onClick(DialogInterface dialog, int which) { 
										diag.saveDoNotShowState();
										diag.playVideoStub();
								}
								
								});
								diag.show();
							}
						} else {
							playVideo(v);
						}
					
					}
				});

		} else {
			PMLog.v("Convert view");
			convertView = (LinearLayout) convertView;
			viewhold = (ViewHolder) ((Hashtable) convertView.getTag()).get("holder");
		}
		Hashtable ht = new Hashtable();
		ht.put("holder",viewhold );
		ht.put("editorialDetails",videoStubHT ); 
		
		// The tag holds only the holder and the stub, without the article id that article rows
		// add.
		convertView.setTag(ht);
		
      String name = (String) videoStubHT.get("name");
      String publishTimeString = (String) videoStubHT.get("publishTime");

      //SET DETAILS FOR LAYOUT
      viewhold.articleTitle.setText((String) videoStubHT.get("title"));
      viewhold.articleDate.setText( PMStringHelper.getDate((String) videoStubHT.get("publishTime") , false));
      viewhold.articleSummary.setText((String) videoStubHT.get("summary"));
      
      // Same read rule as for article rows: "1" shows the off star and grey text.
      if( ((String)videoStubHT.get("_read")).equals("1")){
      		viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_off);
      		viewhold.articleTitle.setTextColor(readCSL);
      		viewhold.articleSummary.setTextColor(readCSL);
      		viewhold.articleDate.setTextColor(readDateCSL);
      } else  {
      		viewhold.readStar.setBackgroundResource(android.R.drawable.btn_star_big_on);
      		viewhold.articleTitle.setTextColor(unreadCSL);
      		viewhold.articleSummary.setTextColor(unreadCSL);
      		viewhold.articleDate.setTextColor(unreadDateCSL);
      }
      
      getImagesForStub(videoStubHT,viewhold);
      convertView.setFocusable(true);
	   convertView.setFocusableInTouchMode(false);
		return convertView;
   }
   
}
