/*
 * A SAX handler that reads a model-sync XML response and stores what it describes. Each model
 * collects its properties as a flat list of key/value pairs. When the model ends, that list goes
 * to the editorial or core database adapter, or becomes a system notification. Typed property
 * bodies are written to private files or kept inline, a syncPoint model's update rate goes to
 * shared preferences, and an ads legacy model's body is handed to PMAdsParser. In foreground mode
 * the parser owns its adapters, with a transaction per models element and closing at endDocument.
 * In background mode it uses the fetcher's adapters. State passes through fields from
 * startElement, through characters, to endElement.
 */
package com.velvotro.android.lcf.core.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velvotro.android.data.PMCoreModelsDBAdapter;
import com.velvotro.android.data.PMEditorialModelsDBAdapter;
import com.velvotro.android.data.PMModel;
import com.velvotro.android.data.PMModelFetcher;
import com.velvotro.android.data.parsers.PMAdsParser;
import com.velvotro.android.lcf.R;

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

public class PMModelsParser extends DefaultHandler {
    private static final int TYPE_BASE64 = 1;
    private static final int TYPE_HTML = 2;
    private static final int TYPE_LIST_CSV = 3;
    private static final int TYPE_SQL = 4;
    private static final int TYPE_TABLE_DATA = 5;

    private static final int ELEMENT_RESPONSE = 0;
    private static final int ELEMENT_MOBILESYNC = 1;
    private static final int ELEMENT_MODELS = 2;
    private static final int ELEMENT_MODEL = 3;
    private static final int ELEMENT_LEGACY_MODEL = 4;
    private static final int ELEMENT_PROPERTY = 5;

    /**
     * Element codes are looked up by the SAX localName. Unknown elements are ignored in both start
     * and end handling.
     */
    private static Hashtable<String, Integer> _elementList = new Hashtable<String, Integer>();
    private static Hashtable<String, Integer> _propertyTypes;
    /**
     * Model names listed here go to the editorial adapter. core::notification becomes a
     * notification, and every other name goes to the core adapter.
     */
    private static ArrayList<String> _editoriaModelTypes;

    static {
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

        //Models not listed here (other than notifications) go to the core models adapter
        _editoriaModelTypes = new ArrayList<String>();
        _editoriaModelTypes.add("editorial::articleBody");
        _editoriaModelTypes.add("editorial::articleStub");
        _editoriaModelTypes.add("editorial::contentPriority");
        _editoriaModelTypes.add("editorial::imageStub");
        _editoriaModelTypes.add("editorial::newsAlert");
        _editoriaModelTypes.add("editorial::relatedContent");
        _editoriaModelTypes.add("editorial::videoStub");

    }

    private PMCoreModelsDBAdapter mDbAdapterW;
    private PMEditorialModelsDBAdapter mDbAdapterEditorialW;
    private PMModelFetcher _fetcher;

    private PMModel mCurrentModel;
    /**
     * An id of "None" marks a model to skip: its properties are ignored and nothing is stored. The
     * value persists until the next model element.
     */
    private String mTempId = "";
    private String mSyncPointID;
    /**
     * Holds the most recent updateRateSeconds property value, saved when a syncPoint model ends.
     */
    private String mSyncPointURS;
    private String mCurrentKey;
    private String mCurrentValue;
    private String mPropertyContentType;
    private boolean mInLegacyModel;
    private boolean mInAds;
    /**
     * A flat key/value list: even indexes hold keys and odd indexes hold values. It is rebuilt for
     * each model.
     */
    private ArrayList<String> mModelPropArr;
    /**
     * Buffers character data of a typed property or a legacy model until its end tag. It is
     * replaced with a fresh writer after each use.
     */
    private StringWriter mStringWriter;
    private Context mContext;
    private SharedPreferences mSettings;
    private boolean isBackground;

    public PMModelsParser(Context ctx, boolean background, PMModelFetcher fetcher) {
        isBackground = background;
        // Background mode creates no adapters here, and the fetcher's adapters are used instead.
        // The fetcher is only consulted in that mode.
        if (!isBackground) {
            // SQL queries
            @SuppressWarnings("unused")
            Hashtable sql = new Hashtable();
            sql.put("FINANCE_CUSTOMIZABLE", R.sqlquery.SelectCustomizableFinance);
            sql.put("FINANCE_FINANCIALS", R.sqlquery.FinancialItemsByFinancialsID);
            sql.put("FINANCE_LAST_UPDATED", R.sqlquery.FinanceLastUpdated);

            mDbAdapterW = new PMCoreModelsDBAdapter(ctx);
            mDbAdapterEditorialW = new PMEditorialModelsDBAdapter(ctx);
        }
        _fetcher = fetcher;
        mContext = ctx;
        mStringWriter = new StringWriter();
        // This preferences file receives the syncPoint_<id> entries written when a syncPoint model
        // ends.
        mSettings = mContext.getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE);
    }

    public void startDocument() throws SAXException {

    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        int element = -1;
        Integer getElement = _elementList.get(localName);
        if (getElement != null) {
            element = getElement.intValue();

            switch (element) {
            case ELEMENT_MODELS:
                if (!isBackground) {
                    // Both adapters open a transaction at the start of models, and both are marked
                    // successful and ended at its close tag.
                    mDbAdapterW.openWritable();
                    mDbAdapterW.beginTransaction();

                    mDbAdapterEditorialW.openWritable();
                    mDbAdapterEditorialW.beginTransaction();
                }
                break;

            case ELEMENT_MODEL:
                String modelName = atts.getValue("name");
                if (modelName.equals("syncPoint")) {
                    mSyncPointID = atts.getValue("id");
                }
                mTempId = atts.getValue("id");
                // A numeric id is required here; the model is built and updateTime is recorded as
                // the first pair.
                if (!mTempId.equals("None")) {
                    mCurrentModel = new PMModel(modelName, Integer.parseInt(mTempId), atts.getValue("updateTime"),
                            atts.getValue("expireRelative"));
                    mModelPropArr = new ArrayList<String>();

                    mModelPropArr.add("updateTime");
                    mModelPropArr.add(atts.getValue("updateTime"));
                }
                break;

            case ELEMENT_LEGACY_MODEL:
                mInLegacyModel = true;
                String name = atts.getValue("name");
                if (name != null && name.equals("ads")) {
                    mInAds = true;
                }
                break;

            case ELEMENT_PROPERTY:
                if (!mTempId.equals("None")) {
                    // For base64, HTML and SQL properties the value attribute is the file name the
                    // body is written to.
                    mCurrentKey = atts.getValue("key");
                    mCurrentValue = atts.getValue("value");
                    if (mCurrentKey.equals("updateRateSeconds")) {
                        mSyncPointURS = mCurrentValue;
                    }
                    // A null type marks a plain property, whose text is not collected.
                    mPropertyContentType = atts.getValue("type");
                }
                break;
            default:
                break;
            }
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        int element = -1;
        Integer getElement = _elementList.get(localName);
        if (getElement != null) {
            element = getElement.intValue();

            switch (element) {
            case ELEMENT_MODELS:
                if (!isBackground) {
                    mDbAdapterW.setTransactionSuccessful();
                    mDbAdapterW.endTransaction();

                    mDbAdapterEditorialW.setTransactionSuccessful();
                    mDbAdapterEditorialW.endTransaction();
                }
                break;

            case ELEMENT_MODEL:
                if (!mTempId.equals("None")) {
                    String modelName = mCurrentModel.getName();
                    if (modelName.equals("syncPoint")) {
                        // Example: syncPoint id "7" with updateRateSeconds "300" stores "300"
                        // under key syncPoint_7.
                        SharedPreferences.Editor e = mSettings.edit();
                        e.putString("syncPoint_" + mSyncPointID, mSyncPointURS);
                        e.commit();
                    }

                    //Adding default properties for article and video stub models
                    if (modelName.equals("editorial::articleStub") || modelName.equals("editorial::videoStub")) {
                        mModelPropArr.add("_read");
                        mModelPropArr.add("0");
                        mModelPropArr.add("_bookmarked");
                        mModelPropArr.add("0");
                        mModelPropArr.add("_userDeleted");
                        mModelPropArr.add("0");
                    }

                    mCurrentModel.setModelPropArr(mModelPropArr);

                    boolean newModel = false;
                    if (_editoriaModelTypes.contains(modelName)) {
                        if (isBackground) {
                            newModel = _fetcher.getEditorialDbAdapterW().addModel(mCurrentModel);
                        } else {
                            newModel = mDbAdapterEditorialW.addModel(mCurrentModel);
                        }
                    } else if (modelName.equals("core::notification")) {
                        NotificationManager mNM = (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        String message = null;
                        String url = null;
                        String acceptText = null;

                        int modelPropArrSize = mModelPropArr.size();
                        // Walks the pairs two at a time and keeps the last message, url and
                        // acceptText values seen.
                        for (int i = 0; i < modelPropArrSize; i += 2) {
                            String key = mModelPropArr.get(i);
                            String val = mModelPropArr.get(i + 1);

                            if (key.equals("message")) {
                                message = val;
                            } else if (key.equals("url")) {
                                url = val;
                            } else if (key.equals("acceptText")) {
                                acceptText = val;
                            } else if (key.equals("cancelText")) {
                                //cancelText is not used
                            }
                        }

                        Notification notification = new Notification(R.drawable.icon, message,
                                System.currentTimeMillis());
                        // Tapping the notification opens the model's url through a VIEW intent.
                        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(
                                "android.intent.action.VIEW", Uri.parse(url)), 0);
                        notification.setLatestEventInfo(mContext, message, acceptText, contentIntent);

                        // The notification id is the model id plus 10001, so model 5 posts as
                        // 10006, and a later notification for the same model replaces it.
                        mNM.notify(mCurrentModel.getId() + 10001, notification);
                    } else {
                        if (isBackground) {
                            newModel = _fetcher.getDbAdapterW().addModel(mCurrentModel);
                        } else {
                            newModel = mDbAdapterW.addModel(mCurrentModel);
                        }
                    }

                    // Cleared so the next model starts with a fresh object and property list.
                    mCurrentModel = null;
                    mModelPropArr = null;
                }
                break;

            case ELEMENT_LEGACY_MODEL:
                if (mInAds) {
                    // The collected ads body is parsed again as bytes, together with the offline
                    // advertisements query text.
                    new PMAdsParser(mContext, new ByteArrayInputStream(mStringWriter.toString().getBytes()),
                            mContext.getText(R.sqlquery.AllOfflineAdvertisements).toString()).parse();

                    mInAds = false;
                }

                mInLegacyModel = false;
                // The buffer is reset after every legacy model, whether or not it held ads.
                mStringWriter = new StringWriter();
                break;

            case ELEMENT_PROPERTY:
                if (!mTempId.equals("None")) {
                    if (mPropertyContentType != null) {
                        // The type attribute must be one of the five names registered in
                        // _propertyTypes.
                        switch (_propertyTypes.get(mPropertyContentType).intValue()) {
                        case TYPE_BASE64:

                            try {
                                // The decoded bytes go to a private file named by the property
                                // value, replacing any earlier file. An IOException is printed,
                                // and the pair is still recorded.
                                FileOutputStream fOut = mContext.openFileOutput(mCurrentValue, Context.MODE_PRIVATE);
                                BufferedOutputStream buf = (new BufferedOutputStream(fOut, 8192));
                                buf.write(Base64.decodeBase64(mStringWriter.toString().getBytes()));
                                buf.flush();
                                buf.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            mModelPropArr.add(mCurrentKey);
                            mModelPropArr.add(mCurrentValue);

                            break;
                        case TYPE_HTML:
                        case TYPE_SQL:

                            try {
                                FileOutputStream fOut = mContext.openFileOutput(mCurrentValue, Context.MODE_PRIVATE);
                                BufferedOutputStream buf = (new BufferedOutputStream(fOut, 8192));
                                // HTML and SQL bodies are written as text bytes, and the property
                                // keeps only the file name.
                                buf.write(mStringWriter.toString().getBytes());
                                buf.flush();
                                buf.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            mModelPropArr.add(mCurrentKey);
                            mModelPropArr.add(mCurrentValue);

                            break;

                        case TYPE_LIST_CSV:
                            // Example: key tags with value "a,b" adds the pairs (<listcsv>, tags),
                            // (tags, a), (tags, b), (</listcsv>, tags), so the markers take the
                            // key slot.
                            mModelPropArr.add("<listcsv>");
                            mModelPropArr.add(mCurrentKey);

                            String[] listVals = mCurrentValue.split(",");
                            int len = listVals.length;
                            for (int i = 0; i < len; i++) {
                                mModelPropArr.add(mCurrentKey);
                                mModelPropArr.add(listVals[i]);
                            }

                            mModelPropArr.add("</listcsv>");
                            mModelPropArr.add(mCurrentKey);

                            break;

                        case TYPE_TABLE_DATA:
                            mModelPropArr.add(mCurrentKey);
                            // Table data is kept inline as the collected body text, not written to
                            // a file.
                            mModelPropArr.add(mStringWriter.toString());
                            break;

                        default:
                            break;
                        }
                    } else {
                        mModelPropArr.add(mCurrentKey);
                        mModelPropArr.add(mCurrentValue);
                    }

                    mCurrentKey = null;
                    mCurrentValue = null;
                    mPropertyContentType = null;

                    mStringWriter = new StringWriter();
                }
                break;

            default:
                break;
            }
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (mPropertyContentType != null || mInLegacyModel) {
            // SAX may split one text node across several calls, so appending gathers the whole
            // body.
            mStringWriter.write(ch, start, length);
        }
    }

    public void endDocument() throws SAXException {
        if (!isBackground) {
            // Closes the adapters opened in the constructor; in background mode the fetcher keeps
            // ownership of its adapters.
            mDbAdapterW.close();
            mDbAdapterEditorialW.close();
        }
    }
}
