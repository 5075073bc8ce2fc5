/*
 * Builds a debug screen whose buttons act on shared app state. A spinner writes a base URL
 * override into the "lcfPreferences" store. One button stores a new short name, clears the
 * initialization keys and the files in the database folder, then schedules a relaunch and ends the
 * process; the others send analytics, open the video player, email the event log, or list device
 * and memory figures. The event log is drawn as HTML into the web view held in `text` by
 * refreshLog, which runs at the end of onCreate and again each time the refresh button swaps in a
 * fresh web view. The scroll view sits in a static field shared by the refresh and info buttons,
 * and each clears it before adding its own content, so each replaces whatever the other put there.
 */
package com.velvotro.android.lcf.activities.debug;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.config.PM;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;
import com.velvotro.android.lcf.activities.PMLauncherActivity;
import com.velvotro.android.lcf.tools.PMHtmlGenerator;
import com.velvotro.android.lcf.tools.PMMemoryStatus;
import com.velvotro.android.lcf.tools.PMVideoPlayer;
import com.velvotro.android.network.PMMobileReqRes;

import java.io.File;
import java.util.Vector;

/**
 * Activity for debugging. Will have a bunch of buttons to test different functionality.
 */
public class PMDebugActivity extends PMActivity
{ 
	
	/** The encoding utf8. */
	private static final String encodingUTF8 = "utf-8";
	
	/** The mime type html. */
	private static final String mimeTypeHTML = "text/html";
	
	/** The first. */
private boolean first = true;

	/** The scroller. */
private static ScrollView scroller;

	/** The web view showing the event log. */
	WebView text;
	
	/**
	 * Instantiates a new pM debug activity.
	 */
	public PMDebugActivity()
	{
		super();		
	}

	/**
	 * Left empty because all setup for this screen happens in onCreate.
	 */
	@Override
	public void init()
	{
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
		// Must come before the findViewById calls below, which only find views in the layout set
		// here.
		setContentView( R.layout.debug_layout);
		Button forceAnalytics = ( Button ) findViewById( R.id.forceAnalytics );
		Button refresh = ( Button ) findViewById( R.id.Refresh );
		// The button with id Video is held as debug; its click opens the video player.
		Button debug = ( Button ) findViewById( R.id.Video );
		Button shortName = ( Button ) findViewById( R.id.ShortName );
		Button info = ( Button ) findViewById( R.id.StateInfo );
		Button emailLog = ( Button ) findViewById( R.id.emailLog );

		text =  (WebView)findViewById( R.id.DebugLog );
		Spinner servers = ( Spinner ) findViewById( R.id.serverOptions );
		
		// The chosen name is joined into a base URL in onItemSelected below.
		String serverNames[] = { "apps.sample"
				                 ,"apps.staging.sample"
				                 ,"apps.uat.sample"
				                 ,"apps.dev.sample" };
		scroller = (ScrollView)findViewById(R.id.ScrollViewDebug);
		// Each row is inflated from spinner_text, and onItemSelected casts the selected row view
		// to TextView, so that layout's root must be a TextView.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>( this, R.layout.spinner_text, serverNames );

		servers.setAdapter( spinnerArrayAdapter );
		text.setFocusableInTouchMode( true );

		text.setFocusable( true );
		
		/* 
		 * The first selection comes from the initial layout and is ignored
		 */
		servers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected( AdapterView<?> parent, View v, int position, long id )
			{
				// The spinner reports its initial selection once the layout is set, so swallowing
				// that first call keeps opening this screen from overwriting a saved
				// baseURLOverride.
				if ( first == false )
				{
					// Takes the text shown on the row rather than indexing serverNames, so the
					// stored value is whatever the row displays.
					String server = (String)((TextView)v).getText();
					 // Reassigns the inherited mSettings field to the lcfPreferences store before
					 // editing it.
					 mSettings = getSharedPreferences( "lcfPreferences", Context.MODE_PRIVATE );
					 SharedPreferences.Editor mEditor = mSettings.edit();
					 mEditor.putString("baseURLOverride","Http://" + server + "host.example/" );
					 mEditor.commit();

				} else
				{
					first = false;

				}
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{

			}
		});
		
		debug.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View v )
			{
				try
				{
					// The player is started with an empty videoURL extra, and any exception while
					// starting it is caught and dropped, leaving this screen open.
					Intent inte = new Intent( PMDebugActivity.this, PMVideoPlayer.class );
					inte.putExtra( "videoURL", "" );
					startActivity( inte );
				
				}catch( Exception err )
				{
				}
			}
		});
		
		
        
		emailLog.setOnClickListener(new View.OnClickListener()
		{

		public void onClick( View v )
		{
			/* Get email address */
	    	final Dialog diagEmail = new Dialog(PMDebugActivity.this);

		    // The address field and Done button come from email_input; the address is read only
		    // when Done is pressed, not when the dialog opens.
		    LayoutInflater factory = LayoutInflater.from( PMDebugActivity.this );
		    LinearLayout inputView;
		    inputView  =(LinearLayout) factory.inflate( R.layout.email_input, null, false);
		    EditText emailAddress = (EditText)inputView.findViewById( R.id.email );
		    Button emailDone = (Button)inputView.findViewById( R.id.btn_emailDone );
		    
		    
		    diagEmail.setTitle("Email debug log to : ");
		    diagEmail.setContentView( inputView );
		    diagEmail.show();
			
			// On Done, up to two emails go to the typed address: the event log as HTML, then, if
			// the file read returns lines, those lines as plain text.
			emailDone.setOnClickListener(new View.OnClickListener()
			{
			
				public void onClick( View v )
				{
					Vector< String > log = PMLog.getEventLog();
					StringBuilder logs = new StringBuilder();
					int i;
					// Walks the vector from its last element to its first, so the body lists
					// entries in reverse of their stored order; an empty log gives an empty body.
					for( i = ( log.size() - 1 ); i >= 0; i-- )
					{
						logs.append( log.get( i ) + "\n" );
					}
					String html = "<html><head></head><body><div class=\"wrapper\">" + logs.toString() + "</wrapper></body></html>" ;
					// The CSS resource is wrapped in HTML comment markers before injectCSStoHtml
					// places it into the page.
					CharSequence css       = "<!-- " + getText( R.string.debug_css ) + " -->" ;
					StringBuffer  sbCSS    = new StringBuffer(css);
					String sb = PMHtmlGenerator.injectCSStoHtml(html, sbCSS);
							 
					PMMobileReqRes.sendDebugEmail(emailAddress.getText().toString(),sb.toString(), "debugLog.html", "Android Debug log" );
					// Reuses log for the lines read from the file; a null result skips the second
					// email.
					log = PMLog.readInFile(PMDebugActivity.this, "/sdcard/filename.polar");
					if(log != null)
					{
						 logs = new StringBuilder();
						 for( i = ( log.size() - 1 ); i >= 0; i-- )
						 {
						 	logs.append( log.get( i ) + "\n" );
						 }
						PMMobileReqRes.sendDebugEmail(emailAddress.getText().toString(), logs.toString(), "stackTrace.txt", "Android Stacktrace file" );
					}
					// Runs only after both send calls have returned.
					diagEmail.dismiss();//close popup.

				}
			});
		}
		});
		
		
		// Runs on the UI thread: saveAnalytics finishes before sendAnalytics is called with the
		// lcfPreferences store and the name analytics_file.
		forceAnalytics.setOnClickListener(new View.OnClickListener()
		{

		public void onClick( View v )
		{
			// Send analytics
			PMAnalyticsStore mAnalyticsStore = PMAnalyticsStore.instance();
			mAnalyticsStore.saveAnalytics( PMDebugActivity.this );
			PMAnalyticsStore.sendAnalytics( getSharedPreferences( "lcfPreferences", Context.MODE_PRIVATE ), PMDebugActivity.this, "analytics_file" );
			
		}
		});
		
		// Reuses the email_input layout; its email field takes the new short name instead of an
		// address.
		shortName.setOnClickListener(new View.OnClickListener()
		{

		public void onClick( View v )
		{
			
			/* Get new shortname */
	    	final Dialog diagEmail = new Dialog(PMDebugActivity.this);

		    LayoutInflater factory = LayoutInflater.from( PMDebugActivity.this );
		    final LinearLayout inputView;
		    inputView  =(LinearLayout) factory.inflate( R.layout.email_input, null, false);
		    
		    Button emailDone = (Button)inputView.findViewById( R.id.btn_emailDone );
		   		    
		    diagEmail.setTitle("Please provide a new shortname");
		    diagEmail.setContentView( inputView );
		    diagEmail.show();
			emailDone.setFocusable( true );
			emailDone.setOnClickListener(new View.OnClickListener()
			{
			
				public void onClick( View v )
				{
					// The reset runs on a new thread, which ends the whole process at killProcess
					// below.
					Thread th = new Thread()
					{
						public void run()
						{
							
							mSettings = getSharedPreferences("lcfPreferences", Context.MODE_PRIVATE );
							SharedPreferences.Editor mEditor = mSettings.edit();
						 	// The field's text is read when the thread runs, not when the listener
						 	// was set.
						 	mEditor.putString("shortNameOverride",((EditText)inputView.findViewById( R.id.email )).getText().toString());
						 	mEditor.remove("appInitialized");
							// The put follows the remove in the same edit, so after commit
							// appInitialized is false, while subHash and dbInitialized are absent.
							mEditor.putBoolean("appInitialized", false );

							mEditor.remove("subHash");
							mEditor.remove("dbInitialized");
							mEditor.commit();
							
							// The parent of the ads_db.sqlite path is the app's database folder;
							// deleteFiles removes the plain files in it, including that database.
							File directory = getDatabasePath("ads_db.sqlite").getParentFile();
							deleteFiles(directory);
							// The kill broadcast is sent before the restart so the service is told
							// to stop first. A package restart leaves a process in the foreground
							// running, so an alarm starts the app again and its process ends.
							sendBroadcast( new Intent("KillServicelcf"));
							AlarmManager am = ( AlarmManager ) getSystemService( ALARM_SERVICE );
							
							// RTC alarms do not wake a sleeping device, so the launcher starts
							// about 1000 ms from now or whenever the device next wakes.
							am.set( AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity( PMDebugActivity.this, 0, new Intent( PMDebugActivity.this, PMLauncherActivity.class ), 0 ) );
							android.os.Process.killProcess( android.os.Process.myPid() );
							diagEmail.dismiss();
									
						}
					};
					th.start();

				}
			});
		}
		});
				
		// Each press builds a new web view, puts it alone in the scroller and points `text` at it,
		// so refreshLog draws into the view now on screen.
		refresh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View v )
			{
				WebView web = new WebView(PMDebugActivity.this);
				
				web.setLayoutParams( new android.view.ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT
						, android.view.ViewGroup.LayoutParams.FILL_PARENT ) );
				text = web;
				scroller.removeAllViews();
				scroller.addView(text);
				refreshLog();
			}
		});
		

		// Replaces the scroller's content with the info panel; the local TextView named text
		// shadows the field, so refreshLog still targets the web view field.
		info.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View v )
			{
				scroller.removeAllViews();
				LayoutInflater factory = LayoutInflater.from(PMDebugActivity.this);
				LinearLayout infoView;
				infoView  =(LinearLayout)factory.inflate(R.layout.debug_info_screen, null , false );
				
				TextView text  = (TextView)infoView.findViewById(R.id.infoContainer);
				scroller.addView(infoView);
				
				text.setText("");
			
				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				  
		        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		        
		        // getMemoryInfo fills mInfo; availMem and threshold are byte counts, hence the "B"
		        // suffixes below.
		        am.getMemoryInfo( mInfo );
		        
		        text.append("OS Version : " + PM.OS_VERSION + "\n");
		        text.append("Device Model : " + PM.DEVICE_MODEL + "\n" );
		        text.append("Device manufacturer : " + PM.DEVICE_MANUFACTURER + "\n\n");
		        
		        // formatSize turns the available internal storage figure into readable text.
		        text.append("Available space : " + PMMemoryStatus.formatSize( PMMemoryStatus.getAvailableInternalMemorySize() ) + " \n");
		        text.append("Available memory : " + String.valueOf( mInfo.availMem ) + "B\n");
		        text.append("Current native heap allocations : " + String.valueOf( Debug.getNativeHeapAllocatedSize() ) + "B\n");
		        text.append("Memory threashold : " + String.valueOf( mInfo.threshold ) + "B\n");
		        text.append("Memory low? " + String.valueOf( mInfo.lowMemory ) + "\n\n");

		        text.append("Current server : " + PM.getBaseURL(PMDebugActivity.this) + "\n" );
		        text.append("Current shortname : " + PM.getPublicationShortName(PMDebugActivity.this) + "\n" );

		        
			}
		});
		// First draw of the log, into the DebugLog web view from the layout.
		refreshLog();

	}
	
	/**
	 * Refresh log.
	 */
	public void refreshLog()
	{
		Vector< String > log = PMLog.getEventLog();
		StringBuilder logs = new StringBuilder();
		int i;
		
		// Same reverse walk as the email body: the stored element with the highest index is drawn
		// first.
		for( i = ( log.size() - 1 ); i >= 0; i-- )
		{
			logs.append( log.get( i ) + "\n" );
		}
		String html = "<html><head></head><body><div class=\"wrapper\">" + logs.toString() + "</wrapper></body></html>" ;
		CharSequence css       = "<!-- " + getText( R.string.debug_css ) + " -->" ;
		StringBuffer  sbCSS    = new StringBuffer(css);
		
		String sb = PMHtmlGenerator.injectCSStoHtml(html, sbCSS);
				 

		// A null base URL gives the page no origin to resolve relative links against, so the page
		// depends only on its inline CSS.
		text.loadDataWithBaseURL(null, sb.toString(), mimeTypeHTML, encodingUTF8, null);
	}
	
	/**
	 * Delete files.
	 *
	 * @param directory the directory
	 */
	public void deleteFiles( File directory )
	{
		// listFiles returns null when the path is not a readable directory, which the check below
		// turns into a no-op.
		File files[] = directory.listFiles();
		if( files == null )
		{
			return;
		}
		// Not recursive: a subdirectory that still holds files fails to delete and is only
		// reported on standard output.
		for( File file : files )
		{
			if( !file.delete() )
			{
				System.out.println( "Failed to delete " + file );
			}
		}
	}
	

	@Override
	public void setBusyLoad( boolean pBusy )
	{
		// Routes the busy indicator to progress_main in this screen's layout.
		super.setBusyLoad( pBusy, R.id.progress_main );
	}
}
