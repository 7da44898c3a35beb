/*
 * Logs an uncaught throwable's message to logcat and to the application's log file, then passes
 * the same thread and throwable to the default handler that was installed when this object was
 * built.
 */
package com.ixtator;

import android.content.Context;
import android.util.Log;

import com.ixtator.utility.MyApplication;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context context;
	/**
	 * Captured when the object is built, so installing this object as the default afterwards still
	 * chains to the earlier handler rather than to itself.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public ExceptionHandler(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// Logging failures are swallowed so the chained handler still runs.
		try {
			Log.e("crash", "crash" + exception.getMessage());
			MyApplication.writeToFile(MyApplication.getLogFilePath(), "Crash Found ", "" + exception.getMessage());
		} catch (Exception e) {
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, exception);
		}
	}


}
