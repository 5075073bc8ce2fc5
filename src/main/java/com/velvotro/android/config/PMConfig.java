package com.velvotro.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds global application configuration settings
 */
public class PMConfig {
	
	/**
	 * Set only by instance(Context); instance() returns null until that call has run once.
	 */
	private static PMConfig _instance = null;
	private Context mContext;
	private TelephonyManager mTM ;
	
	private String mDeviceId;
	private String mSoftwareVer;
	private int mDisplayWidth;
	private int mDisplayHeight;
	private String mUserAgent;

    
	/**
	 * PRIVATE CONSTRUCTOR
	 */	
	private PMConfig() {
	}

	
	/**
	 * PRIVATE CONSTRUCTOR
	 * 
	 * @param context
	 */
	private PMConfig(Context context) {
		// The context from the first instance(Context) call is kept for the life of the process;
		// contexts passed to later calls are ignored.
		mContext = context;
		
		mTM =	(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Device id and software version are read once here, so the getters return the values from
		// construction time.
		mDeviceId =	mTM.getDeviceId();
		mSoftwareVer = mTM.getDeviceSoftwareVersion();
		
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width and height of the default display as read at construction; a later rotation does
		// not update them.
		mDisplayWidth =	display.getWidth();
		mDisplayHeight = display.getHeight();
		
		//See if user agent has been previously set and retrieve if it has.
		SharedPreferences settings =  context.getSharedPreferences("lcfPreferences",Context.MODE_PRIVATE);
		// Null unless a value was stored under "userAgent" in "lcfPreferences"; setUserAgent only
		// changes this in-memory copy.
		mUserAgent = settings.getString("userAgent", null);
		

	}
	
	/**
	 * This only gets used when reverting back to default table styles from the 
	 * exntended table styles.
	 * 
	 * @return A JSONObject containining the defualt table styles.
	 */
	public static JSONObject getDefaultTableStyle(){
		JSONObject styles = new JSONObject();
		try{
			styles.put(PMDynamicConfig.dynamicModelTableData.STYLE, PMDynamicConfig.dynamicTableStyles.STYLE);
			styles.put(PMDynamicConfig.dynamicModel.CLICKACTION, PMDynamicConfig.dynamicTableStyles.CLICKACTION);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return styles;
	}
	
	/**
	 * Handle to singleton instance
	 * 
	 * @return
	 */
	public static PMConfig instance() {
		
		return _instance;
	}
	
	
	/**
	 * Create and instance if needed 
	 * @param context
	 * @return
	 */
	public static PMConfig instance(Context context) {
		
		if ( _instance == null ) {
			_instance = new PMConfig(context);
			
			// Build details are logged only on the call that creates the instance.
			PMLog.v("Build.BOARD: " + Build.BOARD );
			PMLog.v("Build.DEVICE: " + Build.DEVICE );
			PMLog.v("Build.BRAND: " + Build.BRAND );
			PMLog.v("Build.DISPLAY: " + Build.DISPLAY );
			PMLog.v("Build.FINGERPRINT: " + Build.FINGERPRINT );
			PMLog.v("Build.HOST: " + Build.HOST );
			PMLog.v("Build.ID: " + Build.ID );
			PMLog.v("Build.MODEL: " + Build.MODEL );
			PMLog.v("Build.PRODUCT: " + Build.PRODUCT );
			PMLog.v("Build.TYPE: " + Build.TYPE );
			PMLog.v("Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE );
			PMLog.v("Build.VERSION.SDK: " + android.os.Build.VERSION.SDK );
		}
		
		return _instance;
	}
	
	
	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused so the singleton stays the only instance.
		throw new CloneNotSupportedException();   
	}
 
	public String getDeviceId() {
		return	mDeviceId;
	}
	
	public int getDisplayHeight() {
		return	mDisplayHeight;
	}

	public int getDisplayWidth() {
		return	mDisplayWidth;
	}
    public String getMCC(){
		// The operator string is the MCC followed by the MNC, e.g. "310260" gives MCC "310" and
		// MNC "260".
		String operator = mTM.getNetworkOperator();
		if(operator.equals(""))
			return "unknown";
		
		return operator.substring(0,3);
    }
    public String getMNC(){
		String operator = mTM.getNetworkOperator();
		// At least four characters are needed so the MNC part after the first three is not empty.
		if(operator.equals("") || operator.length() < 4)
			return "unknown";
		
		return operator.substring(3);
    }

	
	public String getSoftwareVer() {
		return	mSoftwareVer;
	}

	/**
	 * Whether the device is online, as the page-view analytics record it: the mobile network
	 * available or connected, or Wi-Fi connected. A network the device lacks has no info.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mobile != null && (mobile.isAvailable() || mobile.isConnected()))
				|| (wifi != null && wifi.isConnected());
	}

	public String getUserAgent()  {
		PMLog.v("User Agent:"+mUserAgent);
		return mUserAgent;
	}

	public void setUserAgent(String s){
		mUserAgent = s;
	}

}
