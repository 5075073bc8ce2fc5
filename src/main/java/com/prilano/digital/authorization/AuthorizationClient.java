/*
 * Decides whether the app may run by checking a cached flag in shared preferences and, when the
 * flag is unset, asking a remote service over a mobile data connection. isAuthorized reads the
 * cache and checks connectivity, then calls makeAuthRequest, which fetches an XML reply and parses
 * it into an AuthResponse. A positive answer is cached so later calls skip the network. A negative
 * answer replaces the activity's content with a WebView showing the returned URL, and a non-mobile
 * connection shows a dialog that finishes the activity when dismissed. The activity is held in a
 * static field, so the constructor must run before isAuthorized, and the most recently constructed
 * instance sets it for all.
 */
package com.prilano.digital.authorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AuthorizationClient 
{
	/**
	 * Key of the boolean that records a successful check; it reads as false when absent, so the
	 * first run always goes on to the connectivity check.
	 */
	private static final String CACHE_PREF_NAME = "isAuthorized";
	private static final String CARRIER_AUTH_CACHE_FILE = "CarrierPrefsFile";
	/**
	 * Static, so it is shared by every instance and reached by the dialog's dismiss listener
	 * through getAppContext.
	 */
	private static Activity appContext = null;
	
	public AuthorizationClient(Activity appC)
	{
		appContext = appC;
	}
	
	public static Activity getAppContext() {
		return appContext;
	}
	
	public boolean isAuthorized() 
	{
		// Starts true and becomes false only in the denied and non-mobile branches below.
		boolean authorized = true;
		
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences settings = appContext.getSharedPreferences(CARRIER_AUTH_CACHE_FILE, 0);
		boolean carrierAuthorized = settings.getBoolean(CACHE_PREF_NAME, false);
		
		if(!carrierAuthorized) {
			try {
				ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(appContext.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				
				// A null active network means no connection, so only a log line is written.
				if(ni == null) {
					//Not currently connected
					Log.d("AuthClient", "No Connectivity for auth request");
				}
				else {
					//Currently connected
					Log.d("AuthClient", "Network Type: " + ni.getType() + " Network SubType: " + ni.getSubtype() +
							"Network SybTypeName: " + ni.getSubtypeName());
					
					// Type 0 is ConnectivityManager.TYPE_MOBILE; only a mobile connection triggers
					// the request, and any other type, such as Wi-Fi, gets the dialog.
					if(ni.getType() == 0) {
						//On carrier network.  Make auth request.
						AuthResponse ar = makeAuthRequest();
						
						//Process response
						if(ar.getAuthorized()) {
							//If authorized, cache results
							SharedPreferences.Editor edit = settings.edit();
							// commit writes synchronously; once stored, later calls return true
							// without touching the network.
							edit.putBoolean(CACHE_PREF_NAME, true);
							edit.commit();
						}
						else {
							//If not authorized, show the url to redirect to, and don't cache the results.
							WebView webView = new WebView(appContext);
							webView.loadUrl(ar.getUrl());
							
							// The denial is not cached, so the next call checks again.
							appContext.setContentView(webView);
							
							authorized = false;
						}
						
					}
					else {
						//Not on carrier network.  Respond to user accordingly
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setTitle("Rogers Wireless Exclusive")
							.setMessage("For first time use, please connect to the Rogers Wireless or Fido network" 
								+	" (no WiFi or AirPlane mode) and re-launch the app.\n\n"
								+	"Once your phone has been verified, you will be able to use the app on WiFi.")
							.setCancelable(true);
						
						AlertDialog alert = builder.create();
						alert.setOwnerActivity(appContext);
						// The dialog is cancelable, so Back dismisses it too, and either way the
						// activity held in the static field is finished.
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

	                        public void onDismiss(DialogInterface dialog) {
	                        	getAppContext().finish();
	                        }
                        });
						
						alert.show();
						
						authorized = false;
					}
				}
			} catch (Exception ex) {
				Log.e("AuthClient", "Error from isAuthorized(): " + ex.getLocalizedMessage());
			}
		}
		
		return authorized;
	}

	/**
	 * Performs a blocking HTTP GET on the calling thread and returns null when the body is not
	 * well-formed XML.
	 */
	private AuthResponse makeAuthRequest() throws IOException, ClientProtocolException, ParserConfigurationException {
		Log.d("AuthClient", "Making authorization request to auth_service ...");
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet("http://config.carrier-service.example/auth_service");
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
				
		// BasicResponseHandler returns the body as a string and throws HttpResponseException for
		// status codes of 300 or above.
		String response = httpClient.execute(get, responseHandler);
		Log.d("AuthClient", "Got response: " + response);
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so the response cannot pull in external entities
		try {
			// Parsers that do not know this feature throw ParserConfigurationException, and the
			// fallback turns off entity-reference expansion instead.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException pce) {
			dbf.setExpandEntityReferences(false);
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
		
		AuthResponse ar = null;
		try {
			ar = new AuthResponse();
			Document doc = db.parse(is);
			
			Element e = doc.getDocumentElement();
			
			// Uses the text of the first authorized element anywhere under the root; parseBoolean
			// is true only for "true" in any case, so "yes" counts as denied, and a missing
			// element throws NullPointerException to the caller.
			ar.setAuthorized(Boolean.parseBoolean(e.getElementsByTagName("authorized").item(0).getFirstChild().getNodeValue()));
			if(!ar.getAuthorized()) {
				// Reason and URL are read only on denial, and the URL is what isAuthorized loads
				// into the WebView.
				ar.setReason(e.getElementsByTagName("reason").item(0).getFirstChild().getNodeValue());
				ar.setUrl(e.getElementsByTagName("url").item(0).getFirstChild().getNodeValue());
			}
			
		}
		catch(SAXException se) {
			Log.e("AuthClient", "Couldnt parse response from auth server: " + se.getLocalizedMessage());
			ar = null;
		}
		
		return ar;
	}
	
	/**
	 * Defaults to authorized, with a null reason and URL, until the parsed values are set.
	 */
	class AuthResponse {
		private boolean authorized = true;
		private String reason = null;
		private String url = null;
		
		void setAuthorized(boolean auth) {authorized = auth;}
		boolean getAuthorized() {return authorized;}
		
		void setReason(String r) {reason = r;}
		String getReason() {return reason;}
		
		void setUrl(String u) {url = u;}
		String getUrl() {return url;}
	}
}
