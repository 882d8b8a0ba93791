package com.valteno.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Various utility functions that are intended to be used during development
 * and debugging. The Logcat logging functions are no-ops for release
 * builds (WDTBuildInfo.DEVELOP_MODE is false)
 *
 */
public final class WDTDebugUtils 
{
	/**
	 * Shared by every Logcat level and tag, so the numbers show the order of all develop-mode log
	 * lines; it only advances when DEVELOP_MODE is true.
	 */
	private static int logCount = 0;
	/**
	 * Counts logToFile calls separately from logCount, so file and Logcat numbering are
	 * independent.
	 */
	private static int fileLogCount = 0;
	
	/**
	 * Zero until startProfiling runs, so an interval logged before that is measured from the
	 * epoch.
	 */
	private static long profileStartTime = 0;

	/* Logging utilities */
	
	/**
	 * Internal log level to dispatch to
	 *
	 */
	private enum LogLevel
	{
		VERBOSE,
		DEBUG,
		ERROR,
		WARN,
		INFO
	}

	/**
	 * Print the appropriate logging statement at the level specified with the
	 * tag and input text
	 * 
	 * @param inRaw
	 * @param inTag
	 * @param inText
	 */
	private static void printLog(LogLevel inRaw, String inTag, String inText) {
		if (WDTBuildInfo.DEVELOP_MODE) {
			// A null tag gives plain "WDTLog"; tag "Net" gives "WDTLog-Net".
			String mTag = "WDTLog"
					+ ((inTag != null) ? "-" + inTag : "");

			// Pre-increment, so the first line reads "1.] text".
			String logText = ++logCount + ".] " + inText;
		
			switch (inRaw) 
			{
				case VERBOSE:
					Log.v(mTag, logText);
					break;
				case DEBUG:
					Log.d(mTag, logText);
					break;
				case ERROR:
					Log.e(mTag, logText);
					break;
				case WARN:
					Log.w(mTag, logText);
					break;
				case INFO:
					Log.i(mTag, logText);
					break;
			}
		}
	}

	/**
	 * Top level method to log debug-level message with the 
	 * default WDTLog tag
	 * 
	 * @param inString
	 */
	public static void log(String inString) {
		printLog(LogLevel.DEBUG, null, inString);
	}

	/**
	 * Top level method to log debug-level message with the
	 * specified tag appended to "WDTLog"
	 * 
	 * @param inTag
	 * @param inString
	 */
	public static void log(String inTag, String inString) {
		printLog(LogLevel.DEBUG, inTag, inString);
	}

	/**
	 * Top level method to log the stack trace from an exception
	 * 
	 * @param inExcept
	 */
	public static void log(Exception inExcept) {
		// Goes to standard error through printStackTrace, not through the WDTLog tags.
		if (WDTBuildInfo.DEVELOP_MODE) {
            inExcept.printStackTrace();
		}
	}
		
	/**
	 * Top level method to log error-level message wih the
	 * default WDTLog tag
	 * 
	 * @param inString
	 */
	public static void logError(String inString) {
		printLog(LogLevel.ERROR, null, inString);
	}

	/**
	 * Top level method to log error-level message with the
	 * specified tag appended to "WDTLog"
	 * 
	 * @param inId
	 * @param inString
	 */
	public static void logError(String inId, String inString) {
		printLog(LogLevel.ERROR, inId, inString);
	}

	/**
	 * Top level method to log warn-level message wih the
	 * default WDTLog tag
	 * 
	 * @param inString
	 */
	public static void logWarn(String inString) {
		printLog(LogLevel.WARN, null, inString);
	}

	/**
	 * Top level method to log warn-level message with the
	 * specified tag appended to "WDTLog"
	 * 
	 * @param inId
	 * @param inString
	 */
	public static void logWarn(String inId, String inString) {
		printLog(LogLevel.WARN, inId, inString);
	}

	/**
	 * Top level method to log verbose-level message wih the
	 * default WDTLog tag
	 * 
	 * @param inString
	 */
	public static void logVerbose(String inString) {
		printLog(LogLevel.VERBOSE, null, inString);
	}

	/**
	 * Top level method to log verbose-level message with the
	 * specified tag appended to "WDTLog"
	 * 
	 * @param inId
	 * @param inString
	 */
	public static void logVerbose(String inId, String inString) {
		printLog(LogLevel.VERBOSE, inId, inString);
	}

	/**
	 * Top level method to log info-level message wih the
	 * default WDTLog tag
	 * 
	 * @param inString
	 */
	public static void logInfo(String inString) {
		printLog(LogLevel.INFO, null, inString);
	}

	/**
	 * Top level method to log info-level message with the
	 * specified tag appended to "WDTLog"
	 * 
	 * @param inId
	 * @param inString
	 */
	public static void logInfo(String inId, String inString) {
		printLog(LogLevel.INFO, inId, inString);
	}
	
	/**
	 * Log the string to a file on the storage device (if available)
	 * 
	 * @param inVal
	 */
	public static void logToFile(String inVal) {
		// Not gated by DEVELOP_MODE. The third file entry for "x" is "3.) x" plus a line
		// separator. The counter advances even when no file is available.
		String totalFileLog = String.format(Locale.US, "%d%s%s%s", 
										++fileLogCount, 
										".) ", inVal, WDTStringUtils.LINE_SEPARATOR);
		
		writeLogFile(totalFileLog);
	}
	
	/**
	 * Log the string to a file on the storage device (if available),
	 * using headerVal as a header
	 * 
	 * @param inHeaderVal
	 * @param inVal
	 */
	public static void logToFile(String inHeaderVal, String inVal) {
		// With header "Net" and value "ok" this gives, for example, "4.) Net: ok".
		String totalFileLog = String.format(Locale.US, "%d%s%s%s%s%s", 
										++fileLogCount, 
										".) ", inHeaderVal, ": ", inVal, WDTStringUtils.LINE_SEPARATOR);	
		
		writeLogFile(totalFileLog);
	}

	/**
	 * Log text to the standard Android log device (Logcat)
	 * 
	 * @param inFormatString
	 * @param inArgs
	 */
	public static void logFormat(String inFormatString, Object... inArgs) {
		// Formats with the default locale, unlike logToFile's Locale.US. The format runs even when
		// printLog then drops the text.
		log(String.format(inFormatString, inArgs));
	}
	
	
	/**
	 * Write the string to the file
	 * 
	 * @param inLogString
	 */
	private static void writeLogFile(String inLogString) {
		// if the log file can be found, try to write to it
		File logFile = getLogFile();
		
		if (logFile != null) {
			WDTFileUtils.writeToFile(logFile, inLogString);
		}
	}
	
	/** Private file handle used in the reading and writing of the log file */
	private static File logFile = null;
	
	/** Get a handle to the log file if possible */
	private static File getLogFile() {
		// Both flags come from WDTDeviceUtils.initialize and are false before it runs, so no file
		// is used until then.
		boolean canUseSdcard = WDTDeviceUtils.isExternalStorageAvailable() && WDTDeviceUtils.isExternalStorageWritable();
		
		// The handle is cached after first success and then returned even if storage later reports
		// unavailable.
		if (logFile == null && canUseSdcard) {
			File baseDir = Environment.getExternalStorageDirectory();
			// The file sits in the external storage root and is named after the package, e.g.
			// "com.example.app.log".
			String fileName = WDTPlatformUtils.getPackageName().concat(".log");
			
			logFile = new File(baseDir, fileName);
		}

		return logFile;
	}
	
	/**
	 * Delete the Android log file (if it exists)
	 */
	public static void deleteLogFile() {
		// The cached handle is kept after deletion, so later writes reuse the same path.
		File logFile = getLogFile();

		if (logFile != null) {
			logFile.delete();
		}
	}
	
	/* Debugging utilities */
	
	/**
	 * Set the StrictMode for the application.
	 * NOTE: Only affects debug builds (WDTBuildInfo.DEVELOP_MODE)
	 */
	public static void setStrictMode() {
		if (WDTBuildInfo.DEVELOP_MODE) {
			// Thread violations are only logged.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build());
			
			// penaltyDeath makes a leaked SQLite object end the process in develop mode.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
		}
	}
	
	/**
	 * Start Android method tracing utilities
	 * @see Debug#startMethodTracing()
	 */
	public static void startMethodTracing() {
		// Not gated by DEVELOP_MODE, unlike the logging calls.
		Debug.startMethodTracing();
	}
	
	/**
	 * End Android method tracing utilities
	 * @see Debug#stopMethodTracing()
	 */
	public static void stopMethodTracing() {
		Debug.stopMethodTracing();
	}
	
	/** 
	 * Start the profiling metric clock
	 * 
	 */
	public static void startProfiling() {
		// Wall-clock time, so a clock change between start and log skews the interval.
		profileStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Update the profiling clock to the current system time
	 * NOTE: does not output a log, set the start time to the current system time
	 * only
	 */	
	public static void updateProfileClock() {
		startProfiling();
	}

	/**
	 * Log the elapsed time with a development message
	 * Default tag is WDTLog
	 * 
	 * @param inMetric
	 */
	public static void logProfileInterval(String inMetric) {
		// The elapsed time is in milliseconds since the last startProfiling or updateProfileClock,
		// e.g. "load: 42ms".
		long currentTime = System.currentTimeMillis();
		log(String.format("%s: %dms",  inMetric, currentTime - profileStartTime));
	}

	/**
	 * Log the elapsed time with a development message and supplied tag
	 * 
	 * @param inLogTag
	 * @param inMetric
	 */
	public static void logProfileInterval(String inLogTag, String inMetric) {
		long currentTime = System.currentTimeMillis();
		log(inLogTag, String.format("%s: %dms",  inMetric, currentTime - profileStartTime));
	} 
	
	/* Utilities */
	
	/**
	 * Execute a background thread to collect the device log.
	 * 
	 * @param inBaseActivity
	 * @param inLoggingTag
	 * @param inCallback
	 */
	public static void collectLog(Activity inBaseActivity, String inLoggingTag,
								  WDTLogCallback inCallback) {
		
		LogCollectorTask logCollectorTask = new LogCollectorTask(inBaseActivity,
																 inLoggingTag,
																 inCallback);
		WDTDispatchUtils.executeTask(logCollectorTask);
	}
	
	/**
	 * Callback for when the background task for 
	 * collecting the device log is complete
	 */
	public interface WDTLogCallback {
		/**
		 * callback method after the device log collector background task 
		 * completes
		 * @param inLogOutput collected device log lines
		 */
		public void onLogCollected(StringBuilder inLogOutput);
	}
	
	/**
	 * Background task to read the device log programmatically and
	 * callback with the resulting data once the task is complete.
	 */
	private static class LogCollectorTask extends AsyncTask<Void, Void, StringBuilder> 
	{
		/** the parent activity for the progress dialog */
		private WeakReference<Activity> activityRef;
		
		/** progress dialog to display while device log collector task is running */
		private ProgressDialog progressDialog;

		/** callback to return the resulting device log to */
		private WDTLogCallback callback;

		/** tag to filter out of the log data */
		private String logTag;
		
		/**
		 * LogCollectorTask constructor 
		 * 
		 * @param inParent parent activity to display the progress dialog
		 * @param inTag log tag to filter out only certain lines of the log data
		 * @param inCallback callback to be notified of the resulting device log
		 */
		public LogCollectorTask(Activity inParent, String inTag, WDTLogCallback inCallback) {
			activityRef = new WeakReference<Activity>(inParent);
			// A null tag falls back to "AndroidRuntime".
			logTag = (inTag == null) ? "AndroidRuntime" : inTag; 
			callback = inCallback;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress("Reading device log...");
		}
		
		@Override
		protected StringBuilder doInBackground(Void... inProgress) {
			StringBuilder outputBuilder = new StringBuilder();
			Process process = null;
			BufferedReader bufferedReader = null;
			
			try {
			    // "-d" dumps the current buffer and exits, so readLine reaches end of stream and
			    // the loop ends.
			    process = Runtime.getRuntime().exec("logcat -d");
			    bufferedReader = new BufferedReader(
			    new InputStreamReader(process.getInputStream()));

			    String line = "";
			    
			    while ((line = bufferedReader.readLine()) != null) {
			    	// Substring match on the whole line, so a message that merely contains the tag
			    	// text is kept too.
			    	if (line.contains(logTag)) {
			    		outputBuilder.append(line);
					    outputBuilder.append(WDTStringUtils.LINE_SEPARATOR);
					}
			    }
			} catch (IOException e) {
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {}
				}
				if (process != null) {
					process.destroy();
				}
			}
			
			// On an IOException, whatever was read so far is returned, possibly empty, and the
			// callback still fires.
			return outputBuilder;
		}
		
		@Override
		protected void onPostExecute(StringBuilder inLogOutput) {
	    	// Runs on the main thread, so the dialog and callback are touched there.
	    	deliverResult(inLogOutput);
		}
		
	    /**
	     * callback the listener method when the result is ready to be delivered
	     * 
	     * @param inLogOutput
	     */
	    protected void deliverResult(StringBuilder inLogOutput) {
	    	// The dialog is dismissed before the callback, so the callback may show its own UI.
	    	dismissProgress();
	       
	    	// notify that the output is collected
	        if (callback != null) {
	            callback.onLogCollected(inLogOutput);
	        }
	    }
		
	    /**
	     * Display a loading progress dialog in the parent activity
	     * 
	     * @param inMessage message to show while loading device log data
	     */
	    private void showProgress(String inMessage) {
	        // reset progress display
	    	dismissProgress();
	    	// Weak reference so the running task does not keep the activity alive; if the activity
	    	// is gone, no dialog is shown.
	    	Activity activity = activityRef.get();
	    	
	    	if (activity != null) {
                // Indeterminate spinner with an empty title.
                progressDialog = ProgressDialog.show(activity, "", inMessage, true);
		    }
	    }
	    
	    /**
	     * Dismiss the progress dialog
	     */
	    private void dismissProgress() {
	        if (progressDialog != null) {
	        	progressDialog.dismiss();
	        }   	
	    }
	}
}
