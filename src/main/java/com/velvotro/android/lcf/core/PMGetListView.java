/*
 * Builds a scrolling list for one section: an ad row at the top, then rows gathered from each
 * subsection, then an ad row at the bottom. The context is cast to PMActivity for every data
 * fetch, so it must be that activity. Subsections come from the caller's query. When that query
 * yields null, the section itself is loaded instead and no per-subsection header rows are added.
 * Each subsection adds a header row and its article and video stubs, or, for finance, a search
 * bar, its items and a footer. All rows go, in order, to one PMEditorialListAdapter.
 */
package com.velvotro.android.lcf.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvotro.android.ads.PMAdLayout;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.core.PMEditorialListAdView;
import com.velvotro.android.lcf.activities.core.adapters.PMEditorialListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class PMGetListView {
    View topAd = null;
    View bottomAd = null;
    PMEditorialListAdView  adViewTop  = new PMEditorialListAdView();
    PMEditorialListAdView  adViewBottom = new PMEditorialListAdView();
    
    public ListView getListView(Context con, String[] selectionCriteria, String queryName, String query, String sectionID, boolean sub, View headerView) 
    {
        boolean topSectionsHasSub = true;         
        final ArrayList<Hashtable> packageOfItems = new ArrayList<Hashtable>();
        ListView view = new ListView(con);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        String financialItemsBySection = con.getText(R.sqlquery.FinancialItemsBySection).toString();

        //Create PMAdLayout
        PMAdLayout layoutAd = new PMAdLayout(con,PMIDCollections.sqlCollection );
        // sectionID must hold a decimal integer. It is parsed here for the ad lookup, so a
        // non-numeric id throws NumberFormatException before any rows are built.
        LinearLayout llTop = layoutAd.createAd(true, false, con,"StaticTopAd",new Integer(String.valueOf(sectionID)),true);
        view.addHeaderView(llTop);

        view.setPadding(0, 0, 5, 0);
        view.setFocusable(true);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setItemsCanFocus(true);

        //Get initial sections list for this id and then if empty fetch that section itself
        final String sectionById = query;
        // query and selectionCriteria are passed through as the query text and its arguments;
        // queryName labels the call.
        ArrayList<Hashtable> mModelsArray = ((PMActivity) con).fetchModelsArray(sectionById, selectionCriteria, queryName);
        // A null result means there are no subsections. The single section row is fetched by
        // sectionID, and the flag is cleared so no header rows are inserted further down.
        if(mModelsArray == null){
            mModelsArray = ((PMActivity) con).fetchModelsArray(con.getText(R.sqlquery.SectionByIdFLAT).toString(), new String[]{sectionID}, "SectionByID");
            topSectionsHasSub = false;
        }
        Iterator<Hashtable> enabledSubSectionsIterator = mModelsArray.iterator();
   
        // for each enabled subsection, we need to get its articles
        while (enabledSubSectionsIterator.hasNext()) 
        {  
            // Each row map must carry viewType, itemsOnMore or itemsOnCover, id, providerName and
            // showMore, because the casts and parsing below fail when a key is missing.
            Hashtable enabledSubSec = enabledSubSectionsIterator.next();

             // add header data for this sub section 
             if(((String) enabledSubSec.get("viewType")).equals("dynamic")) 
                 enabledSubSec.put("type", "dynamic");
             else 
                 enabledSubSec.put("type", "header");
             enabledSubSec.put("viewType",((String)enabledSubSec.get("viewType")));
             
             int itemsToShow = 0;
             // sub chooses the row limit: itemsOnMore for the expanded view, itemsOnCover
             // otherwise. Both are parsed from strings such as "5".
             if(sub){
                 //the header is not clickable in the more section
                 enabledSubSec.put("headerClickable", "0");
                 itemsToShow = Integer.valueOf((String)enabledSubSec.get("itemsOnMore"));
             }
             else{
                 //allow the header to be clickable
                 enabledSubSec.put("headerClickable", "1");
                 itemsToShow = Integer.valueOf((String)enabledSubSec.get("itemsOnCover"));
             }
             String secID =(String) enabledSubSec.get("id");
             String providerName = (String)enabledSubSec.get("providerName");
             String showMore = (String)enabledSubSec.get("showMore");
             boolean showMoreB = showMore.equals("1");
             
             ArrayList<Hashtable> articleModels = null;
             ArrayList<Hashtable> videoModels = null;
             
             final String undeletedArticleStubsBySection = con.getText(R.sqlquery.UndeletedArticleStubsBySectionWithCP).toString();
             final String videoStubsBySection = con.getText(R.sqlquery.VideoStubsBySection).toString();

             // Editorial sections get article and video stubs, each limited to itemsToShow, and
             // the article query binds the section id three times before the limit. Any other
             // provider uses the financial query with the section id only and no limit, and
             // videoModels stays null.
             if(providerName.equals("editorial")){
                 articleModels = ((PMActivity)con).fetchEditorialModelsArray(
                         undeletedArticleStubsBySection,
                         new String[]{secID, secID, secID, String.valueOf(itemsToShow)},
                         "UndeletedArticleStubsBySection");
                 videoModels = ((PMActivity)con).fetchEditorialModelsArray(videoStubsBySection, new String[] { secID , String.valueOf(itemsToShow)}, "VideoStubsBySection");
             }
             else{
                 articleModels = ((PMActivity)con).fetchFinancialModelsArray(financialItemsBySection, new String[] { secID }, "FinancialItemsBySection");
             }
             
             // An empty list replaces a null fetch, so a header or the finance rows can still be
             // inserted.
             if(articleModels == null){
                 articleModels = new ArrayList<Hashtable>();
                 
             }
             // Header rows are inserted only when real subsections exist, and never for finance,
             // where the search bar takes the first slot.
             if(topSectionsHasSub){
                 if(!providerName.equals("finance"))
                     articleModels.add(0, enabledSubSec);  //add header to front of all articles.
             }
             // Example: a finance subsection with items i1 and i2 yields searchBar, i1, i2,
             // footer, and the searchBar row carries the subsection id.
             if(providerName.equals("finance"))
             {
                 //search bar entry before the finance items
                 Hashtable searchBar = new Hashtable();
                 searchBar.put("type", "searchBar");
                 searchBar.put("sectionID", secID);
                 articleModels.add(0, searchBar);
                 //footer entry after the finance items
                 Hashtable footer = new Hashtable();
                 footer.put("type", "footer");
                 
                 articleModels.add(footer);
             }
             // Rows build up in subsection order, with a subsection's videos after its articles.
             // An editorial subsection with two articles and one video adds header, a1, a2, v1.
             packageOfItems.addAll(articleModels);
             if(videoModels != null) 
                 packageOfItems.addAll(videoModels);
         }
        final PMEditorialListAdapter arrayAdapter = new PMEditorialListAdapter(con, R.layout.article_stub, packageOfItems);
        view.setAdapter(arrayAdapter);

        //Create PMAdLayout
        PMAdLayout bottomAdLayout = new PMAdLayout(con,PMIDCollections.sqlCollection );
        LinearLayout llBottom = bottomAdLayout.createAd(false, false, con,"StaticBottomAd",new Integer(String.valueOf(sectionID)),true);
        // The bottom ad becomes the last row, after every subsection's rows.
        view.addFooterView(llBottom);

        return view;
    }
}
