package com.velvotro.android.lcf.tools;

import android.text.TextUtils;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;

import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build HTML strings for a WebView from article fields, ad data and a layout
 * template.
 */
public class PMHtmlGenerator 
{
	
	PMHtmlGenerator()
	{
		
	}
	
	/**
	 * Creates a DIV with class name as the property name and the content of the DIV as the value.
	 * 
	 * @param propertyName Property with which the class of the DIV would be created.
	 * @param propertyValue Value of the property. String value is expected.
	 * @return returns the StringBuffer with the created DIV
	 */
	public static StringBuffer createDivForProperty(String propertyName, String propertyValue)
	{
		
		/*
		 * <div class="claim">
		 *   claim
		 * </div>
		 */
		
		if(propertyName.toString().equalsIgnoreCase("publishTime"))
			propertyValue = PMStringHelper.getDate(propertyValue, false);
		
		// propertyValue must be non-null, because StringBuffer(String) throws on null. It is
		// inserted without encoding, so it may carry its own markup. For example, ("title", "Hi")
		// gives <div class="title">Hi</div>.
		StringBuffer sf = new StringBuffer(propertyValue);
		sf.append("</div>");
		sf.insert(0, "<div class=\""+propertyName+"\">");
		
		return sf;
	}
	
	/**
	 * 
	 * Creates an img div object to added onto the String to be inserted into the HTML
	 * 
	 * @param imageName name of the image 
	 * @param imageCaption Caption of the image
	 * @return String buffer consisting of the img div
	 */
	public static StringBuffer createImageDiv(String imageName, String imageCaption)
	{
		/*
		  * <div class="imagefield">
		  *       <img src="file:///data/data/com.velvotro/files/newsimg617338448.jpg" alt="Photo">
		  *   	<div class="imagecaption">Astronauts nearer<br>replace tank on space station</div>
		  * </div>
		  */
		
		StringBuffer sf = new StringBuffer();
		sf.insert(0, "<div class=\"imagefield\">");
			// The image name is HTML-encoded into a content provider URI. The caption is appended
			// raw, so it may contain tags such as <br>.
			sf.append("<img src=\"content://com.velvotro.lcf.localfiles/"+TextUtils.htmlEncode(imageName)+"\" alt=\"image\">");
			
			// The caption div is left out for a null or empty caption.
			if(imageCaption!=null && imageCaption.length()>0)
			{
				sf.append("<div class=\"imagecaption\">");
					sf.append(imageCaption);
				sf.append("</div>");
			}
		
		sf.append("</div>");
		
		return sf;
	}
	
	/**
	 * 
	 * Returns a Div that has the advertisement linked with the paramters
	 * 
	 * @param adImageURL The URL of the advertisement
	 * @param adLinkURL The URL on click of which the advertisement should redirect
	 * @return String consisting of the DIV object that has the html to show the ad
	 */
	public static String createAdDiv(String adImageURL, String adLinkURL, String adPos)
	{
		/*
		 * <div class="adfield">
					<a href="adLinkURL"><img src="adImageURL"></a>
				</div>

		 */
		
		
		if(adImageURL==null|| adLinkURL==null || adImageURL.length()==0 || adLinkURL.length()==0)
			return null;
		
		// Returns null, and records no event, when either URL is null or empty. Both URLs are
		// HTML-encoded because they sit inside attributes.
		StringBuffer sf = new StringBuffer();
		sf.insert(0, "<div class=\"adfield\">");
			sf.append("<a href=\""+TextUtils.htmlEncode(adLinkURL)+"\"><img src=\""+TextUtils.htmlEncode(adImageURL)+"\" alt=\"ad\"></a>");
		sf.append("</div>");
		
		// Every div that is built also records an adImpression analytics event, with the timestamp
		// in whole seconds; for example, 1234567 ms becomes "1234".
		JSONObject event=new JSONObject();
        try 
        {
				event.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
	            event.put("event", "adImpression");
	            event.put("adType", "mmabanner");
	            event.put("adLocation", adPos);
				event.put("component", "ads");
	           
        } 
        catch (JSONException e) 
        {
        	// A JSON error is only logged, and the event is still added with whatever keys were
        	// set.
        	PMLog.e("JSON Error", e);
        }
        
        PMLog.v("Adding adImpression in HTML");
        
        PMAnalyticsStore.instance().addEvent(event);		
		return sf.toString();
	}
	
	/**
	 * 
	 * Takes input the Article Stub Hashtable (using the layout file as the reference) and returns the HTML content of the article
	 * 
	 * @param articleStub Hashtable of the article
	 * @param imageName name of the image to be used(must be located in /data/data/com.velvotro.lcf/files/)
	 * @param imageCaption caption of the image specified
	 * @param layoutFile Layout file to be used to generate the HTML content of the article
	 * @return the HTML content of the article as per the layoutFile template
	 */
	public static String injectBodyIntoHtmlGeneric(Hashtable articleStub, String imageName, String imageCaption, Hashtable topAd, Hashtable bottomAd, InputStream layoutFile )
	{
		// The layout file lists field names separated by "::". For example,
		// "adtop::title::image::body" emits those blocks in that order. Names are matched ignoring
		// case, and unknown names produce nothing.
		String[] layout = PMStringHelper.getText(layoutFile).split("::");
		
		StringBuffer sf = new StringBuffer("<html><head></head><body><div class=\"wrapper\">");
		
	// Any exception stops the loop. Blocks emitted so far are kept, and the closing tags below are
	// still appended.
	try
		{
	
		//Step 2: Wrap the entire File in the DIV
		
			for(int i=0; i<layout.length;i++)
			{
				
				// Adding the image with the content
				if(layout[i].equalsIgnoreCase("body"))
				{
					sf.append("<div class=\"maintext\"><br/>");
					// The body is inserted raw. A missing "body" key appends the text "null".
					sf.append((String)articleStub.get(layout[i])); //Insert minimum requirement controller here.
					sf.append("<br/></div>");
				}
				
				// Adding the image
				else if(layout[i].equalsIgnoreCase("image"))
				{
					if(imageName!=null)
					{
						StringBuffer imageDiv =  createImageDiv(imageName, imageCaption);
						sf.append(imageDiv);
					}
				}
				
				// Adds the top ad block with the html
				else if(layout[i].equalsIgnoreCase("adtop"))
				{
					if(topAd !=null)
					{
						String topAdImageUrl = (String) topAd.get("imageURL");
						String topLinkUrl = (String) topAd.get("website");
						
						String adSB = createAdDiv(topAdImageUrl, topLinkUrl, "top");
						
						if(adSB!=null)
							sf.append(adSB);
						
					}
						
				}
				// Adds the bottom ad block with the html
				else if(layout[i].equalsIgnoreCase("adbottom"))
				{
					if(bottomAd !=null)
					{
						String bottomAdImageUrl = (String) bottomAd.get("imageURL");
						String bottomLinkUrl = (String) bottomAd.get("website");
						
						String adSB = createAdDiv(bottomAdImageUrl, bottomLinkUrl, "bottom");
						
						if(adSB!=null)
							sf.append(adSB);
					}
				}
				
				else if(layout[i].equalsIgnoreCase("title")||layout[i].equalsIgnoreCase("author")||layout[i].equalsIgnoreCase("summary")||layout[i].equalsIgnoreCase("publishTime"))
				{
					// Empty title, author, summary or publishTime values are skipped. A missing
					// key throws, which ends the loop through the catch below.
					if(!articleStub.get(layout[i]).toString().equals(""))
						sf.append(createDivForProperty(layout[i],(String)articleStub.get(layout[i])));
				}
				else if ( layout[i].equalsIgnoreCase("symbol") ||
						layout[i].equalsIgnoreCase("price") ||
						layout[i].equalsIgnoreCase("netChange") ||
						layout[i].equalsIgnoreCase("percentChange") ||
						layout[i].equalsIgnoreCase("companyName") ||
						layout[i].equalsIgnoreCase("exchange")
				)
					sf.append(createDivForProperty(layout[i],(String)articleStub.get(layout[i])));
			}
		}
	catch(Exception err){String x = err.toString();}
		// The wrapper and page are closed however the loop ended.
		sf.append("</div></body></html>");
		return sf.toString();
		
	}
	
	/*
	 * @deprecated This methods use hard coded layouts for html injection using non generic properties like Summary, pictures, headlines etc, which becomes an issue
	 * when flash requires almost any property in between the layout
	 * 
	 * Public static method to inject the @param body into the HTML file to produce a strigbuffer that would be consumed by the WebView tag in android
	 * 
	 * @return returns a StringBuffer that will be consumed by a WebView field in the respective activity
	 * 
	 */
	public static String injectBodyIntoHtml(String body, String imageName, String imageCaption, String title, String summary, String author, String publishTime, Hashtable topAd, Hashtable bottomAd, InputStream stream)
	{
		// Output order is: wrapper, top ad, title, summary, author, date, then maintext (image,
		// body), then bottom ad, then closing tags.
		StringBuffer sf = new StringBuffer(body);
		
		if(imageName!=null && imageName.length()>0)		//Has an associated image
		{
			StringBuffer imageDiv =  createImageDiv(imageName, imageCaption);
			// The image goes inside the maintext div, ahead of the body.
			sf.insert(0, imageDiv);
		}
		
		sf.insert(0, "<div class=\"maintext\"><br/>");
		sf.append("<br/></div>");
		
		StringBuffer above = new StringBuffer("<html><head></head><body><div class=\"wrapper\">");
		
		if(topAd !=null)
		{
			String topAdImageUrl = (String) topAd.get("imageURL");
			String topLinkUrl = (String) topAd.get("website");
			String adSB = createAdDiv(topAdImageUrl, topLinkUrl, "top");
			if(adSB!=null)
				above.append(adSB);
		}
		
		// Adding the Headline
		
		if(title!=null && title.length()>0)		//Has a title
		{
			above.append(createDivForProperty("title",title));
		}
		
		if(summary!=null && summary.length()>0)		//Has an associated summary
		{
			above.append(createDivForProperty("summary", summary));
		}
		
		if(author!=null && author.length()>0)		//Has an associated author
		{
			above.append(createDivForProperty("author", author));
		}
		
		if(publishTime!=null && publishTime.length()>0)		//Has an associated publishTime
		{
			// The class is "date", not "publishTime", so createDivForProperty does not reformat
			// this value.
			above.append(createDivForProperty("date",publishTime));
		}
		
		// Adding the bottom Advertisement if any
		
		if(bottomAd != null)
		{
			String bottomAdImageUrl = (String) bottomAd.get("imageURL");
			String bottomLinkUrl = (String) bottomAd.get("website");
			String adSB = createAdDiv(bottomAdImageUrl, bottomLinkUrl, "bottom");
			if(adSB!=null)
				sf.append(adSB);
		}
		
		
		StringBuffer below = new StringBuffer("</div></body></html>");
		
		// Adding all the sections into the sf StringBuffer to be returned
		sf.insert(0, above);
		sf.append(below);
		
		return sf.toString();
	}
	
	/**
	 * Utility to add lines of CSS to the existing HTML
	 * 
	 * @param html html of the map which needs to be modified with the css data.
	 * @param css CSS data that needs to be injected in the style block
	 * @return The html with the CSS data added into the style tag.|
	 */
	public static String injectCSStoHtml(String html, StringBuffer css)
	{
		/*
		 * html -> 	<html> .... </html>
		 * css ->	....
		 * 
		 * ==> 	<html>
		 * 			<style type"text/css">
		 * 				css
		 * 			</style>
		 * 			..
		 * 		</html>
		 * 
		 */
		
		int insertPosition = html.indexOf("<head>")+6;
		// 6 is the length of "<head>", so the style goes right after that tag. Without a <head>,
		// indexOf gives -1 and the split falls after the fifth character.
		String before = html.substring(0, insertPosition);
		String after = html.substring(insertPosition); 
		
		StringBuffer inlinecss = new StringBuffer(css.toString());
		inlinecss.insert(0, "<style type=\"text/css\">");
		
		// The result is before, then <style>, then css, then </style>, then after.
		inlinecss.insert(0 , before);
		inlinecss.append("</style>");
		inlinecss.append(after);
		
		return inlinecss.toString();
				
	}
	
}
