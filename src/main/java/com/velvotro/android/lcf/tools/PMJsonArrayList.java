/*
 * Turns the sublayout array of a flex layout JSON object into a flat list of Hashtable rows. The
 * kind of row comes from the integer that PM._typeList maps each item's type string to. Codes 8, 1
 * and 2 each give one row: a header, a linear block or an ad. Code 5 queries the database through
 * the calling PMActivity and adds rows per enabled subsection. Other codes add nothing. Any
 * exception discards the partial list and returns null.
 */
package com.velvotro.android.lcf.tools;

import android.content.Context;

import com.velvotro.android.config.PM;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMJsonArrayList {

	public static ArrayList getJSONArray(JSONObject jsonFlex, Context con, String murl) {
		ArrayList returnList;
		try {
			Random aRandom = new Random();
			returnList = new ArrayList();

			JSONArray subLayout = jsonFlex.getJSONArray("sublayout");

			for (int i = 0; i < subLayout.length(); ++i) {
				JSONObject item = subLayout.getJSONObject(i);
				switch (PM._typeList.get(item.getString("type"))) {
				case 8: {
					Hashtable header = new Hashtable();
					header.put("type", "headerView");
					header.put("text", (String) item.get("name"));
					header.put("tag", item);
					returnList.add(header);
					break;
				}
				case 1: {
					Hashtable linearLayout = new Hashtable();
					linearLayout.put("type", "dynamicLinear");
					linearLayout.put("tag", item);
					linearLayout.put("url", murl);
					// A fresh random id for this row each time the list is built.
					linearLayout.put("uid", String.valueOf(aRandom.nextLong()));
					linearLayout.put("orientation",item.getString("orientation"));
					returnList.add(linearLayout);
					break;
				}
				case 5:{
					// Needs con to be a PMActivity; any other Context fails the cast and the whole
					// result becomes null.
					String sectionById = con.getText(R.sqlquery.SectionByIdFLAT).toString();
					String sectionID = item.getString("sectionID");
					ArrayList<Hashtable>  mModelsArray = ((PMActivity)con).fetchModelsArray(sectionById , new String[] { sectionID}, "queryName");
					Iterator<Hashtable> enabledSubSectionsIterator = mModelsArray.iterator();
					while ( enabledSubSectionsIterator.hasNext() )
					{
						Hashtable enabledSubSec = enabledSubSectionsIterator.next();
						// itemsOnCover must be a numeric string. It is passed as the last query
						// argument, after the subsection id given three times.
						int itemsToShow = Integer.valueOf((String) enabledSubSec.get("itemsOnCover"));
						String secID = (String)enabledSubSec.get("id");
						String undeletedArticleStubsBySection = con.getText(R.sqlquery.UndeletedArticleStubsBySectionWithCP).toString();
						ArrayList<Hashtable> articleModels = ((PMActivity)con).fetchEditorialModelsArray(undeletedArticleStubsBySection , new String[]{secID , secID ,secID ,String.valueOf(itemsToShow)}, "UndeletedArticleStubsBySection");
						if ( articleModels == null)
						{
							articleModels = new ArrayList<Hashtable>();
							continue;
						}
						else
						{
							// The subsection Hashtable itself becomes a clickable header row
							// placed before its articles, so a subsection with no article list
							// adds no header.
							enabledSubSec.put("type", "header"); //TODO CREATE A INTERFACE CONSTANT OR USE ENUMS
							enabledSubSec.put("headerClickable", "1"); 
							articleModels.add(0,enabledSubSec);
							returnList.addAll(articleModels);
						}
					}
					break;
				}
				case 2:{
					Hashtable adLayout = new Hashtable();
					adLayout.put("type", "dynamicAd");
					adLayout.put("pmLocation", item.getString("position"));
					adLayout.put("url", murl);
					returnList.add(adLayout);
					break;
				}
				default:
					break;

				}

			}
		} catch (Exception e) {
			returnList = null;
		}

		return returnList;

	}

}
