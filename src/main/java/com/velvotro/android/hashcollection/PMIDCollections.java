/*
 * Maps string keys to the integer resource ids generated in R, so code such as the stock list row
 * can fetch layouts, view ids, strings, drawables, raw files and query resources by name. The
 * single table is filled once, in a static initializer that runs when the class is first used, and
 * is then passed around as the ids argument that getStockView receives. A key that was never put
 * returns null from get, and unboxing that null into an int resource argument throws
 * NullPointerException.
 */
package com.velvotro.android.hashcollection;

import com.velvotro.android.lcf.R;

import java.util.Hashtable;

/**
 * Final, so it cannot be subclassed; all of its state is static.
 */
public final class PMIDCollections {
	
	/**
	 * One table is shared by every caller, and lookups are case-sensitive, so "symbol" and
	 * "SYMBOL" are different keys. Hashtable synchronizes each call, but the field is public and
	 * not final, so any code can add keys or replace the table.
	 */
	public static Hashtable<String, Integer> sqlCollection;
	
	static{
		//initialize our collection so that only once here it gets created
		sqlCollection = new Hashtable<String, Integer>();
		
		//put values in the collection
		sqlCollection.put("ARTICLE_BODY_BY_STUBID", R.sqlquery.ArticleBodiesByArticleStubId);
		// Query entries store only the int id from R.sqlquery; turning that id into query text is
		// left to whoever reads it.
		sqlCollection.put("ARTICLE_STUB_BY_ID", R.sqlquery.ArticleStubById);
		sqlCollection.put("FINANCE_CUSTOMIZABLE", R.sqlquery.SelectCustomizableFinance);
		sqlCollection.put("FINANCE_FINANCIALS", R.sqlquery.FinancialItemsByFinancialsID);
		sqlCollection.put("FINANCE_LAST_UPDATED", R.sqlquery.FinanceLastUpdated);
		sqlCollection.put("IMAGE_STUB_BY_ARTICLESTUB", R.sqlquery.ImageStubsByArticleStubId);
		sqlCollection.put("OFFLINE_ADS", R.sqlquery.AllOfflineAdvertisements);
		sqlCollection.put("SYNC_POINT_FLAT", R.sqlquery.SelectSyncPointFlat);
		
		//resource references
		sqlCollection.put("REFRESHING_SPORT_DATA", R.string.refreshing_data_popup_message);
		sqlCollection.put("STOCK_UNAVAILABLE_ID", R.string.stock_details_unavailable);
		sqlCollection.put("NETWORK_ERROR_MESSAGE", R.string.network_error_msg);
		sqlCollection.put("NETWORK_ERROR_TITLE", R.string.network_error_title);
		// Layout, view, string and drawable ids share one value type, so each key must go to the
		// matching lookup, for example REFRESH_DIALOG to an inflater and DIALOG_TEXT_VIEW to
		// findViewById.
		sqlCollection.put("REFRESH_DIALOG", R.layout.refreshdialog);
		sqlCollection.put("LOADING_VIDEO", R.string.text_updating);
		sqlCollection.put("DIALOG_TEXT_VIEW", R.id.dialogText);
		// REFRESHING_DATA and REFRESHING_SPORT_DATA resolve to the same string resource, so either
		// key shows the same message.
		sqlCollection.put("REFRESHING_DATA", R.string.refreshing_data_popup_message);
		sqlCollection.put("ABOUT_LAYOUT_ID", R.layout.about_page);
		sqlCollection.put("ABOUT_WEBVIEW_ID", R.id.about_page_content);
		sqlCollection.put("INFO_MENU_TEXT", R.string.menu_info);
		sqlCollection.put("MENU_REFRESH_TEXT", R.string.menu_refresh);
		sqlCollection.put("MENU_REFRESH_ICON", R.drawable.ic_refresh);
		sqlCollection.put("PAGE_SCROLL", R.id.page_scroll);
		sqlCollection.put("PAGE_LAYOUT", R.id.page_layout);
		sqlCollection.put("PAGE_CONTENT", R.id.page_content);
		sqlCollection.put("ALERT_DIALOG_ICON", R.drawable.alert_dialog_icon);
		sqlCollection.put("ALERT_DIALOG_NAV_TITLE", R.string.alert_dialog_navigate_away_title);
		sqlCollection.put("ALERT_DIALOG_OK", R.string.alert_dialog_ok);
		sqlCollection.put("ALERT_DIALOG_CANCEL", R.string.alert_dialog_cancel);
		sqlCollection.put("PROGRESS_BAR_ID", R.id.progress_main);
		sqlCollection.put("BOOKMARK_REMOVED_TXT", R.string.article_unbookmarked);
		sqlCollection.put("BOOKMARK_ADDED_TXT", R.string.article_bookmarked);
		sqlCollection.put("BOOKMARK_TITLE_TXT", R.string.bookmarks_title);
		sqlCollection.put("BOOKMARK_TXT", R.string.bookmark_article);
		sqlCollection.put("REMOVE_BOOKMARK_TXT", R.string.remove_bookmark_article);
		sqlCollection.put("SEND_TO_FRIEND_LINK", R.string.send_to_friend_link);
		sqlCollection.put("SEND_TO_FRIEND_TXT", R.string.send_to_friend);
		sqlCollection.put("SEND_APP_TO_FRIEND_BODY", R.string.send_app_body);
		sqlCollection.put("SEND_APP_TO_FRIEND_LINK", R.string.app_link);
		sqlCollection.put("NOTIFICATION_ICON", R.drawable.icon);
		sqlCollection.put("AD_LAYOUT", R.layout.ad_layout);
		sqlCollection.put("AD_LAYOUT_IMAGE", R.id.ad_image);
		sqlCollection.put("DELETE_ARTICLE", R.string.delete_article);
		sqlCollection.put("ARTICLE_DELETED", R.string.article_deleted);
		sqlCollection.put("RAW_FINANCE_CSS_LAYOUT", R.string.cssfinance);
		sqlCollection.put("RAW_FINANCE_HTML", R.raw.financebodyhtml);
		sqlCollection.put("RAW_FINANCE_LAYOUT", R.raw.pagelayoutfinance);
		// getStockView shows this text in a toast after it removes a stock from the database.
		sqlCollection.put("STOCK_REMOVED_TXT", R.string.stock_removed);
		sqlCollection.put("STOCK_ADDED_TXT", R.string.stock_added);
		sqlCollection.put("STOCK_COMPANY_SELECT_ID", R.string.select_company);
		sqlCollection.put("ARTICLE_LAYOUT", R.layout.article_page);
		sqlCollection.put("RAW_CSS_LAYOUT", R.string.css);
		sqlCollection.put("RAW_ARTICLE_LAYOUT", R.raw.pagelayoutarticle);
		sqlCollection.put("RAW_TWEET_LAYOUT", R.raw.pagelayouttweet);
		sqlCollection.put("app_name", R.string.app_name);
		sqlCollection.put("TOP_AD_LAYOUT", R.id.top_ad_layout);
		sqlCollection.put("BOTTOM_AD_LAYOUT", R.id.bottom_ad_layout);
		// A second put of an existing key replaces its value; the value here is identical, so the
		// table keeps one BOTTOM_AD_LAYOUT entry with the same id.
		sqlCollection.put("BOTTOM_AD_LAYOUT", R.id.bottom_ad_layout);
		sqlCollection.put("ADMARVEL_AD", R.id.admarvel_ad);
		sqlCollection.put("POLAR_AD_POPUP", R.layout.polar_ad_popup);
		sqlCollection.put("TEXT_AD_DESCRIPTION", R.id.textDescription);
		sqlCollection.put("BTN_VISIT_WEBSITE", R.id.btn_vistWeb);
		sqlCollection.put("BTN_CALL", R.id.btn_call);
		sqlCollection.put("BTN_EMAIL_DETAILS", R.id.btn_emailDetails);
		sqlCollection.put("BTN_SEND_FRIEND", R.id.btn_referFriend);
		sqlCollection.put("BTN_DONE_EMAIL_INPUT", R.id.btn_emailDone);
		sqlCollection.put("EDITTEXT_EMAIL_INPUT", R.id.email);
		sqlCollection.put("LAYOUT_EMAIL_INPUT", R.layout.email_input);
		sqlCollection.put("DEFAULT_AD_IMAGE", R.drawable.defaultad);
		sqlCollection.put("discussion", R.layout.discussionrow);
		sqlCollection.put("discussionText", R.id.userComment);
		sqlCollection.put("userName", R.id.userName);
		sqlCollection.put("headerBar", R.layout.section_header);
		sqlCollection.put("headerText", R.id.header_text);
		sqlCollection.put("headerBackground", R.drawable.section_header_bg);
		// As with BOTTOM_AD_LAYOUT, the repeated put leaves one headerBackground entry with the
		// same drawable id.
		sqlCollection.put("headerBackground", R.drawable.section_header_bg);
		sqlCollection.put("userImage", R.id.userImage);
		sqlCollection.put("DISCUSSION_ARTICLE_LAYOUT", R.layout.article_discussion);
		sqlCollection.put("DISCUSSION_LIST_VIEW", R.id.ListViewDiscussion);
		sqlCollection.put("DELICIOUS_BUTTON", R.drawable.delicious);
		sqlCollection.put("TWITTER_BUTTON", R.drawable.twitter);
		sqlCollection.put("SHARE_POPUP_LAYOUT", R.layout.sharepopup);
		sqlCollection.put("SHARE_POPUP_USERNAME", R.id.etxtUserNameShare);
		sqlCollection.put("SHARE_POPUP_PASSWORD", R.id.etxtPasswordShare);
		sqlCollection.put("SHARE_POPUP_COMMENT", R.id.etxtComment);
		sqlCollection.put("SHARE_BTN", R.id.btnPostShare);
		sqlCollection.put("SHARE_CHK_SAVE", R.id.chxSaveShare);
		sqlCollection.put("TWITTER_BUTTON_TEXT", R.string.twitter_button_text);
		sqlCollection.put("TWITTER_COMMENT_LABEL_TEXT", R.string.twitter_comment_text);
		sqlCollection.put("DELICIOUS_BUTTON_TEXT", R.string.delicious_button_text);
		sqlCollection.put("DELICIOUS_COMMENT_LABEL_TEXT", R.string.delicious_comment_text);
		// finance
		sqlCollection.put("STOCK_LOOKUP_STRING", R.string.retrieving_stock_list_popup_message);
		sqlCollection.put("STOCK_DETAILS_STRING", R.string.retrieving_stock_details_popup_message);
		sqlCollection.put("STOCK_SEARCH_BAR_ID", R.layout.search_bar);
		sqlCollection.put("STOCK_LOOKUP_TABLE_ROW", R.id.stock_lookup_row);
		sqlCollection.put("STOCK_LOOKUP_SEARCH_BUTTON", R.id.btn_lookup);
		sqlCollection.put("STOCK_LOOKUP_EDIT_TEXT", R.id.stock_lookup);
		sqlCollection.put("STOCK_LOOKUP_EDIT_TEXT_HINT", R.string.hint_stock_lookup);
		sqlCollection.put("COMPANY_SELECTION_LAYOUT", R.layout.stocklookupscreen);
		sqlCollection.put("STOCK_CONTAINER_LAYOUT", R.id.Stockcontainer);
		sqlCollection.put("STUB_BACKGROUND_ID", R.drawable.article_stub_bg);
		// Both stock row keys map to stock_stub, so getStockView inflates the same layout whether
		// its view type is 1, 2 or anything else; pointing VIEW1 at another layout would change
		// only the type-1 rows.
		sqlCollection.put("STOCK_STUB_VIEW1_LAYOUT", R.layout.stock_stub);
		sqlCollection.put("STOCK_STUB_VIEW2_LAYOUT", R.layout.stock_stub);
		// getStockView passes these four lowercase keys to findViewById to fill the symbol, price,
		// net change and percent change TextViews of each row; an id missing from the stock_stub
		// layout makes findViewById return null and the later setText fail.
		sqlCollection.put("symbol", R.id.symbol);
		sqlCollection.put("price", R.id.price);
		sqlCollection.put("netChange", R.id.netChange);
		sqlCollection.put("percentChange", R.id.percentChange);
		// getStockView inflates this layout for its long-press dialog, where BUTTON_ONE opens the
		// stock details and BUTTON_TWO removes the stock and is hidden when add/remove is off.
		sqlCollection.put("STOCK_LONG_PRESS_DIALOG", R.layout.stock_context);
		sqlCollection.put("BUTTON_ONE", R.id.btn_details);
		sqlCollection.put("BUTTON_TWO", R.id.btn_removeStock);
		sqlCollection.put("FINANCE_DETAILS_LAYOUT", R.layout.finance_details);
		sqlCollection.put("STOCK_LOOKUP_BTN", R.id.btn_stock);
		
	}
}
