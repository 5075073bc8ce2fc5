/*
 * Sends the device's paid-content requests (list, new, validate) through PMMobileReqRes and stores
 * the returned section flags in the "core::section" table. For new and validate, createJSONRequest
 * first turns the caller's section hashtables into a JSON array, keeping only entries whose type
 * is "carrier". Every response that is processed goes through updateProtectedSections, which
 * writes active, expired, type and promo_url for each section via the shared PMDataAccess.
 * instance() builds a new object on every call and replaces the static reference, and each object
 * obtains the PMDataAccess singleton in its constructor.
 */
package com.velvotro.android.auth;

import android.content.Context;

import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.network.PMMobileReqRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMPaidContent {

    private static PMPaidContent _instance = null;

    private PMDataAccess        dbAccess;

    private Hashtable           mResourceIDS = null;

    private Context             mContext = null;

    private PMPaidContent(Context context,  Hashtable resourceIDS)
    {
        dbAccess = PMDataAccess.instance(context, resourceIDS);
    }

    /**
     * Maps "carrier" to 1 and any other text to -1 after logging; a null type throws
     * NullPointerException from equals, so callers must always set "type".
     */
    private int getAuthType(String type) {
        int authType = -1;
        if(type.equals("carrier"))
        {
            authType = 1;
        }
        else
        {
            unsupportedAuth();
        }
        return authType;
    }

    /**
     * No cached-instance check: each call constructs a new object, though the PMDataAccess it
     * wraps is still the shared one.
     */
    public static PMPaidContent instance(Context context, Hashtable resourceIDS)
    {
        _instance = new PMPaidContent(context, resourceIDS);
        return _instance;
    }

    private void unsupportedAuth()
    {
        PMLog.e("PMPaidContent : Unsupported authentication method!");
    }

    /**
     * The same list that was written to the database is returned, so callers see exactly the rows
     * that updated "core::section".
     */
    public ArrayList<Hashtable> paidContentList(String apiKey) {
        List<NameValuePair> postReq = new ArrayList<NameValuePair>();

        postReq.add(new BasicNameValuePair("device_id", PMConfig.instance().getDeviceId()));
        ArrayList<Hashtable>res = PMMobileReqRes.mobileReq(postReq, "paidContent", "list", apiKey);

        this.updateProtectedSections(res);

        return res;
    }

    /**
     * The email field is always sent empty. The response is written back only when it is non-null.
     */
    public void paidContentNew(ArrayList<Hashtable> sections, String apiKey) throws JSONException {
        String details = createJSONRequest(sections);
        
        List<NameValuePair> postReq = new ArrayList<NameValuePair>();
        postReq.add(new BasicNameValuePair("device_id", PMConfig.instance().getDeviceId()));
        postReq.add(new BasicNameValuePair("details", details));
        postReq.add(new BasicNameValuePair("email", ""));
            
        ArrayList<Hashtable>res = PMMobileReqRes.mobileReq(postReq, "paidContent", "new", apiKey);
        
        if(res != null)
        {
            this.updateProtectedSections(res);
        }
    }

    public void paidContentValidate(ArrayList<Hashtable> sections, String apiKey) {
        String details = createJSONRequest(sections);

        List<NameValuePair> postReq = new ArrayList<NameValuePair>();
        postReq.add(new BasicNameValuePair("device_id", PMConfig.instance().getDeviceId()));
        postReq.add(new BasicNameValuePair("details", details));
        ArrayList<Hashtable>res = PMMobileReqRes.mobileReq(postReq, "paidContent", "validate", apiKey);

        this.updateProtectedSections(res);
    }

    /**
     * Example: [{section_id "12", type "carrier"}, {section_id "13", type "sms"}] gives
     * [{"section_id":"12","type":"carrier","action":"validate"}]; the second entry is logged and
     * dropped. An empty list gives "[]". The action is "validate" for both new and validate
     * requests.
     */
    private String createJSONRequest(ArrayList<Hashtable> sections) {

        Iterator<Hashtable> it = sections.iterator();
        String section;
        String type;
        int authType;
        JSONArray jsonArray = new JSONArray();

        while(it.hasNext())
        {
            Hashtable h = it.next();            
            // section_id & type must be present in the hashtable
            section = (String) h.get("section_id");
            type = (String) h.get("type");
            // authentication type, only carrier is supported
            authType = this.getAuthType(type);

            JSONObject jsonparams = new JSONObject();            
            // Only case 1 exists, so entries that map to -1 fall through and add nothing to the
            // array.
            switch(authType)
            {
                case 1:
                    try {
                        jsonparams.put("section_id", section);
                        jsonparams.put("type", type);
                        jsonparams.put("action", "validate");
                        jsonArray.put(jsonparams);
                    } catch (JSONException e) {
                        // A failed entry is skipped, and the rest of the sections are still
                        // encoded.
                        PMLog.e("PMPaidContent/new: Failed to construct JSON request! ", e);
                    }
                    break;
            }
        }
        String result = jsonArray.toString();
        return result;
    }

    /**
     * Each hashtable must carry a section_id that parses as an integer; Integer.valueOf throws
     * NumberFormatException on null or non-numeric text and stops the remaining rows. The four
     * writes take the core adapter lock one at a time, so the properties of a section are not
     * updated as one unit.
     */
    public void updateProtectedSections(ArrayList<Hashtable> ps) {

        Iterator<Hashtable> it = ps.iterator();
            
        while(it.hasNext())
        {
            Hashtable h = it.next();
            String section_id = (String)h.get("section_id");
            String active = (String)h.get("active");
            String expired = (String)h.get("expired");
            String type = (String)h.get("type");
            String promo_url = (String)h.get("promo_url");            
            // A missing promo_url is stored as an empty string rather than skipped.
            if(promo_url == null) 
            {
                promo_url = "";
            }
            dbAccess.updateProperty(Integer.valueOf(section_id), "core::section", "active", active);
            dbAccess.updateProperty(Integer.valueOf(section_id), "core::section", "expired", expired);
            // updateProperty binds the values, so they are stored as they are.
            dbAccess.updateProperty(Integer.valueOf(section_id), "core::section", "type", String.valueOf(type));           
            dbAccess.updateProperty(Integer.valueOf(section_id), "core::section", "promo_url", promo_url);
        }
    }

}
