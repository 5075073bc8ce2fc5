package com.velvotro.android.lcf.tools;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velvotro.android.editorial.activities.PMActivity;
import com.velvotro.android.lcf.R;

public class PMVideoPlayer extends PMActivity{

	
	public String videoURL = "";
	public MediaController control = null;
	public VideoView vidView = null;
	Thread checkBuffering = null;

	public void init()
	{
		//Nothing to Init here
	}
	public void setBusyLoad(boolean mode) 
	{
		super.setBusyLoad(mode, R.id.progress_main);
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		control = new MediaController(this);
		setContentView(R.layout.video_fillscreen);
		vidView = (VideoView)findViewById(R.id.video_view);
		
		// The intent must carry "videoURL". An empty value shows dialog 2 instead of playing.
		videoURL = (String) extras.get("videoURL");
		// Watch if the video URL is empty.
		if(videoURL.equals(""))
			showDialog(2); 
		else
		{
			// The busy indicator stays until the buffer poll below reaches 100 percent.
			setBusyLoad(true); //Shows the WebView related progress icon
			showProgress(View.GONE, this);
			
			
			Uri videoURI = Uri.parse(videoURL);
			vidView.setVideoURI(videoURI);
			control.setMediaPlayer(vidView);
			control.setAnchorView(vidView);
			vidView.setMediaController(control);
			vidView.requestFocus();
			vidView.start();
			
			checkBuffering = new Thread()
			{
				public void run()
				{
					// Polls every 100 ms; a stream that never reaches 100 keeps polling until
					// onDestroy interrupts it.
					while(vidView.getBufferPercentage()<100)
					{
						try
						{
							sleep(100);
						}
						catch(InterruptedException i)
						{
							// The screen has closed.
							i.printStackTrace();
							return;
						}
					}
					// The poll runs off the UI thread, so hiding the indicators must be posted to
					// it.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							setBusyLoad(false);
							hideProgress(); //Hides the WebView related progress icon
						}
					});
				}
			};
			checkBuffering.start();
			
		}
	}

	@Override
	protected void onDestroy()
	{
		// Ends the buffering poll, which would otherwise run on for a stream that never fills.
		if (checkBuffering != null)
			checkBuffering.interrupt();
		super.onDestroy();
	}

}
