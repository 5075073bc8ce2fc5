/*
 * Returns the article-list view for one section described by sectionHT. A PMArticleList cached in
 * subSections under the section id is reused unless dirty forces a rebuild. Only visible editorial
 * sections whose stub query returns rows get a view; every other section yields null. The context
 * must be a PMActivity, which runs the stub query.
 */
package com.velvotro.android.lcf.core;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.views.PMArticleList;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMsectionBuilder {
    /**
     * Static and overwritten on every call, so it holds the itemsOnCover value of the last section
     * built.
     */
    static int itemsToShow = 0;

    public static View buildSubsection(final Hashtable sectionHT, final Hashtable subSections,  final Context ctx, final 
            Boolean topSectionHasSubsections, final Boolean dirty){
        final String lastUpdated = String.valueOf(sectionHT.get("lastSyncTime"));
        final String viewType = (String) sectionHT.get("viewType");
        final String secID = (String) sectionHT.get("id");
        final String provider = (String) sectionHT.get("providerName");
        final String visible = (String) sectionHT.get("visible");
        final String sectionName = (String) sectionHT.get("sectionName");
        itemsToShow = Integer.valueOf((String) sectionHT.get("itemsOnCover"));
        String showMore = (String) sectionHT.get("showMore");
        boolean showMoreB = showMore.equals("1");
        View articleList = null;
        //only visible editorial sections that have article stubs get an article list
        if (provider.equals("editorial") && sectionHasArticles(secID, ctx) && visible.equals("1")) {
            
            articleList = (PMArticleList) subSections.get(secID);
            
            // A cached list is reused when not dirty. It is first detached from its LinearLayout
            // parent, because Android will not add a view that already has a parent. dirty is
            // unboxed here, so it must not be null.
            if(articleList != null && !dirty){
                ViewParent pm = articleList.getParent();
                if(pm != null)
                    ((LinearLayout)articleList.getParent()).removeView(articleList);
            }
            else
            {
                // A new list replaces any cached one for this id, and later calls reuse it until
                // dirty is set again.
                articleList = new PMArticleList(ctx, secID, sectionName, showMoreB, itemsToShow, topSectionHasSubsections,
                    lastUpdated, viewType);
            
                //cache the list by section id for reuse
                subSections.put(secID, articleList);
            }
        }
        return articleList;
    }

    private static boolean sectionHasArticles(final String secID, final Context ctx){
        
        final String articleStubsBySection = ctx.getText(R.sqlquery.ArticleStubsBySection).toString();
        
        //does not exclude deleted or folded articles
        ArrayList<Hashtable> iter = ((PMActivity)ctx).fetchEditorialModelsArray(articleStubsBySection, new String[] { secID }, "undeletedArticleStubsBySection");
        // Any non-null result counts as having articles.
        if (iter != null)
            return true;
        
        return false;
    }
}
