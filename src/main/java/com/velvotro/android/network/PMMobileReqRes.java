/*
 * Sends the app's HTTP requests to its content server and feeds the replies into local storage and
 * an in-memory cache. instance() builds the single object once, filling the static context,
 * preferences, dbAccess and the mDeviceInfo path segment that request URLs append, so it has to
 * run before the URL-building methods. Model sync runs from runSyncPoint or refresh through
 * mobileSync, which packs sync points and local section state from getJSONArr into a JSON body,
 * posts it and unwraps gzip; bufferSourceAndParse then hands the XML to PMModelsParser. Flex
 * content runs from requestFlex through parseFlexResponse, which stores layout and data through
 * dbAccess and merges data into dynamicData, the cache getFlexData reads.
 */
package com.velvotro.android.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.RemoteException;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.config.PMStringHelper;
import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.data.PMModelFetcher;
import com.velvotro.android.data.parsers.PMModelsParser;
import com.velvotro.android.data.parsers.PMResponsesParser;
import com.velvotro.android.network.receivers.PMDynamicUpdateReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PMMobileReqRes
{	
	/**
	 * Path segment "publication short name/1.1/android/n/n/" that is appended to server URLs. It
	 * ends with a slash, so callers append their last segment straight after it. It is null until
	 * the constructor runs.
	 */
	public static String mDeviceInfo;
	
	/**
	 * Context used by mobileReq, mobileImageReq, mobileSync and mobileReqAd for the base URL and
	 * the snapshot log. Only the constructor sets it, so those methods need instance() to have
	 * run.
	 */
	private static Context mContext;
	
	/**
	 * Holds the receiver made by the latest registerDynamicUpdateReceiver call; each call replaces
	 * the one held before.
	 */
	private static PMDynamicUpdateReceiver receiver;
	
	/**
	 * Set in instance() right after construction and read by the static flex methods, which hit a
	 * null reference if instance() has not run yet.
	 */
	static PMDataAccess dbAccess;

	/**
	 * Private preferences file "lcfPreferences", whose "subHash" key supplies the subscription
	 * hash. runSyncPoint reloads it if it is still null.
	 */
	private static SharedPreferences mSettings;

	/**
	 * Data access that runSyncPoint hands both to the models parser and to mobileSync as the model
	 * fetcher.
	 */
	private PMDataAccess access;

	/**
	 * Private, so objects can only come from instance().
	 */
	private PMMobileReqRes ()
	{
		// singleton
	}

	/**
	 * Stores the context and preferences in the static fields and builds mDeviceInfo. Example:
	 * short name "abc", portrait, width 480 and height 800 give "abc/1.1/android/480/800/".
	 */
	private PMMobileReqRes ( Context context , Hashtable acctParams )
	{
		mContext = context;

		access = PMDataAccess.instance ( context
		                                 , acctParams );

		mSettings = mContext.getSharedPreferences ( "lcfPreferences"
		                                            , Context.MODE_PRIVATE );

		StringBuffer sb = new StringBuffer ();

		sb.append ( PM.getPublicationShortName ( context ) );
		sb.append ( "/" );
		sb.append ( "1.1" );
		sb.append ( "/" );
		sb.append ( "android" );
		sb.append ( "/" );

		// Orientation picks the order of the two numbers: in landscape the height is written
		// before the width, in portrait the width comes first.
		if ( context.getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			sb.append ( PMConfig.instance ( mContext ).getDisplayHeight () );
			sb.append ( "/" );
			sb.append ( PMConfig.instance ( mContext ).getDisplayWidth () );
			sb.append ( "/" );
		}
		else
		{
			sb.append ( PMConfig.instance ( mContext ).getDisplayWidth () );
			sb.append ( "/" );
			sb.append ( PMConfig.instance ( mContext ).getDisplayHeight () );
			sb.append ( "/" );
		}

		mDeviceInfo = sb.toString ();
	}

	/**
	 * Buffers the byte stream of the given source into memory and parses it with the given reader.
	 * 
	 * @param source
	 * @param xmlReader
	 * @throws IOException
	 * @throws SAXException
	 */
	public static void bufferSourceAndParse ( InputSource source
	                                          , XMLReader xmlReader ) throws IOException, SAXException
	{
		// Only the byte stream is used, and any character stream or system id on the source is
		// ignored. If the source has no byte stream, the read in bufferStreamAndParse throws
		// NullPointerException.
		InputStream stream = source.getByteStream ();
		bufferStreamAndParse ( stream , xmlReader );
	}

	/**
	 * Reads the stream to its end, up to 1024 bytes per read, and holds everything in memory
	 * before parsing. The connection is therefore fully drained before any handler code runs. A
	 * 3000-byte body could arrive as reads of 1024, 1024 and 952 bytes.
	 */
	public static void bufferStreamAndParse ( InputStream pullInStream
	                                          , XMLReader pullInReader ) throws IOException, SAXException
	{

		int orgSize = 1024;
		byte[] c = new byte[orgSize];
		// The bytes are kept as they come, so a character split across two reads stays whole.
		ByteArrayOutputStream sb = new ByteArrayOutputStream ( 512 );

		int readIn = 0;
		// read returns -1 only at end of stream; shorter reads simply loop again.
		while ( -1 != ( readIn = pullInStream.read ( c ) ) )
		{
			sb.write ( c , 0 , readIn );
		}

		byte[] modelData = sb.toByteArray ();
		ByteArrayInputStream bais = new ByteArrayInputStream ( modelData );

		// now our data model parser will receive a ByteArrayInputStream instead of the network stream
		InputSource pullInSource = new InputSource ( bais );

		// Events go to whatever content handler the caller set on the reader beforehand.
		pullInReader.parse ( pullInSource );
	}

	/**
	 * Empties the flex data cache, so the next getFlexData call for each name reads from the
	 * database again.
	 */
	public static void clearDynamicStack ()
	{
		dynamicData.clear ();
	}

	/**
	 * Sends a GET to the trimmed URL and returns the body stream whatever the status code. Any
	 * failure, including a null URL, is swallowed and null is returned. The caller owns the
	 * returned stream and has to close it.
	 */
	public static InputStream dynamicImageGet ( String imageURL )
	{
		InputStream stream = null;
		DefaultHttpClient c = new DefaultHttpClient ();
		try
		{
			HttpGet g = new HttpGet ( imageURL.trim () );

			HttpResponse httpResponse = c.execute ( g );

			HttpEntity entity = httpResponse.getEntity ();

			stream = entity.getContent ();
			PMLog.v ( "Entity Size - " + entity.getContentLength () + " " + imageURL );
		}
		catch ( Exception e )
		{}

		return stream;

	}

	/**
	 * Content length as text, or a negative number when the length is unknown, as with chunked
	 * replies. It feeds the snapshot log lines.
	 */
	public static String getEntitySize ( HttpEntity entity )
	{
		return "" + entity.getContentLength ();
	}

	/**
	 * Looks in the dynamicData cache first and falls back to dbAccess, so instance() must have
	 * run. A cache hit returns the very JSONObject held in the cache, so a caller's changes are
	 * seen by later callers.
	 */
	public static JSONObject getFlexData ( String flexName , Context context , String logKey )
	{
		JSONObject dynamicDataOBj = null;

		if ( dynamicData.containsKey ( flexName ) )
		{
			dynamicDataOBj = ( JSONObject ) dynamicData.get ( flexName );
		} else
		{
			dynamicDataOBj = dbAccess.getDataModelSingle ( flexName );
			// Data that has not come yet is empty, and is looked up again next time.
			if ( dynamicDataOBj != null )
			{
				dynamicData.put ( flexName , dynamicDataOBj );
			} else
			{
				dynamicDataOBj = new JSONObject ();
			}
		}
		return dynamicDataOBj;
	}

	/**
	 * Makes sure a layout exists before reading it. When dbAccess has none, a blocking network
	 * request runs on the calling thread, with logKey passed as the subscription hash and "0"
	 * (CORE_SEC_UPDATE) as the version. The layout is then read from the database whether or not
	 * that request succeeded.
	 */
	public static JSONObject getFlexLayout ( String flexName , Context context , String logKey )
	{
		JSONObject dynamicLayoutObj = new JSONObject ();

		if ( !dbAccess.dynamicModelAvailable ( flexName ) )
		{
			requestFlex ( flexName
			        , context
			        , logKey
			        , String.valueOf ( CORE_SEC_UPDATE ) );
		}

		dynamicLayoutObj = dbAccess.dynamicGetLayoutModel ( flexName , false );
		return dynamicLayoutObj;
	}

	/**
	 * Reads the version stored with the named layout through dbAccess.
	 */
	public static String getFlexLayoutVersion ( String flexName )
	{
		return dbAccess.dynamicGetLayoutVersion (flexName);
	}

	/**
	 * Retrieve all App sections from app database and return them in a collection
	 * for use in JSON Objects
	 * 
	 * @param context
	 * @param contentType
	 *        Selects which sections are queried (editorial, finance, or all).
	 * @param acctParams
	 * @throws JSONException
	 * @return JSONObject
	 * 
	 */
	private static JSONObject getJSONArr ( Context context , int contentType , Hashtable acctParams ) throws JSONException
	{
		// Open general DB
		PMCoreModelsDBAdapter dbCoreAdapter = new PMCoreModelsDBAdapter ( context );
		// The core and editorial adapters stay open for the whole scan and are closed at the end.
		// A finance adapter is opened and closed for each finance section.
		PMEditorialModelsDBAdapter dbEditorialAdapter = new PMEditorialModelsDBAdapter ( context );
		dbCoreAdapter.open ();
		dbEditorialAdapter.open ();

		JSONObject jArray = new JSONObject ();
		String dbQuery;

		// contentType picks which sections are listed: 1 selects provider "editorial", 2 selects
		// "finance", and any other value lists every section. CORE_SEC_UPDATE, which is 0,
		// therefore lists every section.
		if ( contentType == EDITORIAL_SEC_UPDATE )
		{
			dbQuery = "SELECT id FROM 'core::section'" + "where providerName ='editorial'" + " AND name=?";
		} else if ( contentType == FINANCE_SEC_UPDATE )
		{
			dbQuery = "SELECT id FROM 'core::section' where providerName = 'finance' AND name=?";
		} else
		{
			dbQuery = "select id from 'core::section' where name=?";
		}

		// Set up cursors to fetch data from the database
		Cursor secIdsCur = dbCoreAdapter.execRawQuery ( dbQuery , new String[] { "core::section" } );

		// STEP 1 - loop the sections
		if ( secIdsCur.getCount () != 0 )
		{
			if ( secIdsCur.moveToFirst () )
			{
				// Each section id becomes one key of the result, with its own object as value,
				// e.g. {"12":{"on":"1","ut":"1300","st":"1250"}}.
				while ( !secIdsCur.isAfterLast () )
				{
					PMLog.v ( "==== IN secIdsCur" );
					long editorialModelsUpdateTime = 0;

					// new json object
					JSONObject jSecObj = new JSONObject ();

					// Set up the statement to fetch section IDs
					String sections = secIdsCur.getString ( 0 );
					// Second lookup by id reads enabled, updateTime, providerName and syncTime for
					// this one section.
					Cursor secDataCur = dbCoreAdapter.execRawQuery ( "SELECT enabled,updateTime,providerName,syncTime FROM 'core::section' where id=? AND name=?" ,
					                                                 new String[] { sections , "core::section" } );
					PMLog.v ( "==== IN secDataCur " + secDataCur.getCount () );

					if ( secDataCur.getCount () != 0 )
					{
						if ( secDataCur.moveToFirst () )
						{

							String status = "0";
							boolean isEnabled = false;
							boolean isEditorial = false;
							boolean isFinance = false;
							String providerName = "";

							// STEP 2

							status = secDataCur.getString ( secDataCur.getColumnIndex ( "enabled" ) );

							// Only the exact text "1" counts as enabled. Disabled sections still
							// get on, ut and st, but no provider-specific fields.
							if ( status.equals ( "1" ) )
							{
								isEnabled = true;
							}

							// on carries the raw enabled text, ut the update time and st the sync
							// time.
							jSecObj.put ( "on" , status );

							jSecObj.put ( "ut" , secDataCur.getString ( secDataCur.getColumnIndex ( "updateTime" ) ) );

							providerName = secDataCur.getString ( secDataCur.getColumnIndex ( "providerName" ) );

							// org.json drops a key that is put with a null value, so a null
							// syncTime leaves no st key. The has("st") check after the editorial
							// scan relies on this.
							jSecObj.put ( "st" , secDataCur.getString ( secDataCur.getColumnIndex ( "syncTime" ) ) );

							// Providers "core" and "editorial" both take the editorial path. Any
							// provider other than these and "finance" gets no extra fields.
							if ( providerName.equals ( "core" ) || providerName.equals ( "editorial" ) )
							{
								isEditorial = true;
							}
							if ( providerName.equals ( "finance" ) )
							{
								isFinance = true;
							}
							secDataCur.moveToNext ();

							if ( isEnabled )
							{

								// STEP 3 - if Editorial, determine Model Types
								if ( isEditorial )
								{
									// fetch cp for model data
									Cursor contentPriorityID = dbEditorialAdapter.execRawQuery ( "SELECT _id FROM 'editorial::contentPriority' _mCP WHERE _mCP.sectionID=?" ,
									                                                             new String[] { sections } );

									if ( contentPriorityID.getCount () != 0 )
									{
										if ( contentPriorityID.moveToFirst () )
										{
											// Walks each content-priority row of the section and
											// tracks the largest updateTime, closing each inner
											// cursor before moving on. Long.parseLong throws on a
											// null or non-numeric value, and that exception leaves
											// getJSONArr and ends mobileSync with null.
											while ( !contentPriorityID.isAfterLast () )
											{
												Cursor contentPriorityCount = dbEditorialAdapter.execRawQuery ( "SELECT cp.modelType, cp.modelID, cp.updateTime FROM 'editorial::contentPriority' cp WHERE _id=?" ,
												                                                                new String[] { contentPriorityID.getString ( 0 ) } );
												if ( contentPriorityCount.getCount () != 0 )
												{
													if ( contentPriorityCount.moveToFirst () )
													{
														while ( !contentPriorityCount.isAfterLast () )
														{

															// Grab latest update time for query
															if ( Long.parseLong ( contentPriorityCount.getString ( 2 ) ) > editorialModelsUpdateTime )
															{
																editorialModelsUpdateTime = Long.parseLong ( contentPriorityCount.getString ( 2 ) );
															}
															contentPriorityCount.moveToNext ();
														}
													}
												}
												contentPriorityCount.deactivate ();
												contentPriorityCount.close ();
												contentPriorityID.moveToNext ();
											}
										}
									}

									contentPriorityID.deactivate ();
									contentPriorityID.close ();

									// This default applies only to enabled editorial sections.
									// Finance and disabled sections can go out without st.
									if ( !jSecObj.has ( "st" ) )
									{
										// if st does not exist then st should become 0
										jSecObj.put ( "st" , 0 );
									}
								} else if ( isFinance )
								{
									PMLog.v ( "==== IN usFinance " + sections );
									// open financial db
									PMFinancialModelsDBAdapter dbFinanceAdapter = new PMFinancialModelsDBAdapter ( context , acctParams );
									dbFinanceAdapter.open ();

									// get updateTime from selected syncPoint
									Cursor fuCur = dbFinanceAdapter.execRawQuery ( "SELECT updateTime FROM 'finance::financials' WHERE sectionID = ? LIMIT 1" ,
									                                               new String[] { sections } );

									// add financial updateTime to client conduit call
									if ( fuCur.getCount () != 0 )
									{
										if ( fuCur.moveToFirst () )
										{
											// fi is the updateTime of the first financials row
											// returned, as a number. It is left out when the
											// section has no rows.
											jSecObj.put ( "fi" , Long.parseLong ( fuCur.getString ( 0 ) ) );
										}
									}

									// destroy cursor
									fuCur.deactivate ();
									fuCur.close ();

									// fetch all symbols in subscribed section
									Cursor syCur = dbFinanceAdapter
									        .execRawQuery ( "SELECT a.exchange || ':' || a.symbol as symbol FROM 'finance::financialItems' a  WHERE a.sectionID = ? AND _id != ''" ,
									                        new String[] { sections } );

									// Symbols come out as "exchange:symbol", joined with commas
									// and URL-encoded as one string. Rows X:AAA and Y:BBB give
									// "X%3AAAA%2CY%3ABBB" in sy. isLast keeps a comma from
									// following the last row.
									if ( syCur.getCount () != 0 )
									{

										if ( syCur.moveToFirst () )
										{
											PMLog.v ( "==== IN syCur " + syCur.getCount () );
											StringBuffer sb = new StringBuffer ();

											while ( !syCur.isAfterLast () )
											{
												sb.append ( syCur.getString ( 0 ) );

												if ( !syCur.isLast () )
												{
													sb.append ( "," );
												}
												syCur.moveToNext ();
											}

											String symbolQuery = URLEncoder.encode ( sb.toString () );

											jSecObj.put ( "sy" , symbolQuery );
										}
									}
									syCur.deactivate ();
									syCur.close ();

									if ( dbFinanceAdapter.isDbOpen () )
									{
										dbFinanceAdapter.close ();
									}

								} // end if Editorial/Finance

							} // end if isEnabled
						} // close if (secDataCur.moveToFirst())
					} // close if (secDataCur.getCount() != 0)

					// The section is still written to the result when its details row was missing;
					// in that case its object is empty.
					secDataCur.deactivate ();
					secDataCur.close ();

					// add it to json array
					jArray.put ( sections , jSecObj );

					// increment the cursor to the next available section
					secIdsCur.moveToNext ();
				}
			}
		}

		// destroy cursors
		secIdsCur.deactivate ();
		// The cursor is closed before the adapters. A failure while closing the adapters is only
		// logged, and the collected object is still returned.
		secIdsCur.close ();
		try
		{
			dbCoreAdapter.close ();
			dbEditorialAdapter.close ();
		}
		catch ( Exception ex )
		{
			PMLog.e ( ex.toString () );
		}

		return jArray;
	}

	/**
	 * Appends the post content as a query string ("name=value&...") to the given prefix.
	 * 
	 * @param context
	 * @param subHash
	 * @param version
	 * @param logKey
	 *        The prefix the query string is appended to.
	 * @return
	 */
	public static String getPostContent ( Context context , String subHash , String version , String logKey )
	{
		// Example: pairs mcc=1 and v=0 with prefix "url?" give "url?mcc=1&v=0". Only the last pair
		// has no trailing "&". String.valueOf turns a null value into the text "null" before
		// encoding.
		List<NameValuePair> pVal = getPostContent ( context , subHash , version );

		for ( int i = 0 ; i < pVal.size () ; i++ )
		{
			NameValuePair n = pVal.get ( i );
			// Values are URL-encoded, so a space or other reserved character keeps the query valid.
			if ( i == pVal.size () - 1 )
			{
				logKey += n.getName () + "=" + URLEncoder.encode ( String.valueOf ( n.getValue () ) );
			}
			else
			{
				logKey += n.getName () + "=" + URLEncoder.encode ( String.valueOf ( n.getValue () ) ) + "&";
			}
		}
		return logKey;
	}

	/**
	 * Builds eleven pairs in this fixed order. With a null subHash the stored "subHash" preference
	 * is used, and if that is missing too, shs carries null. lang is always "fr", appver "1.1" and
	 * device_type "android". Unlike the constructor, width and height here do not depend on
	 * orientation.
	 */
	public static List<NameValuePair> getPostContent ( Context context , String subHash , String version )
	{
		if ( subHash == null )
		{
			// A local preferences object shadows the static mSettings, so this path works before
			// instance() has run.
			SharedPreferences mSettings = context.getSharedPreferences ( "lcfPreferences"
			                                                             , Context.MODE_PRIVATE );
			subHash = mSettings.getString ( "subHash" , null );
		}

		List<NameValuePair> postData = new ArrayList<NameValuePair> ();
		postData.add ( new BasicNameValuePair ( "mcc" , PMConfig.instance ( context ).getMCC () ) );
		postData.add ( new BasicNameValuePair ( "mnc" , PMConfig.instance ( context ).getMNC () ) );
		postData.add ( new BasicNameValuePair ( "v" , version ) );
		postData.add ( new BasicNameValuePair ( "shs" , subHash ) );
		postData.add ( new BasicNameValuePair ( "lang" , "fr" ) );
		postData.add ( new BasicNameValuePair ( "device_type" , "android" ) );
		postData.add ( new BasicNameValuePair ( "appver" , "1.1" ) );
		postData.add ( new BasicNameValuePair ( "os" , PM.OS_VERSION ) );
		postData.add ( new BasicNameValuePair ( "carrier" , PM.CARRIER ) );
		postData.add ( new BasicNameValuePair ( "width" , String.valueOf ( PMConfig.instance ( context ).getDisplayWidth () ) ) );
		postData.add ( new BasicNameValuePair ( "height" , String.valueOf ( PMConfig.instance ( context ).getDisplayHeight () ) ) );

		return postData;
	}

	/**
	 * Lazy singleton: only the first call builds the object and sets dbAccess. Later calls return
	 * that object and ignore their arguments.
	 */
	public static PMMobileReqRes instance ( Context mContext , Hashtable acctParams )
	{
		if ( null == _instance )
		{
			_instance = new PMMobileReqRes ( mContext , acctParams );
			// dbAccess is assigned after the constructor returns, and the static flex methods read
			// it.
			dbAccess = PMDataAccess.instance ( mContext , acctParams );
		}

		return _instance;
	}

	/**
	 * Request a particular kind of mobile ad.
	 * 
	 * @param slot
	 *        The ID url encoded string of the desired format to return.
	 *        Example: 300x50px mobile image.
	 * @param context
	 *        Used for getting some configuration data.
	 * @return A stream containing the mobile ad data, or null if something fails.
	 */
	public static InputStream mobileAds ( String slot
	                                      , Context context )
	{
		InputStream rStream = null;

		StringBuffer sb = new StringBuffer ();

		// URL is base + "mobileads/" + mDeviceInfo + slot + "/", e.g. base +
		// "mobileads/abc/1.1/android/480/800/" + slot + "/". mDeviceInfo must already be set by
		// instance().
		sb.append ( PM.getBaseURL ( context ) + "mobileads/" );
		sb.append ( mDeviceInfo );
		sb.append ( "" + slot + "/" );

		HttpClient client = new DefaultHttpClient ();
		HttpPost request = new HttpPost ( sb.toString () );

		String entitySize = "";
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair> ();
			params.add ( new BasicNameValuePair ( "mnc"
			                                      , PMConfig.instance ( context ).getMNC () ) );
			params.add ( new BasicNameValuePair ( "mcc"
			                                      , PMConfig.instance ( context ).getMCC () ) );
			params.add ( new BasicNameValuePair ( "carrier_name"
			                                      , PM.CARRIER ) );

			// Carrier data is sent as a UTF-8 form body, and its length is kept for the snapshot
			// log.
			request.setEntity ( new UrlEncodedFormEntity ( params
			                                               , HTTP.UTF_8 ) );
			entitySize = getEntitySize ( request.getEntity () );

			PMLog.v ( "postURL: " + sb.toString () );

			HttpResponse response = client.execute ( request );

			HttpEntity entity = response.getEntity ();

			String responseSize = getEntitySize ( entity );
			// Snapshot line layout is time,N,url,responseSize,requestSize,responseSize. mobileReq
			// and mobileReqAd write the same layout.
			PMLog.appendSnapShot ( System.currentTimeMillis () + ",N," + sb.toString () + "," + responseSize + "," + entitySize + "," + responseSize , context );

			// The stream is returned whatever the status; the status line is only logged.
			rStream = entity.getContent ();

			PMLog.v ( "Entity Size - " + entity.getContentLength () + " " + sb );

			PMLog.v ( "Ads MobileSync Status Line: " + response.getStatusLine () );
		}
		catch ( Exception e )
		{
			PMLog.e ( "Ads MobileSync Exception: " + e.getMessage () , e );
			rStream = null;
		}

		return rStream;
	}

	/**
	 * Mobile DART ad requests are not supported; always returns null.
	 * 
	 * @param adSlots
	 * @param isFreeIssue
	 * @return null
	 */
	public static Hashtable mobileDartAd ( String adSlots , boolean isFreeIssue )
	{
		return null;
	}

	/**
	 * Posts the given data to the mobileimagereq endpoint and returns the image stream.
	 * 
	 * @param data
	 * @param publicationID
	 * @param updateTime
	 * @param eId
	 * @throws Exception
	 * @return The response stream, or null if the status is not 200.
	 */
	public static InputStream mobileImageReq ( List<NameValuePair> data
	                                           , String publicationID
	                                           , String updateTime
	                                           , String eId ) throws Exception
	{

		StringBuffer sb = new StringBuffer ();

		// Path is base + "mobileimagereq/" + publicationID + "/" + updateTime + "/" + mDeviceInfo
		// + eId + "/". It reads the static mContext, so instance() must have run.
		sb.append ( PM.getBaseURL ( mContext ) + "mobileimagereq/" );
		sb.append ( publicationID + "/" );
		sb.append ( updateTime + "/" );
		sb.append ( mDeviceInfo );
		sb.append ( "" + eId + "/" );

		InputStream rStream = null;

		HttpClient c = new DefaultHttpClient ();
		HttpPost p = new HttpPost ( sb.toString () );

		p.setEntity ( new UrlEncodedFormEntity ( data
		                                         , HTTP.UTF_8 ) );

		HttpResponse httpResponse = c.execute ( p );

		StatusLine statusLine = httpResponse.getStatusLine ();
		String response = statusLine.toString ();

		// The check is a substring match on the whole status line, e.g. "HTTP/1.1 200 OK". On any
		// other status the form pairs, status and URL are logged and null is returned. Network and
		// encoding errors are thrown to the caller.
		if ( !response.contains ( "200" ) )
		{
			for ( int i = 0 ; i < data.size () ; i++ )
			{
				PMLog.e ( "Attribute name" + data.get ( i ).getName () );
				PMLog.e ( "Attribute value " + data.get ( i ).getValue () );
			}

			PMLog.e ( response );
			PMLog.e ( sb.toString () );
			PMLog.e ( "Image download error " );

		}
		else
		{
			HttpEntity entity = httpResponse.getEntity ();

			rStream = entity.getContent ();

			PMLog.v ( "Entity Size - " + entity.getContentLength () + " " + sb );
		}
		return rStream;
	}

	/**
	 * Posts the given data to the mobilereq endpoint and parses the XML
	 * response.
	 * 
	 * @param data
	 * @param mobileid
	 * @param eId
	 * @param publicationID
	 * @return The parsed responses, or null if something fails.
	 */
	public static ArrayList<Hashtable> mobileReq ( List<NameValuePair> data
	                                               , String mobileid
	                                               , String eId
	                                               , String publicationID )
	{

		StringBuffer sb = new StringBuffer ();
		// Path is base + "mobilereq/" + mobileid + "/" + eId + "/" + mDeviceInfo + publicationID +
		// "/".
		sb.append ( PM.getBaseURL ( mContext ) + "mobilereq/" );
		sb.append ( mobileid + "/" );
		sb.append ( eId + "/" );
		sb.append ( mDeviceInfo );
		sb.append ( "" + publicationID + "/" );

		try
		{
			HttpClient c = new DefaultHttpClient ();
			HttpPost p = new HttpPost ( sb.toString () );
			// The gzip request pairs with the Content-Encoding check below, which unwraps the body
			// only when the server actually compressed it.
			p.addHeader ( "Accept-Encoding"
			              , "gzip" );
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity ( data
			                                                         , HTTP.UTF_8 );
			p.setEntity ( entity );
			String entitySize = getEntitySize ( p.getEntity () );

			HttpResponse httpResponse = c.execute ( p );
			HttpEntity rEntity = httpResponse.getEntity ();

			String responseSize = getEntitySize ( rEntity );
			PMLog.appendSnapShot ( System.currentTimeMillis () + ",N," + sb.toString () + "," + responseSize + "," + entitySize + "," + responseSize , mContext );

			Header contentEncoding = rEntity.getContentEncoding ();

			StatusLine statusLine = httpResponse.getStatusLine ();
			String response = statusLine.toString ();
			// A non-200 status is only logged; the body is still read and parsed below.
			if ( !response.contains ( "200" ) )
			{
    			PMLog.e ( "PMMobileReqRes : Response is : "+response);
			}

			if ( contentEncoding != null )
			{
				PMLog.v ( "Content encoding " + contentEncoding.getValue () );
			}

			InputStream rStream = rEntity.getContent ();
			// The response header decides unzipping, while the entity's encoding read above only
			// feeds the log.
			Header contentEncodingHeader = httpResponse.getFirstHeader ( "Content-Encoding" );

			if ( contentEncodingHeader != null && contentEncodingHeader.getValue ().equalsIgnoreCase ( "gzip" ) )
			{
				rStream = new GZIPInputStream ( rStream );
			}

			PMLog.v ( rEntity.getContentLength () + " " + sb );

			SAXParserFactory spf = SAXParserFactory.newInstance ();
			spf.setNamespaceAware ( true );
			SAXParser sp = spf.newSAXParser ();
			XMLReader xmlReader = sp.getXMLReader ();
			PMResponsesParser xmlHandler = new PMResponsesParser ();
			xmlReader.setContentHandler ( xmlHandler );

			// Buffering first means the whole body, unzipped if needed, is read before
			// PMResponsesParser sees any event.
			PMMobileReqRes.bufferStreamAndParse ( rStream
			                                      , xmlReader );

			// Connection, gzip and parse failures all land in the catch and give null.
			return xmlHandler.getResponses ();
		}
		catch ( Exception e )
		{
			PMLog.e ( "MobileReq Exception: " + e.getMessage () , e );
			e.printStackTrace ();
			return null;
		}
	}

	/**
	 * Posts the given data to the mobile ads endpoint and parses the XML
	 * response.
	 * 
	 * @param data
	 * @param eId
	 * @return The parsed responses, or null if something fails.
	 */
	public static ArrayList<Hashtable> mobileReqAd ( List<NameValuePair> data
	                                                 , String eId )
	{
		StringBuffer sb = new StringBuffer ();
		// Unlike the other request methods, this one uses a fixed host instead of PM.getBaseURL,
		// then appends "mobileads/", mDeviceInfo and eId.
		sb.append ( "http://apps.vendor.example/mobilereq/" );
		sb.append ( "mobileads/" );
		sb.append ( mDeviceInfo );
		sb.append ( "" + eId + "/" );

		try
		{
			HttpClient c = new DefaultHttpClient ();
			HttpPost p = new HttpPost ( sb.toString () );
			p.addHeader ( "Accept-Encoding"
			              , "gzip" );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity ( data
			                                                         , HTTP.UTF_8 );
			entity.setContentType ( "application/x-www-form-urlencoded" );
			p.setEntity ( entity );
			String entitySize = getEntitySize ( entity );

			HttpResponse httpResponse = c.execute ( p );

			HttpEntity rEntity = httpResponse.getEntity ();

			String responseSize = getEntitySize ( rEntity );

			PMLog.appendSnapShot ( System.currentTimeMillis () + ",N," + sb.toString () + "," + responseSize + "," + entitySize + "," + responseSize , mContext );

			InputStream rStream = rEntity.getContent ();

			Header contentEncodingHeader = httpResponse.getFirstHeader ( "Content-Encoding" );

			if ( contentEncodingHeader != null && contentEncodingHeader.getValue ().equalsIgnoreCase ( "gzip" ) )
			{
				rStream = new GZIPInputStream ( rStream );
			}

			PMLog.v ( "Entity Size - " + rEntity.getContentLength () + " " + sb );

			PMLog.v ( "mobileReqAd URL: " + sb.toString () );
			// The status is only logged here; the body is parsed whatever it is.
			PMLog.v ( "mobileReqAd Status Line: " + httpResponse.getStatusLine () );

			SAXParserFactory spf = SAXParserFactory.newInstance ();
			spf.setNamespaceAware ( true );
			SAXParser sp = spf.newSAXParser ();
			XMLReader xmlReader = sp.getXMLReader ();
			PMResponsesParser xmlHandler = new PMResponsesParser ();
			xmlReader.setContentHandler ( xmlHandler );

			PMMobileReqRes.bufferStreamAndParse ( rStream
			                                      , xmlReader );

			return xmlHandler.getResponses ();
		}
		catch ( Exception e )
		{
			PMLog.e ( "MobileAdReq Exception: " + e.getMessage () , e );
			return null;
		}
	}

	/**
	 * Creates a sync request for the given sync points and posts it to the
	 * mobilesync endpoint.
	 * 
	 * @param context
	 * @param contentType
	 *        Specifies the module (content type) we are operating under.
	 *        Example: core
	 * @param reqType
	 *        Specifies the resource we seek.
	 *        Example: baseUpdate
	 * @param qualifier
	 * @param pushNotificationMethodologyHash
	 *        Store-specific
	 *        subscription ID and notification methodology coded into this hash.
	 * @param fetcher
	 *        Used to fetch the databases model.
	 * @param querystringValue
	 *        Argument for the sync point SQL queries.
	 * @param fetchString
	 * @param acctParams
	 * @return The response stream, or null if something fails.
	 */
	public static InputStream mobileSync ( Context context
	                                       , String contentType
	                                       , String reqType
	                                       , String qualifier
	                                       , String pushNotificationMethodologyHash
	                                       , PMModelFetcher fetcher
	                                       , String querystringValue
	                                       , String fetchString
	                                       , Hashtable acctParams )
	{
		// URL is base + "mobilesync/" + contentType + "/" + reqType + "/" + qualifier + "/" +
		// mDeviceInfo + hash + "/". For refresh this gives
		// "mobilesync/core/baseUpdate/background/abc/1.1/android/480/800/" + hash + "/".
		InputStream rStream = null;

		StringBuffer sb = new StringBuffer ();
		sb.append ( PM.getBaseURL ( mContext ) + "mobilesync/" );
		sb.append ( contentType + "/" );
		sb.append ( reqType + "/" );
		sb.append ( qualifier + "/" );
		sb.append ( mDeviceInfo );
		sb.append ( "" + pushNotificationMethodologyHash + "/" );
		PMLog.v ( "-> mobileSync Request @ " + sb );

		HttpClient client = new DefaultHttpClient ();

		try
		{
			// Body is the literal "request=" followed by JSON text, e.g.
			// request={"sp":"3","ls":"1200","dt":...}.
			StringWriter stringWriter = new StringWriter ();
			stringWriter.append ( "request=" );

			JSONObject jsonEntity = new JSONObject ();
			// Sync points are selected by fetchString with qualifier and "contentType/reqType" as
			// arguments, e.g. "background" and "core/baseUpdate".
			List<Hashtable> models = fetcher.fetchModelsArray ( fetchString , new String[] { qualifier , contentType + "/" + reqType } , "SelectSyncPoint" );
			Iterator<Hashtable> itr = models.iterator ();

			while ( itr.hasNext () )
			{
				Hashtable syncPoint = itr.next ();

				String syncPointID = String.valueOf ( syncPoint.get ( "id" ) );
				PMLog.v ( "syncpoint id: " + syncPointID );

				String lastSyncTime = String.valueOf ( syncPoint.get ( "lastSyncTime" ) );
				PMLog.v ( "last sync time: " + lastSyncTime );

				// All sync points write into one JSON object, so each pass overwrites sp and ls,
				// and dt when it is set. The body carries the last values written.
				jsonEntity.put ( "sp" , syncPointID );
				jsonEntity.put ( "ls" , lastSyncTime );

				Object obj = syncPoint.get ( "_query" );
				PMLog.v ( "syncPoint: " + syncPoint );

				// Without a _query entry, only sp and ls are sent for that point.
				if ( null != obj )
				{
					String query = ( String ) obj;
					PMLog.v ( "Query id: " + query );

					boolean isBaseUpdate = query.equals ( "core_baseUpdate" );
					boolean isSectionUpdate = query.equals ( "editorial_sectionUpdate" );
					boolean isFinanceUpdate = query.equals ( "finance_financialUpdate" );

					// Base and section updates both send the editorial section list, and finance
					// updates send the finance list. getJSONArr builds both from the local
					// databases.
					if ( isBaseUpdate || isSectionUpdate )
					{
						jsonEntity.put ( "dt" , getJSONArr ( context , EDITORIAL_SEC_UPDATE , acctParams ) );
					}
					else if ( isFinanceUpdate )
					{
						jsonEntity.put ( "dt" , getJSONArr ( context , FINANCE_SEC_UPDATE , acctParams ) );
					}
					else
					{
						// Other query names map through PM.SYNCPOINTS_TABLE to a string resource
						// holding SQL. A name with no entry adds no dt.
						Integer sql = PM.SYNCPOINTS_TABLE.get ( query );

						if ( null != sql )
						{
							String seQuery = context.getString ( sql );
							PMLog.e ( "=====SQL QUERY " + seQuery );
							ArrayList<Hashtable> subSyncPoints = fetcher.fetchSyncPointsArray ( seQuery , new String[] { querystringValue } , "Syncpoint SQL Query#: " + query );
							StringBuffer payloads = new StringBuffer ();
							Iterator<Hashtable> subSyncPointIterator = subSyncPoints.iterator ();
							boolean first = true;

							// Payloads are joined with commas and no brackets, so "a", "b" and "c"
							// become "a,b,c", sent as one JSON string. A missing payload is
							// appended as the text "null".
							while ( subSyncPointIterator.hasNext () )
							{
								Hashtable subSyncPoint = subSyncPointIterator.next ();

								if ( first )
								{
									payloads.append ( ( String ) subSyncPoint.get ( "payload" ) );
									first = false;
								}
								else
								{
									payloads.append ( "," + ( String ) subSyncPoint.get ( "payload" ) );
								}
							}

							jsonEntity.put ( "dt" , payloads.toString () );
						}
					}
				}
			}

			stringWriter.append ( jsonEntity.toString () );
			PMLog.v ( "JSON: " + jsonEntity.toString () );
			PMLog.v ( "postURL: " + sb.toString () );
			PMLog.v ( "request body: " + stringWriter.toString () );

			StringEntity entity = new StringEntity ( stringWriter.toString () , HTTP.UTF_8 );
			String entitySize = getEntitySize ( entity );

			entity.setContentType ( "application/x-www-form-urlencoded" );

			HttpPost post = new HttpPost ( sb.toString () );
			post.addHeader ( "Accept-Encoding" , "gzip" );

			post.setEntity ( entity );

			HttpResponse response = client.execute ( post );						

			StatusLine statusLine = response.getStatusLine ();
			String responseStatusLine = statusLine.toString ();

			// A non-200 status is turned into an exception, so the shared catch logs it and
			// returns null.
			if ( !responseStatusLine.contains ( "200" ) )
			{
				throw new Exception ();
			}

			rStream = response.getEntity ().getContent ();

			Header contentEncodingHeader = response.getFirstHeader ( "Content-Encoding" );

			if ( contentEncodingHeader != null && contentEncodingHeader.getValue ().equalsIgnoreCase ( "gzip" ) )
			{
				rStream = new GZIPInputStream ( rStream );
			}
		}
		catch ( Exception e )
		{
			// Callers see null for any failure, including errors thrown by getJSONArr and by the
			// sync point queries.
			PMLog.e ( "MobileSync Exception: " + e.getMessage () , e );
			rStream = null;
		}

		return rStream;
	}

	/**
	 * Parse a flex server response. A layout update is stored as layout model,
	 * data updates are stored as data models and merged into the dynamic data.
	 * 
	 * @param data
	 *        The JSON response string.
	 * @param layoutKey
	 * @param context
	 * @throws JSONException
	 * @return Flags telling whether the layout and/or data were updated.
	 */
	private static Hashtable parseFlexResponse ( String data , String layoutKey , Context context ) throws JSONException
	{
		Hashtable returnData = new Hashtable ();

		long start = System.currentTimeMillis ();
		PMLog.v ( "LOG= parseFlexData start time " + String.valueOf ( start ) );

		// Throws JSONException when the text is not a JSON object; requestFlex catches it and
		// returns null.
		JSONObject jsonObj = new JSONObject ( data.trim () );

		JSONObject dataObject = null;
		JSONObject propertiesObject = null;
		JSONObject layoutObject = null;

		if ( jsonObj.has ( "data" ) )
		{
			PMLog.v ( "Received an update in flex:data" );
			dataObject = jsonObj.getJSONObject ( "data" );
		}

		if ( jsonObj.has ( "properties" ) )
		{
			PMLog.v ( "Received an update in flex:properties:version" );
			propertiesObject = jsonObj.getJSONObject ( "properties" );
		}

		if ( jsonObj.has ( "layout" ) )
		{
			PMLog.v ( "Received an update in flex:layout" );
			layoutObject = jsonObj.getJSONObject ( "layout" );
		}

		Hashtable upData = new Hashtable ();

		// The version from properties is stored with the layout only, because upData is cleared
		// before the data models are added.
		if ( propertiesObject != null )
		{
			upData.put ( "version" , propertiesObject.get ( "version" ) );
		}

		JSONObject dataJson = null;
		// The layout is saved under layoutKey, which requestFlex passes as the flex url, before
		// data is read. A later failure in the data block therefore leaves the new layout stored.
		if ( layoutObject != null )
		{
			upData.put ( "key" , layoutKey );
			upData.put ( "value" , layoutObject.toString () );
			dbAccess.addDynamicLayoutModel ( upData , "" );
			returnData.put ( "didLayoutUpdate" , true );
		}

		if ( dataObject != null )
		{

			upData.clear ();

			Hashtable flexData = new Hashtable ();
			Iterator<String> i = dataObject.keys ();

			// Each key under data must map to a JSON object, or getJSONObject throws. The text
			// goes to the database and the object goes into the cache, so {"data":{"a":{},"b":{}}}
			// yields entries a and b in both.
			while ( i.hasNext () )
			{
				String k = i.next ();
				dataJson = dataObject.getJSONObject ( k );
				upData.put ( k , dataJson.toString () );
				flexData.put ( k , dataObject.getJSONObject ( k ) );
			}

			// Cache entries replace any existing entry with the same key.
			updateDynamicDataHash ( flexData );

			if ( jsonObj != null )
			{
				dbAccess.addDynamicDataModel ( upData , layoutKey );
			}
			returnData.put ( "didScoresUpdate" , true );
		}

		// The broadcast is sent on every successful parse, even when the response held neither
		// layout nor data.
		context.sendBroadcast ( new Intent ( "UpdateScoreslcf" ) );

		long end = System.currentTimeMillis ();

		PMLog.v ( "LOG= parseFlexData start time " + String.valueOf ( end - start ) );

		// didLayoutUpdate and didScoresUpdate appear only when true; a missing key means no update
		// of that kind.
		return returnData;
	}

	/**
	 * After this call dynamicData refers to the very table dbAccess returned, so later cache
	 * updates and clears act on that object. When dbAccess returns null, the cache stays empty.
	 */
	public static void populateDynamicData ( String key , Context context )
	{
		dynamicData.clear ();
		Hashtable stored = dbAccess.getDataModel ( key );
		if ( stored != null )
		{
			dynamicData = stored;
		}
	}

	/**
	 * Same as requestFlex: subhash is the subscription hash and logKey is sent as the version.
	 */
	public static Hashtable refreshFlex ( String url , Context context , String subhash , String logKey )
	{
		return requestFlex ( url , context , subhash , logKey );
	}

	/**
	 * Each call creates and registers a new receiver for the action "DynamicUpdatenlcf".
	 */
	public static PMDynamicUpdateReceiver registerDynamicUpdateReceiver ( Context context )
	{
		receiver = new PMDynamicUpdateReceiver ();

		IntentFilter i = new IntentFilter ( "DynamicUpdatenlcf" );
		context.registerReceiver ( receiver , i );
		return receiver;
	}

	/**
	 * Requests the specified flex server resource and parses the response.
	 * 
	 * @param url
	 *        The URL for the flex resource to be fetched.
	 * @param context
	 *        Application context is required.
	 * @param msg
	 *        The subscription hash; read from the preferences if null.
	 * @param responseID
	 *        Sent as the version parameter.
	 * @return The result of parsing the response, or null on failure.
	 */
	public static Hashtable requestFlex ( String url , Context context , String msg , String responseID )
	{

		long start = System.currentTimeMillis ();
		PMLog.v ( "Begin flex data request for: " + url + " @ " + String.valueOf ( start ) );

		Hashtable rVal = null;
		String flexUrl = PM.getDynamicUrl ( context ) + url;

		DefaultHttpClient c = new DefaultHttpClient ();

		// Connect and read timeouts are both 10 seconds, so a stalled server ends in the catch and
		// a null result.
		HttpParams httpParameters = c.getParams ();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout ( httpParameters , timeoutConnection );
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout ( httpParameters , timeoutSocket );

		// The parameters travel in the URL of a GET, e.g. dynamicUrl + url +
		// "?mcc=1&mnc=2&v=0&...". msg becomes shs and responseID becomes v.
		String data = getPostContent ( context , msg , responseID , flexUrl + "?" );

		HttpGet g = new HttpGet ( data );
		try
		{
			HttpResponse httpResponse = c.execute ( g );

			HttpEntity entity = httpResponse.getEntity ();

			InputStream rdr = entity.getContent ();

			StatusLine sl = httpResponse.getStatusLine ();
			String rValStatus = sl.toString ();
			// A non-200 response returns null without reading the body.
			if ( rValStatus.contains ( "200" ) )
			{

				Header contentEncoding = entity.getContentEncoding ();

				if ( contentEncoding != null )
				{
					PMLog.v ( "Content encoding " + contentEncoding.getValue () );
				}

				PMLog.v ( "Entity Size - " + entity.getContentLength () + " " + url );

				long end = System.currentTimeMillis ();
				PMLog.v ( "End flex data request for: " + url + " @ " + String.valueOf ( end - start ) );

				try
				{

					// The whole body is read as text before JSON parsing, and the flex url doubles
					// as the layout key.
					String dataString = PMStringHelper.inputStreamToString ( rdr );
					rVal = parseFlexResponse ( dataString , url , context );

				}
				catch ( JSONException e )
				{
					PMLog.e ( "Error! - Failed to parse flex data @" + url , e );
					PMLog.e ( rValStatus );
				}
			}
		}
		catch ( Exception e )
		{
			PMLog.e ( "Error! - Failed to request flex data" , e );
		}

		return rVal;
	}

	/**
	 * Posts the log and mail fields as a UTF-8 form and returns true once any response arrives,
	 * whatever its status. Only an exception gives false.
	 */
	public static boolean sendDebugEmail ( String targetEmail , String logData , String localFilePath , String debugEmailSignature )
	{
		boolean rVal = false;
		try
		{

			DefaultHttpClient httpClient = new DefaultHttpClient ();
			List<NameValuePair> values = new ArrayList<NameValuePair> ();
			values.add ( new BasicNameValuePair ( "subject" , "com.velvotro.android.lcf " + debugEmailSignature ) );
			values.add ( new BasicNameValuePair ( "attachment_file_name" , localFilePath ) );
			values.add ( new BasicNameValuePair ( "body_text" , "Android log attached - com.velvotro.android.lcf 1.1" ) );
			values.add ( new BasicNameValuePair ( "address" , targetEmail ) );
			values.add ( new BasicNameValuePair ( "log" , logData ) );

			HttpPost post = new HttpPost ( "http://vendor.example/dev/maillog/post.php" );

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity ( values , HTTP.UTF_8 );
			post.setEntity ( entity );

			PMLog.v ( "URL : " + "http://vendor.example/dev/maillog/post.php" );
			HttpResponse rsp = httpClient.execute ( post );
			PMLog.v ( "HTTP POST : " + rsp );

			HttpEntity eMail = rsp.getEntity ();
			PMLog.v ( "entity : " + eMail );
			PMLog.v ( "response content : " + eMail.getContent () );

			PMLog.v ( " : Entity Size of data - " + eMail.getContentLength () + " http://vendor.example/dev/maillog/post.php" );
			rVal = true;
		}
		catch ( Exception e )
		{
			PMLog.e ( "Error log : " + e );
		}
		return rVal;
	}

	/**
	 * Copies every entry of d into dynamicData, replacing values that share a key. The remove
	 * before put gives the same result as a plain put.
	 */
	public static void updateDynamicDataHash ( Hashtable d )
	{
		Enumeration<String> e = d.keys ();

		while ( e.hasMoreElements () )
		{
			String key = e.nextElement ();
			if ( dynamicData.containsKey ( key ) )
			{
				dynamicData.remove ( key );
				dynamicData.put ( key , d.get ( key ) );

			} else
			{
				dynamicData.put ( key , d.get ( key ) );
			}
		}
	}

	/**
	 * Set once by instance(). getInstance returns it without creating it, so it can still be null.
	 */
	private static PMMobileReqRes _instance = null;

	/**
	 * Content type codes for getJSONArr. That method never tests for 0, so this code lists every
	 * section.
	 */
	private static final int CORE_SEC_UPDATE = 0;

	private static final int EDITORIAL_SEC_UPDATE = 1;

	private static final int FINANCE_SEC_UPDATE = 2;

	/**
	 * Cache from flex data name to JSONObject, filled by getFlexData, updateDynamicDataHash and
	 * populateDynamicData. All the static methods share it, and it lives until it is cleared or
	 * replaced.
	 */
	static Hashtable dynamicData = new Hashtable ();

	/**
	 * Cloning is refused, so instance() stays the only way to get an object.
	 */
	@Override
	public Object clone () throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException ();
	}

	public PMMobileReqRes getInstance ()
	{
		return _instance;
	}

	/**
	 * Runs the core base update with qualifier "background" and feeds the XML reply through
	 * PMModelsParser. It returns true only if both the request and the parse finish.
	 * querystringValue is null here and queryString is the fetch string. A failed request yields a
	 * null stream, the parse then throws, and the method returns false.
	 */
	public boolean refresh ( Context pullInContext
	                         , String queryString
	                         , Hashtable acctParams ) throws RemoteException
	{
		boolean rVal = false;

		try
		{
			String subscriptionHash = mSettings.getString ( "subHash"
			                                                , null );

			SAXParserFactory factory = SAXParserFactory.newInstance ();
			factory.setNamespaceAware ( true );
			SAXParser parser = factory.newSAXParser ();
			XMLReader xmlReader = parser.getXMLReader ();

			// The parser gets a PMDataAccess looked up with the same account parameters.
			PMModelsParser xmlHandler = new PMModelsParser ( pullInContext
			                                                 , true
			                                                 , PMDataAccess.instance ( pullInContext
			                                                                           , acctParams )
			                                                 , acctParams );

			xmlReader.setContentHandler ( xmlHandler );


			// makes sure the singleton and dbAccess are initialized; the result is not needed
			instance ( pullInContext , acctParams );
			InputStream mobileOut = mobileSync ( pullInContext
			                                     , "core"
			                                     , "baseUpdate"
			                                     , "background"
			                                     , subscriptionHash
			                                     , PMDataAccess.instance ( pullInContext
			                                                               , acctParams )
			                                     , null
			                                     , queryString
			                                     , acctParams );

			InputSource io = new InputSource ( mobileOut );

			bufferSourceAndParse ( io
			                       , xmlReader );

			PMLog.v ( "========== Finished refresh base update" );
			rVal = true;
		}
		catch ( Exception e )
		{
			PMLog.e ( "Failed to refresh in BG." , e );
		}

		return rVal;
	}

	/**
	 * Synchronized on this object, so sync runs through the singleton happen one at a time. It
	 * sends the given sync point request and parses the XML reply into the databases through
	 * PMModelsParser. It returns true only when both steps finish, and false for a null stream.
	 * Only parser-setup, SAX and I/O exceptions are caught; other runtime exceptions reach the
	 * caller.
	 */
	public synchronized boolean runSyncPoint ( String contentType
	                                           , String reqType
	                                           , String qualifier
	                                           , String querystringValue
	                                           , Context context
	                                           , String fetchString
	                                           , Hashtable acctParams )
	{
		boolean rVal = false;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance ();
			spf.setNamespaceAware ( true );
			SAXParser sp = spf.newSAXParser ();
			XMLReader xmlReader = sp.getXMLReader ();

			PMModelsParser xmlHandler = new PMModelsParser ( context
			                                                 , true
			                                                 , access
			                                                 , acctParams );

			xmlReader.setContentHandler ( xmlHandler );

			// mSettings is static and set by the constructor; this covers the case where it is
			// still null.
			if ( mSettings == null )
			{
				mSettings = context.getSharedPreferences ( "lcfPreferences"
				                                           , Context.MODE_PRIVATE );
			}

			String subHash = mSettings.getString ( "subHash"
			                                       , null );

			// makes sure the singleton and dbAccess are initialized; the result is not needed
			instance ( context , acctParams );
			InputStream mobileOut = mobileSync ( context
			                                     , contentType
			                                     , reqType
			                                     , qualifier
			                                     , subHash
			                                     , access
			                                     , querystringValue
			                                     , fetchString
			                                     , acctParams );

			if ( mobileOut == null )
			{
				return false;
			}

			InputSource io = new InputSource ( mobileOut );
			io.setEncoding ( HTTP.UTF_8 );

			bufferSourceAndParse ( io
			                       , xmlReader );

			rVal = true;
		}
		catch ( ParserConfigurationException e )
		{
			PMLog.e ( "runSyncPoint exception caught : " , e );
			e.printStackTrace ();

		}
		catch ( SAXException e )
		{
			PMLog.e ( "runSyncPoint exception caught : " , e );
			e.printStackTrace ();

		}
		catch ( IOException e )
		{
			PMLog.e ( "runSyncPoint exception caught : " , e );
			e.printStackTrace ();

		}

		return rVal;
	}
}
