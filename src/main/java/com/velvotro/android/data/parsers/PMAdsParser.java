/*
 * Turns an XML ad feed into database rows and image files. parse() runs a namespace-aware SAX
 * parse with the inner handler, which reads each ad's attributes and child elements into a
 * ContentValues and stores it when the ad closes. The ads element brackets one database
 * transaction. Its start opens the adapter for writing and begins the transaction, its end marks
 * the transaction successful and ends it, and the document end closes the adapter. Base64 images
 * in the feed are decoded to private files whose names are stored with the ad.
 */
package com.velvotro.android.data.parsers;

import android.content.ContentValues;
import android.content.Context;

import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMAdsDBAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PMAdsParser {
	private Context mCtx;
	private InputStream mInputStream;
	private PMAdsDBAdapter mAdsDbAdapterW;
	/**
	 * Id of the ad being parsed. It is set at each ad start tag and used to name that ad's image
	 * file.
	 */
	private int _adID=0;

	private static final String 
	AD = "ad",
	ADS = "ads",
	AD_ACTIONS = "adActions",
	AD_REFER = "adReferFriend",
	REMOVE_FROM_POOL = "removeFromPool",
	AD_DAYS_OF_WEEK ="dayOfWeek",
	AD_IMAGE = "adImage",
	AD_PLACEMENT = "placement",
	AD_EXPIRY = "expires",
	AD_DETAILS ="adDetails",
	AD_HOURS_TIMEBUCKET = "timeBucket";

	public PMAdsParser(Context ctx, InputStream is, String dbName) {
		mCtx = ctx;
		mInputStream = is;
		// The adapter is built here but only opened for writing when the ads start tag is reached.
		mAdsDbAdapterW = new PMAdsDBAdapter(mCtx, dbName);
	}

	/**
	 * Any failure is logged and swallowed; a feed cut short rolls its ads transaction back and
	 * closes the database.
	 */
	private void parseXMLResource() {
		try {
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser supply the localName values that the handler
			// compares.
			spf.setNamespaceAware(true);
			SAXParser sp;

			sp = spf.newSAXParser();
			/* Create the Handler to handle each of the XML tags. */
			XMLParserHandler  myXMLParserHandler = new XMLParserHandler();           
			sp.parse(mInputStream, myXMLParserHandler);
		} catch (SAXException e) {
			PMLog.e("ParseXMLResource- SAXException: ", e);
			e.printStackTrace();
		} catch (IOException e) {
			PMLog.e("ParseXMLResource- IOException: ", e);
			e.printStackTrace();
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			PMLog.e("ParseXMLResource- ParseConfigurationException: ", e);
			e.printStackTrace();
		}catch(Exception e)
		{
			PMLog.e("ParseXMLResource- Exception: ", e);
			e.printStackTrace();
		}
		finally {
			// Runs after both success and failure, so a transaction still open, for example after
			// an exception, gets finished.
			mAdsDbAdapterW.endOpenTransaction();
		}
	}

	/**
	 * Decodes Base64 bytes and writes them to a private app file named "advertisement" plus adId,
	 * replacing any existing file; for adId "42" the file is "advertisement42". The name is set
	 * before any work, so it is returned even when decoding or writing fails, and the failure is
	 * only logged.
	 */
	public static String storeAdImage(byte[] bytes,String adId,Context ctx)//used to store adimage
	{
		byte[] buffer;String filename="";

		try {
			filename = "advertisement"+adId;
			buffer = Base64.decodeBase64(bytes);
			ByteArrayInputStream myInput = new ByteArrayInputStream(buffer);

			FileOutputStream myOutput = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			BufferedOutputStream  myOutBuf = new BufferedOutputStream(myOutput) ;
			BufferedInputStream myInBuf = new BufferedInputStream(myInput,8192);
			// Copies one byte at a time through buffered streams. A read or write error stops the
			// loop and keeps whatever was already written.
			int data = myInBuf.read();

			while (data != -1) {
				try {
					myOutBuf.write(data);
					data = myInBuf.read();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			myOutBuf.flush();
			myOutBuf.close();
			myOutput.close();
		} catch (Exception e) {
			PMLog.e(e.toString());
		}
		return filename;
	}

	private class XMLParserHandler extends DefaultHandler {

		boolean tempBoolean;
		int tempId;
		String[] mmSectionIds;
		/**
		 * Text gathered since it was last cleared, with each chunk trimmed before it is appended.
		 * Only the handlers that consume text reset it.
		 */
		String tempString = "";
		/**
		 * Row under construction for the current ad. It is created at each ad start tag, so the
		 * elements that fill it must sit inside an ad.
		 */
		ContentValues mmCurrentAdValues;

		XMLParserHandler() {
		}

		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {

			tempString += (new String(ch, start, length)).trim();
		}

		@Override
		public void endDocument() throws SAXException {
			mAdsDbAdapterW.close();
		}

		@Override
		public void endElement(String namespace, String localName, String qName) {

			if (localName.equals(ADS))
			{
				// Commits every ad insert and pool deletion made since the ads start tag.
				mAdsDbAdapterW.setTransactionSuccessful();
				mAdsDbAdapterW.endTransaction();
			}
			else if(localName.equals(AD))
			{
				// Store the current ad in the database:
				mAdsDbAdapterW.addAdvertisement(mmCurrentAdValues);
			}
			else if(localName.equals(AD_REFER))
			{
				// Non-empty body text is stored as referFriendBody, the same column
				// emailFriendContent fills from adDetails, so whichever is set last wins.
				if(tempString.length()>0){
					mmCurrentAdValues.put("referFriendBody", tempString);
				}
				tempString ="";
			}
			else if(localName.equals(REMOVE_FROM_POOL))
			{
				String[] ids;
				// Comma-separated ad ids; for example "3,7" removes ads 3 and 7 from the store.
				ids = PMStringHelper.split(tempString, ",");
				mAdsDbAdapterW.deleteAds(ids);
				tempString ="";
			}
			else if(localName.equals(AD_DAYS_OF_WEEK))
			{
				mmCurrentAdValues.put("dayOfWeek", tempString);
				tempString ="";
			}
			else if(localName.equals(AD_IMAGE))
			{
				if (tempString != null)
				{
					// The text is Base64 image data. It is saved under the current ad's id, and
					// the returned file name becomes imagePath.
					mmCurrentAdValues.put("imagePath", storeAdImage(tempString.getBytes(),String.valueOf(_adID),mCtx));
					tempString ="";
				}
			}
			else if(localName.equals(AD_HOURS_TIMEBUCKET))
			{
				mmCurrentAdValues.put("timeBucket", tempString);
				tempString ="";
			}
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startElement(String namespace, String localName,
				String qName, Attributes attr) {
			if (localName.equals(ADS))
			{
				// Every insert and delete made for this feed happens inside the transaction begun
				// here.
				mAdsDbAdapterW.openWritable();
				mAdsDbAdapterW.beginTransaction();
			}
			else if(localName.equals(AD))
			{
				mmCurrentAdValues = new ContentValues();
				// id, weight and frequencyCap must be integer attributes. A missing or non-numeric
				// value throws, which ends the whole parse through the catch in parseXMLResource.
				mmCurrentAdValues.put("_id",Integer.parseInt(attr.getValue("id")));
				_adID = Integer.parseInt(attr.getValue("id"));
				mmCurrentAdValues.put("weight",Integer.parseInt(attr.getValue("weight")));
				mmCurrentAdValues.put("frequencyCap",Integer.parseInt(attr.getValue("frequencyCap")));
				mmCurrentAdValues.put("online",attr.getValue("online"));
			}
			else if(localName.equals(AD_ACTIONS))
			{
				if(attr.getValue("autoVisitWebsite")!=null)
					mmCurrentAdValues.put("autoVisitWebsite",attr.getValue("autoVisitWebsite"));
			}
			else if(localName.equals(AD_DETAILS))
			{
				mmCurrentAdValues.put("company",attr.getValue("company"));
				mmCurrentAdValues.put("description",attr.getValue("description"));
				mmCurrentAdValues.put("website",attr.getValue("website"));
				mmCurrentAdValues.put("email",attr.getValue("email"));
				mmCurrentAdValues.put("phone",attr.getValue("phone"));
				String websiteVisitText= attr.getValue("websiteVisitText");
				String callButtonText= attr.getValue("callButtonText");
				String emailButtonText= attr.getValue("emailButtonText");
				if (websiteVisitText!=null && websiteVisitText.length()>0)
					mmCurrentAdValues.put("websiteVisitText",websiteVisitText);
				if (callButtonText!=null && callButtonText.length()>0)
					mmCurrentAdValues.put("callButtonText",callButtonText);
				if (emailButtonText!=null && emailButtonText.length()>0)
					mmCurrentAdValues.put("emailButtonText",emailButtonText);
				// The emailFriend attributes fill the same referFriend columns that adReferFriend
				// sets.
				if(attr.getValue("emailFriendButtonText")!=null && attr.getValue("emailFriendButtonText").length()>0)
				{
					mmCurrentAdValues.put("referFriendButtonText",attr.getValue("emailFriendButtonText"));
				}
				if(attr.getValue("emailFriendContent")!=null && attr.getValue("emailFriendContent").length()>0)
				{
					mmCurrentAdValues.put("referFriendBody",attr.getValue("emailFriendContent"));
				}
				if(attr.getValue("emailFriendSubject")!=null && attr.getValue("emailFriendSubject").length()>0)
				{
					mmCurrentAdValues.put("referFriendSubject",attr.getValue("emailFriendSubject"));
				}
			}	
			else  if(localName.equals(AD_REFER))
			{
				if (attr.getValue("buttonText")!=null && attr.getValue("buttonText").length()>0)
					mmCurrentAdValues.put("referFriendButtonText",attr.getValue("buttonText"));
				if (attr.getValue("subject")!=null && attr.getValue("subject").length()>0)
					mmCurrentAdValues.put("referFriendSubject",attr.getValue("subject"));
			}
			else if(localName.equals(AD_PLACEMENT))
			{
				// Section ids are stored as the raw comma-separated string, and only when present.
				if (attr.getValue("inSectionIds")!=null && attr.getValue("inSectionIds").length()>0){
					mmSectionIds = PMStringHelper.split(attr.getValue("inSectionIds"),",");
					mmCurrentAdValues.put("inSectionIDs",attr.getValue("inSectionIds"));
				}
				if (attr.getValue("position")!=null && attr.getValue("position").length()>0)
					mmCurrentAdValues.put("position",attr.getValue("position"));
			}
			else if(localName.equals(AD_EXPIRY))
			{
				// abs must hold a long value; it is stored as expiry.
				mmCurrentAdValues.put("expiry",Long.parseLong(attr.getValue("abs")));	
			}
		}
	}

	/**
	 * Runs the whole import synchronously. The result is left in the database and image files, not
	 * returned.
	 */
	public void parse(){
		parseXMLResource();
	}
}
