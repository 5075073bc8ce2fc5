package com.velvotro.android.lcf.tools;

import com.velvotro.android.config.PMStringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
  * This class can be used to catch crashes/exceptions.
  * 
  * TODO : Move the exception handling infrastructure to PMActivity or TimerTask
  * TODO For each exception there should be an object containing caught exception relevant data
  * TODO an exceptionhandler in PMActivity that acts on caught exception according to the type and nature of exception
  */
public class PMCustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	
	/**
	 * Necessary for exception handling
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	/**
	 * Constructor to set the default exception handler
	 */
	public PMCustomExceptionHandler()
	{
		// Captured at construction, so this object must be built before it is installed as the
		// default handler, or it would capture itself.
		this.defaultUEH=Thread.getDefaultUncaughtExceptionHandler();
	}
	
	/**
	 * Common handler for all uncaught program exceptions
	 * 
	 * @param t instance of the running thread
	 * @param e instance of the exception caught
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{	
		String filename = "stack";
		
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		// The saved trace starts with the crash time from PMStringHelper.getTime, followed by a
		// space.
		String stacktrace = PMStringHelper.getTime(System.currentTimeMillis())+" ";
		stacktrace += result.toString();
		printWriter.close();	
		String path = "file:///data/data/com.velvotro.android.lcf/files";
		
		if(path!=null)
		{	
			// The trace is written before the previous handler runs, because that handler normally
			// ends the process.
			writeToFile(stacktrace,filename);
		}
		
		
		// Delegating keeps the platform's normal crash handling after the trace is saved.
		defaultUEH.uncaughtException(t, e);
		
	}

	/**
	 * Hilper method to write the strung to file
	 * @param stacktrace
	 * @param filename
	 */
	private void writeToFile(String stacktrace,String filename) 
	{
		try 
		{
	        File fh = new File("/sdcard/filename.polar");
	        BufferedWriter bos;
	        
	    	// FileWriter truncates an existing file, so only the most recent crash trace is kept.
	    	bos = new BufferedWriter(new FileWriter(fh.getAbsolutePath()));
	        bos.write(stacktrace);
	        bos.flush();
	        bos.close();
	    }
		catch (Exception e) 
		{
	        // A failed write is only printed, so uncaughtException still reaches the previous
	        // handler.
	        e.printStackTrace();
	    }
	}	
}
