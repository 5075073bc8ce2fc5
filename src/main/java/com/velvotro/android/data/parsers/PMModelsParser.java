/*
 * Turns a model-sync XML response into stored models, saved files and notifications as SAX events
 * arrive. In the foreground, opening <models> opens and begins transactions on three owned
 * database adapters, and closing </models> commits them. Each <model> becomes a PMModel with a
 * flat key/value list that its <property> elements fill. When the model closes, it is routed by
 * name to the editorial, financial or core adapter, or posted as a notification. In background
 * mode the fetcher's adapters are used for inserts and no transaction is handled here. All parse
 * state lives in fields shared between the callbacks, so the order of events matters.
 */
package com.velvotro.android.data.parsers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.data.PMModel;
import com.velvotro.android.data.PMModelFetcher;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class responsible for parsing model xml responses
 * 
 */
public class PMModelsParser extends DefaultHandler
{
	private static final int ELEMENT_RESPONSE = 0;
	private static final int ELEMENT_MOBILESYNC = 1;
	private static final int ELEMENT_MODELS = 2;
	private static final int ELEMENT_MODEL = 3;
	private static final int ELEMENT_LEGACY_MODEL = 4;
	private static final int ELEMENT_PROPERTY = 5;

	/**
	 * Values of a property's "type" attribute; each selects how the buffered element text of that
	 * property is stored.
	 */
	private static final int TYPE_BASE64 = 1;
	private static final int TYPE_HTML = 2;
	private static final int TYPE_LIST_CSV = 3;
	private static final int TYPE_SQL = 4;
	private static final int TYPE_TABLE_DATA = 5;

	private static Hashtable<String, Integer> _elementList;
	private static Hashtable<String, Integer> _propertyTypes;

	/**
	 * Model names routed to the editorial adapter; names in neither list go to the core adapter,
	 * except "core::notification".
	 */
	private static ArrayList<String> _editoriaModelTypes;
	private static ArrayList<String> _financialModelTypes;

	/**
	 * Created and used only when not in background mode; in background the fetcher supplies the
	 * adapters for inserts.
	 */
	private PMCoreModelsDBAdapter mDbAdapterW;
	private PMEditorialModelsDBAdapter mDbAdapterEditorialW;
	private PMFinancialModelsDBAdapter mDbAdapterFinancialW;
	private Context mContext;
	private PMModelFetcher _fetcher;
	/**
	 * Read here with the keys "NOTIFICATION_ICON" and "OFFLINE_ADS", each mapped to an Integer
	 * resource ID.
	 */
	private Hashtable resourceIDS; //Lookup table for resource IDs

	/**
	 * Model being built between its start and end tags; set back to null after it is stored.
	 */
	private PMModel mCurrentModel;
	private String mCurrentKey;
	private String mCurrentValue;
	private String mPropertyContentType;

	/**
	 * Alternating entries: key, value, key, value, always starting with the "updateTime" pair.
	 */
	private ArrayList<String> mModelPropArr;

	/**
	 * Gathers the text of the current typed property or legacy model; replaced by a new writer
	 * after each such element ends.
	 */
	private StringWriter mStringWriter;
	private SharedPreferences mSettings; // lcfPreferences

	/**
	 * Filled from an "updateRateSeconds" property and from a syncPoint model's id, then saved when
	 * that model ends.
	 */
	private String mSyncPointURS;
	private String mSyncPointID;

	private boolean isBackground;

	private boolean mInAds;
	private boolean mInLegacyModel;
	/**
	 * Id of the latest model; "None" makes that model and its properties be skipped.
	 */
	private String mTempId = "";
	
	static
	{
		_elementList = new Hashtable<String, Integer>();
		_elementList.put("response", ELEMENT_RESPONSE);
		_elementList.put("mobilesync", ELEMENT_MOBILESYNC);
		_elementList.put("models", ELEMENT_MODELS);
		_elementList.put("model", ELEMENT_MODEL);
		_elementList.put("legacyModel", ELEMENT_LEGACY_MODEL);
		_elementList.put("property", ELEMENT_PROPERTY);
		
		_propertyTypes = new Hashtable<String, Integer>();
		_propertyTypes.put("base64-IMG", TYPE_BASE64);
		_propertyTypes.put("HTML", TYPE_HTML);
		_propertyTypes.put("listCSV", TYPE_LIST_CSV);
		_propertyTypes.put("SQL", TYPE_SQL);
		_propertyTypes.put("tableData", TYPE_TABLE_DATA);
		
		_editoriaModelTypes = new ArrayList<String>();
		_editoriaModelTypes.add("editorial::articleBody");
		_editoriaModelTypes.add("editorial::articleStub");
		_editoriaModelTypes.add("editorial::contentPriority");
		_editoriaModelTypes.add("editorial::imageStub");
		_editoriaModelTypes.add("editorial::videoStub");
		_editoriaModelTypes.add("editorial::newsAlert");
		_editoriaModelTypes.add("editorial::relatedContent");
		
		_financialModelTypes = new ArrayList<String>();
		_financialModelTypes.add("finance::financials");
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PMModelsParser(Context context, boolean isBackground, PMModelFetcher pmModelFetcher, Hashtable resourceIDTable)
	{
		resourceIDS = resourceIDTable; 
		this.isBackground = isBackground;

		// Own adapters exist only in the foreground; the financial one also receives the resource
		// table.
		if (!isBackground)
		{
			mDbAdapterW = new PMCoreModelsDBAdapter(context);
			mDbAdapterEditorialW = new PMEditorialModelsDBAdapter(context);
			mDbAdapterFinancialW = new PMFinancialModelsDBAdapter(context, resourceIDS);
		}

		_fetcher = pmModelFetcher;

		mContext = context;
		mStringWriter = new StringWriter();
		mSettings = mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Write any data contained within an element (property,legacyModel)
		// to a string writer
		if (mPropertyContentType != null || mInLegacyModel)
		{
			// Text can arrive in several chunks for one element, so it is appended rather than
			// replaced.
			mStringWriter.write(ch, start, length);
		}
	}

	/**
	 * When the end of the document has been reached, close the database adapter
	 * 
	 * @throws SAXException
	 */
	@Override
	public void endDocument() throws SAXException
	{
		// Adapters exist only in the foreground, so nothing is closed in background mode.
		if (!isBackground)
		{
			mDbAdapterW.close();
			mDbAdapterEditorialW.close();
			mDbAdapterFinancialW.close();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		Integer currentElement = _elementList.get(localName);

		if (currentElement == null)
		{
			return;
		}

		switch (currentElement.intValue())
		{
			case ELEMENT_RESPONSE:
				break;
			case ELEMENT_MOBILESYNC:
				break;
			// All model elements have been processed. End the database
			// transaction
			case ELEMENT_MODELS:
				// Commits the three transactions opened when <models> started.
				if (!isBackground)
				{
					mDbAdapterW.setTransactionSuccessful();
					mDbAdapterW.endTransaction();

					mDbAdapterEditorialW.setTransactionSuccessful();
					mDbAdapterEditorialW.endTransaction();

					mDbAdapterFinancialW.setTransactionSuccessful();
					mDbAdapterFinancialW.endTransaction();
				}

				break;
			// All properties of the current model have been processed add the
			// model to the database matching its type (editorial, financial
			// or core), or show it as a notification
			case ELEMENT_MODEL:

				// No PMModel was built for a skipped model, so nothing is stored.
				if (mTempId.equals("None"))
				{
					break;
				}

				String modelType = mCurrentModel.getName();
				// Saves under "syncPoint_" plus the id. The value is the last "updateRateSeconds"
				// seen, which may come from an earlier model.
				if (modelType.equals("syncPoint"))
				{
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putString("syncPoint_" + mSyncPointID, mSyncPointURS);
					editor.commit();
				}

				// Appends zeroed default flags, so the list ends
				// "_read","0","_bookmarked","0","_userDeleted","0".
				if (modelType.equals("editorial::articleStub"))
				{
					mModelPropArr.add("_read");
					mModelPropArr.add("0");
					mModelPropArr.add("_bookmarked");
					mModelPropArr.add("0");
					mModelPropArr.add("_userDeleted");
					mModelPropArr.add("0");
				}
				
				if (modelType.equals("editorial::videoStub"))
				{
					mModelPropArr.add("_read");
					mModelPropArr.add("0");
				}
				
				mCurrentModel.setModelPropArr(mModelPropArr);
				boolean didInsert = false;

				if (_editoriaModelTypes.contains(modelType))
				{
					// Add editorial model to database
					if (isBackground)
					{
						didInsert = _fetcher.getEditorialDbAdapterW().addModel(mCurrentModel);
					}
					else
					{
						didInsert = mDbAdapterEditorialW.addModel(mCurrentModel);
					}

				}
				else if (_financialModelTypes.contains(modelType))
				{
					// Add financial model to database
					if (isBackground)
					{
						didInsert = _fetcher.getFinancialDbAdapterW().addModel(mCurrentModel);
					}
					else
					{
						didInsert = mDbAdapterFinancialW.addModel(mCurrentModel);
					}
				}
				else if(modelType.equals("core::notification")){
					
					NotificationManager mNM = 
							(NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
					
					String message = null;
					String url = null;
					String actionText = null;

					String tmpKey;
					String tmpValue;
					
					// Steps two entries at a time over key/value pairs; a repeated key keeps its
					// last value.
					for(int i =0; i<mModelPropArr.size();i+=2){
						tmpKey = mModelPropArr.get(i);
						tmpValue = mModelPropArr.get(i+1);
						if(tmpKey.equals("message"))
							message = tmpValue;
						if(tmpKey.equals("url"))
							url = tmpValue;
						if(tmpKey.equals("acceptText"))
							actionText = tmpValue;
					}
					
					Notification n = new Notification(
							((Integer)resourceIDS.get("NOTIFICATION_ICON")).intValue(), 
							message, System.currentTimeMillis());
					
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, 0, new Intent(Intent.ACTION_VIEW,Uri
									.parse(url)), 0);
					
					n.setLatestEventInfo(mContext, message, actionText, contentIntent);
					// The id is the model id plus 10001, e.g. model 5 posts notification 10006; a
					// later notification with the same model id replaces it.
					mNM.notify(mCurrentModel.getId()+10001, n);
					
				}else
				{
					// Add core model to database
					if (isBackground)
					{
						didInsert = _fetcher.getDbAdapterW().addModel(mCurrentModel);
					}
					else
					{
						didInsert = mDbAdapterW.addModel(mCurrentModel);
					}
				}
				// Cleared so the next model starts with a new object and list.
				mCurrentModel = null;
				mModelPropArr = null;
				break;
			case ELEMENT_LEGACY_MODEL:

				// Hands the buffered legacy text, as bytes in the platform default charset, to
				// PMAdsParser along with the OFFLINE_ADS string resource.
				if (mInAds)
				{
					PMAdsParser adsParser = new PMAdsParser(mContext,
							new ByteArrayInputStream(mStringWriter.toString().getBytes()),
							mContext.getString(((Integer)resourceIDS.get("OFFLINE_ADS")).intValue()));
					adsParser.parse();

					mInAds = false;
				}
				mInLegacyModel = false;
				// A new writer keeps this element's text out of the next buffered element.
				mStringWriter = new StringWriter();
				break;
			case ELEMENT_PROPERTY:
				if (mTempId.equals("None"))
				{
					break;
				}

				FileOutputStream fos;
				BufferedOutputStream bos;

				if (mPropertyContentType != null)
				{
					int propertyType = _propertyTypes.get(mPropertyContentType).intValue();
					switch (propertyType)
					{
						case TYPE_BASE64:
							// decode the image and store it to a file
							try
							{
								// The "value" attribute is the file name in app-private storage
								// (mode 0); the decoded bytes of the buffered text go into it.
								fos = mContext.openFileOutput(mCurrentValue, 0);
								bos = new BufferedOutputStream(fos, 8192);

								byte[] rawData = Base64.decodeBase64(mStringWriter.toString().getBytes());
								bos.write(rawData);

								bos.flush();
								bos.close();

							}
							catch (IOException e)
							{
								// A write failure is only printed; the key/file-name pair is still
								// added below.
								e.printStackTrace();
							}
							mModelPropArr.add(mCurrentKey);
							mModelPropArr.add(mCurrentValue);
							break;
						case TYPE_HTML:
						// HTML and SQL text is written to the named file unchanged, and the model
						// stores only the file name.
						case TYPE_SQL:
							// Handle Template/File
							// Handle SQL (same way asHTML)
							try
							{
								fos = mContext.openFileOutput(mCurrentValue, 0);
								bos = new BufferedOutputStream(fos, 8192);

								bos.write(mStringWriter.toString().getBytes());

								bos.flush();
								bos.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							mModelPropArr.add(mCurrentKey);
							mModelPropArr.add(mCurrentValue);
							break;

						// Splits the "value" attribute on commas between marker pairs. For key
						// "tags" and value "a,b" this gives
						// "<listcsv>","tags","tags","a","tags","b","</listcsv>","tags".
						case TYPE_LIST_CSV:
							String csvString = mCurrentValue;

							mModelPropArr.add("<listcsv>");
							mModelPropArr.add(mCurrentKey);
							String mList[] = csvString.split(",");
							for (String item : mList)
							{
								mModelPropArr.add(mCurrentKey);
								mModelPropArr.add(item);
							}

							mModelPropArr.add("</listcsv>");
							mModelPropArr.add(mCurrentKey);
							break;

						// Table data is kept inline as the buffered element text instead of going
						// to a file.
						case TYPE_TABLE_DATA:
							mModelPropArr.add(mCurrentKey);
							mModelPropArr.add(mStringWriter.toString());
							break;
					}
				}
				else
				{
					// Standard String value where string writer not used

					mModelPropArr.add(mCurrentKey);
					// Without a type attribute the value comes from the "value" attribute, and no
					// element text was buffered.
					mModelPropArr.add(mCurrentValue);
				}

				// Clearing the content type stops characters() from buffering until the next typed
				// property.
				mCurrentKey = null;
				mCurrentValue = null;
				mPropertyContentType = null;
				mStringWriter = new StringWriter();
				break;
		}
	}

	@Override
	public void startDocument() throws SAXException
	{
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{

		Integer currentElement = _elementList.get(localName);

		if (currentElement == null)
		{
			return;
		}

		switch (currentElement.intValue())
		{
			case ELEMENT_RESPONSE:
				break;
			case ELEMENT_MOBILESYNC:
				break;
			case ELEMENT_MODELS:
				// Opens each adapter and begins its transaction; they stay open across all models
				// until </models>.
				if (!isBackground)
				{
					mDbAdapterW.openWritable();

					// Begin database transaction
					mDbAdapterW.beginTransaction();

					mDbAdapterEditorialW.openWritable();

					// Begin database transaction
					mDbAdapterEditorialW.beginTransaction();

					mDbAdapterFinancialW.openWritable();

					// Begin database transaction
					mDbAdapterFinancialW.beginTransaction();
				}
				break;
			// Retrieve needed attributes (model name, id, updateTime and
			// expireRelative) for
			// each model and store for later use in the DBAdapter
			case ELEMENT_MODEL:
				String modelName = attributes.getValue("name");
				// A syncPoint model's id is kept for the preference key written when the model
				// ends.
				if (modelName.equals("syncPoint"))
				{
					mSyncPointID = attributes.getValue("id");
				}

				// Any id other than "None" is parsed as an int, so it must be numeric.
				mTempId = attributes.getValue("id");

				if (mTempId.equals("None"))
				{
					break;
				}

				mCurrentModel = new PMModel(modelName, Integer.parseInt(mTempId), attributes.getValue("updateTime"),
						attributes.getValue("expireRelative"));
				mModelPropArr = new ArrayList<String>();
				mModelPropArr.add("updateTime");
				mModelPropArr.add(attributes.getValue("updateTime"));
				break;
			case ELEMENT_LEGACY_MODEL:
				mInLegacyModel = true;

				String legacyModelType = attributes.getValue("name");
				// The name attribute may be absent, so it is checked for null before comparing.
				if (legacyModelType != null && legacyModelType.equals("ads"))
				{
					mInAds = true;
				}
				break;
			case ELEMENT_PROPERTY:

				if (mTempId.equals("None"))
				{
					break;
				}

				mCurrentKey = attributes.getValue("key");
				mCurrentValue = attributes.getValue("value");

				// Remembered from any model, for the next syncPoint write.
				if (mCurrentKey.equals("updateRateSeconds"))
				{
					mSyncPointURS = mCurrentValue;
				}

				// A null type marks a plain value; a non-null type makes characters() buffer the
				// element text.
				mPropertyContentType = attributes.getValue("type");
				break;
		}
	}
}
