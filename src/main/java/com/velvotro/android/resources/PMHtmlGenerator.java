/*
 * Builds HTML article pages as strings from article fields, an optional local image and optional
 * ad tables. Every successful ad div also records an adImpression analytics event.
 * injectBodyIntoHtml lays the sections out in a fixed order. injectBodyIntoHtmlGeneric takes its
 * order from a "::"-separated template read from a stream. injectCSStoHtml then places a style
 * block right after "<head>". Every method is static and no state is shared between calls.
 */
package com.velvotro.android.resources;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;

import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PMHtmlGenerator {
    
    /**
     * Package-private, and every member is static, so nothing outside the package needs an
     * instance.
     */
    PMHtmlGenerator() {
        
    }

    /**
     * Replaces the five HTML-special characters with entities so the value can sit inside a
     * double-quoted attribute, and passes null through. Example: a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
 
    /**
     * Returns null, and records no impression, when the image URL or the website is null or empty.
     * Otherwise it returns a div holding a linked image and adds one adImpression event. Building
     * the same page twice therefore counts two impressions.
     */
    public static String createAdDiv(String imageURL, String website, String adLocation) {
    	
        if (null == imageURL || null == website || imageURL.length() == 0 || website.length() == 0) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        buf.insert(0, "<div class=\"adfield\">");
        buf.append("<a href=\"" + escapeAttribute(website) +"\">" + "<img src=\"" + escapeAttribute(imageURL) + "\" alt=\"ad\">" + "</a>");
        buf.append("</div>");
        
		JSONObject json = new JSONObject();
		try {
			// The timestamp is whole seconds as text, for example 12345678 ms gives "12345".
			json.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			json.put("event", "adImpression");
			json.put("adType", "mmabanner");
			json.put("adLocation", adLocation);
			json.put("component", "ads");
		} catch ( JSONException jsonException ) {
			PMLog.e("JSON Error", jsonException);
		}
        PMLog.v("Adding adImpression in HTML");
		PMAnalyticsStore.instance().addEvent(json);
        
        return buf.toString();
    }
    
    /**
     * Wraps the value in a div whose class is the property name, copying both into the markup as
     * given. A null value makes the StringBuffer constructor throw NullPointerException. Only the
     * property name publishTime, matched in any case, is reformatted by PMStringHelper.getDate
     * first.
     */
    public static StringBuffer createDivForProperty(String property, String value) {
        
    	if ( property.equalsIgnoreCase("publishTime") ) {
    		value = PMStringHelper.getDate(value, false);
    	}
        
        StringBuffer buf = new StringBuffer(value);
        
        buf.append("</div>");
        // The opening tag goes in last at index 0, so "title" and "Hello" give <div
        // class="title">Hello</div>.
        buf.insert(0, "<div class=\"" + property + "\">");
        return buf;   
    }
    
    /**
     * The image src is the content-provider prefix plus the escaped file name. A caption div is
     * added only for a non-empty caption, and its text is inserted as given.
     */
    public static StringBuffer createImageDiv(String fileName, String imageCaption) {
        
        StringBuffer buf = new StringBuffer();
        buf.insert(0, "<div class=\"imagefield\">");
        buf.append("<img src=\"content://com.velvotro.lcf.localfiles/" +  escapeAttribute(fileName) + "\" alt=\"image\">");
        
        //if caption is full add it to the buffer as a div 
        if ( imageCaption != null && imageCaption.length() > 0 ) {
            buf.append("<div class=\"imagecaption\">");
            buf.append(imageCaption);
            buf.append("</div>");
           
        }
        buf.append("</div>");
        
        return buf;
    }
    
    /**
     * Fixed layout: wrapper, top ad, title, summary, author, date, then a maintext div (image
     * first, then body), bottom ad and footer. The header is built in its own buffer and prepended
     * at the end.
     */
    public static String injectBodyIntoHtml(String bodyText, String imageURI, String imageCaption, 
      String title, String summary, String author, String publishTime, Hashtable topAdObject, Hashtable bottomAdObject,
      InputStream htmlFileResource)  {
        StringBuffer bodyBuff = new StringBuffer(bodyText);

        if (null != imageURI && imageURI.length() > 0) {
            // The image is inserted at 0 before the maintext opening tag is also inserted at 0, so
            // the image ends up inside the maintext div, ahead of the body text.
            bodyBuff.insert(0, createImageDiv(imageURI, imageCaption));
        }
        bodyBuff.insert(0,"<div class=\"maintext\"><br/>");
        bodyBuff.append("<br/></div>");
        
        StringBuffer headerCodeBuff = new StringBuffer("<html><head></head><body><div class=\"wrapper\">");

        // A missing imageURL or website key gives null, so createAdDiv returns null and the ad is
        // skipped. A non-String value throws ClassCastException.
        if ( null != topAdObject ) {
        	String imageURL = (String)topAdObject.get ( "imageURL");
        	String website = (String)topAdObject.get("website");
            String adHTML = createAdDiv(imageURL, website, "top");
            if ( adHTML != null ) {
                headerCodeBuff.append(adHTML);
            }
        }
        
        if ( title != null && title.length() > 0 )
            headerCodeBuff.append(createDivForProperty("title", title));
        
        if ( summary != null && summary.length() > 0 )
            headerCodeBuff.append(createDivForProperty("summary", summary));
        
        if ( author != null && author.length() > 0 )
            headerCodeBuff.append(createDivForProperty("author", author));
        
        // Here the class is "date", so createDivForProperty's publishTime reformatting does not
        // apply on this path.
        if ( publishTime != null && publishTime.length() > 0 )
            headerCodeBuff.append(createDivForProperty("date", publishTime));
        
        // The bottom ad goes after the closing maintext div and before the footer.
        if ( bottomAdObject != null ) {
        	String imageURL = (String)bottomAdObject.get ( "imageURL");
        	String website = (String)bottomAdObject.get("website");
            String adHTML = createAdDiv(imageURL, website, "bottom");
            if ( adHTML != null )
                bodyBuff.append(adHTML);
        }
        
        StringBuffer footerBuff = new StringBuffer("</div></body></html>");
        // The header is prepended only now, after all body-side inserts at index 0 are done.
        bodyBuff.insert(0, headerCodeBuff);
        bodyBuff.append(footerBuff);
        
        return bodyBuff.toString();
    }

    /**
     * Reads the template text and splits it on "::". Each token names one section, and unknown
     * tokens are skipped. For example "adtop::title::image::body" emits those sections in that
     * order. Tokens are compared ignoring case but otherwise exactly, so stray spaces or newlines
     * make a token match nothing.
     */
    public static String injectBodyIntoHtmlGeneric(Hashtable articleMetaInfo, String imageURI, 
            String imageCaption, Hashtable topAdObject, Hashtable bottomAdObject, InputStream htmlFileResource) {

        String html = PMStringHelper.getText(htmlFileResource);
        String[] htmlArray = html.split("::");
        StringBuffer mainTextBuff = new StringBuffer("<html><head></head><body>" +
        					"<div class=\"wrapper\">");
        try{
	        for(int i=0; i<htmlArray.length; i++)
	        {
	            if (htmlArray[i].equalsIgnoreCase("body"))
	            {
                    mainTextBuff.append("<div class=\"maintext\"><br/>");
                    // The body is looked up under the token as written, and Hashtable keys are
                    // case-sensitive, so a token "Body" looks up "Body". A null result is appended
                    // as the text "null".
                    mainTextBuff.append((String)articleMetaInfo.get(htmlArray[i]));
                    mainTextBuff.append("<br/></div>");
	            }
	            else if (htmlArray[i].equalsIgnoreCase("image"))
	            {
	                // Only null is rejected here, so an empty imageURI still yields an image div.
	                if (null != imageURI) {
	                    mainTextBuff.append(createImageDiv(imageURI, imageCaption));
	                }
	            }
	            else if (htmlArray[i].equalsIgnoreCase("adtop"))
	            {
	            	if ( topAdObject != null ) {
	            		String imageURL = (String)topAdObject.get ( "imageURL");
	            		String website = (String)topAdObject.get("website");
	                    String adHTML = createAdDiv(imageURL, website, "top");
	                    if ( adHTML != null )
	                        mainTextBuff.append(adHTML);
	                }
	            }
	            else if (htmlArray[i].equalsIgnoreCase("adbottom"))
	            {
	            	if ( bottomAdObject != null ) {
	            		String imageURL = (String)bottomAdObject.get ( "imageURL");
	            		String website = (String)bottomAdObject.get("website");
	                    String adHTML = createAdDiv(imageURL, website, "bottom");
	                    if ( adHTML != null )
	                        mainTextBuff.append(adHTML);
	                }
	            }
	            else if (htmlArray[i].equalsIgnoreCase("title") ||
	                htmlArray[i].equalsIgnoreCase("author") ||
	                htmlArray[i].equalsIgnoreCase("summary") ||
	                htmlArray[i].equalsIgnoreCase("publishTime"))
	            {	          
	                // A field that the article lacks is left out, as an empty one is.
	                if(articleMetaInfo.get(htmlArray[i]) != null && !articleMetaInfo.get(htmlArray[i]).toString().equals("") ){
	                    // For the publishTime token the date is reformatted inside
	                    // createDivForProperty.
	                    mainTextBuff.append(createDivForProperty(htmlArray[i], (String)articleMetaInfo.get(htmlArray[i])));
	                }
	            }
	            else if (htmlArray[i].equalsIgnoreCase("symbol") ||
	                htmlArray[i].equalsIgnoreCase("price") ||
	                htmlArray[i].equalsIgnoreCase("netChange") ||
	                htmlArray[i].equalsIgnoreCase("percentChange") ||
	                htmlArray[i].equalsIgnoreCase("companyName") ||
	                htmlArray[i].equalsIgnoreCase("exchange"))
	            {	            		            		
	                // These fields are not checked for presence. A missing one gives a null value,
	                // createDivForProperty throws NullPointerException, and the catch below ends
	                // the loop.
	                mainTextBuff.append(createDivForProperty(htmlArray[i], (String)articleMetaInfo.get(htmlArray[i])));
	            }
	        }
        } catch(Exception e) {
                // Any exception stops at the current token. The markup built so far is kept, and
                // the footer is still appended.
                e.toString();
        }

        StringBuffer footerBuff = new StringBuffer("</div></body></html>");
        mainTextBuff.append(footerBuff);
        return mainTextBuff.toString();

	}

    
    /**
     * Splits right after the first "<head>". For "<html><head></head>", indexOf is 6, so len is 12
     * and the style block follows "<html><head>". Without "<head>", indexOf gives -1, so the split
     * falls after the first five characters.
     */
    public static String injectCSStoHtml(String htmlText, StringBuffer css) {
        
        int len = "<head>".length() +htmlText.indexOf("<head>");
        String firstPart = htmlText.substring(0, len);
        String secondPart = htmlText.substring(len);
        
        StringBuffer cssBuf = new StringBuffer(css.toString());
        cssBuf.insert(0, "<style type=\"text/css\">");
        cssBuf.insert(0, firstPart);
        cssBuf.append("</style>");
        cssBuf.append(secondPart);
        return cssBuf.toString();
        
    }
}
