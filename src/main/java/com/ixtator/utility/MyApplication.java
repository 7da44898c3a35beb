/*
 * Application subclass that runs once per process. onCreate installs the uncaught-exception
 * handler, prepares the log file, copies and opens the bundled database through DbHelper, records
 * the screen size and sets XMLParser's default ordering. checkAndCreateLogFileFolder sets the
 * static logFilePath that callers such as DbHelper pass to writeToFile. writeToFile returns early
 * on an empty path, so nothing is logged until that method has run. The remaining helpers check
 * for running services and create, locate or remove folders.
 */
package com.ixtator.utility;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ixtator.ExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyApplication extends Application {

	/**
	 * Set in onCreate; while it is null, isServiceRunning skips its search and returns false.
	 */
	private ActivityManager activityManager;
	DbHelper dbhelper;

	/* For Getting Device Resolution */
	int deviceHight, deviceWidth;
	/**
	 * Both album sizes start at zero, and only their setters change them.
	 */
	int albumHight = 0;
	int albumwidth = 0;
	Display display;
	/**
	 * 1048576 is 1024 × 1024 bytes.
	 */
	private static long MB_ = 1048576;

	/**
	 * @return the dbhelper
	 */
	public DbHelper getDbhelper() {
		return dbhelper;
	}

	/**
	 * @param dbhelper
	 *            the dbhelper to set
	 */
	public void setDbhelper(DbHelper dbhelper) {
		this.dbhelper = dbhelper;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (dbhelper != null) {
			dbhelper.close();
		}
	}

	public int getDeviceHight() {
		return deviceHight;
	}

	public void setDeviceHight(int deviceHight) {
		this.deviceHight = deviceHight;
	}

	public int getDeviceWidth() {
		return deviceWidth;
	}

	public void setDeviceWidth(int deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public int getAlbumHight() {
		return albumHight;
	}

	public void setAlbumHight(int albumHight) {
		this.albumHight = albumHight;
	}

	public int getAlbumwidth() {
		return albumwidth;
	}

	public void setAlbumwidth(int albumwidth) {
		this.albumwidth = albumwidth;
	}

	/**
	 * @return the activityManager
	 */
	public ActivityManager getActivityManager() {
		return activityManager;
	}

	/**
	 * @param activityManager
	 *            the activityManager to set
	 */
	public void setActivityManager(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Runs before the database set-up, so logFilePath is already set for any later writeToFile
		// call.
		checkAndCreateLogFileFolder();
		// From here on, uncaught exceptions on threads without their own handler go to
		// ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		// create database
		dbhelper = new DbHelper(this);
		// Any Exception from creating or opening the database is printed and swallowed, so startup
		// continues with dbhelper set even if the db field was never opened.
		try {
			dbhelper.createDataBase();
			dbhelper.openDataBase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int hight, width;

		// For Getting Device Resolution //
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// The default display's pixel metrics supply the height and width stored below.
		display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		hight = metrics.heightPixels;
		width = metrics.widthPixels;

		setDeviceHight(hight);
		setDeviceWidth(width);
		
		// These are reset to descending by sent each time the process starts.
		XMLParser.orderis = "desc";
		XMLParser.sortby = "sent";

		Log.e("app oncreate", "app oncreate");

	}

	/**
	 * Walks every running service, since Integer.MAX_VALUE asks for all of them, and compares each
	 * one's class name with the given class's fully qualified name; it stops at the first match.
	 */
	public boolean isServiceRunning(Class<?> serviceClass) {
		boolean flag = false;
		if (activityManager != null) {
			for (ActivityManager.RunningServiceInfo service : activityManager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	private static String logFilePath = "";

	/**
	 * @return the logFilePath
	 */
	public static String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * this method is used for log file creates if file not exit which path is
	 * specify in it. If Log file is created,the path is save on logFilePath
	 * global variable
	 */
	public void checkAndCreateLogFileFolder() {
		File logDir = null;
		String filePath = "";
		String state = Environment.getExternalStorageState();
		// With mounted external storage, logs go to XMLStaff at its root; otherwise they go to
		// XMLStaff inside the app's private files folder.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			logDir = new File(Environment.getExternalStorageDirectory(),
					"XMLStaff");
		} else {
			filePath = getApplicationContext().getFilesDir().getAbsolutePath()
					+ File.separator + "XMLStaff";
			logDir = new File(filePath);
		}
		if (!logDir.exists()) {
			// mkdirs also creates any missing parent folders.
			logDir.mkdirs();
		}
		
		filePath = logDir.getAbsolutePath() + File.separator
				+ "XMLStaff.txt";
		// Assigned before the file is created, so it is set even if creation fails; writeToFile
		// then swallows each resulting error.
		logFilePath = filePath;
		File logFile = new File(filePath);
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
				// The first line records the model with spaces removed, then the manufacturer and
				// the SDK level, joined by underscores; a model named "Pixel 5" becomes "Pixel5".
				writeToFile(
						logFilePath,
						"Log Created:",
						Build.MODEL.replace(" ", "") + "_"
								+ Build.MANUFACTURER + "_"
								+ Build.VERSION.SDK_INT);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * write content to mentioned file
	 * 
	 * @param filePath
	 * @param prifix
	 *            like print before the content
	 * @param whatToWrite
	 */
	public static void writeToFile(String filePath, String prifix,
			String whatToWrite) {
		try {
			if (filePath == null || filePath.trim().length() <= 0) {
				return;
			}
			
			// Each line is the prefix, then the day name, dd/MM/yyyy and HH:mm:ss in the US
			// locale, a space, the text and a newline. The prefix gets no trailing space, so
			// callers add their own, as DbHelper's "DBHelper " does.
			SimpleDateFormat mdformat = new SimpleDateFormat(
					"EEE dd/MM/yyyy HH:mm:ss", Locale.US);
			String formateddate = mdformat.format(new Date());

			String passing = prifix + formateddate + " " + whatToWrite + "\n";

			// The true flag appends instead of truncating; every IOException is swallowed, so
			// logging never throws to the caller.
			FileWriter writer = new FileWriter(filePath, true);
			writer.append(passing);
			writer.flush();
			writer.close();

		} catch (FileNotFoundException e1) {
			
		} catch (IOException e) {
		}

	}

	/**
	 * to write new line to file
	 * 
	 * @param filePath
	 */
	public static void writeNewLineToFile(String filePath) {
		try {
			if (filePath == null || filePath.trim().length() <= 0) {
				return;
			}
			FileWriter writer = new FileWriter(filePath, true);
			writer.append("\n");
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e1) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * delete files from backup and log folder
	 * @param isDeleteBackup
	 */
	public void clearLogs(Context context,boolean isDeleteBackup){
		// Both folders sit under the app's private files folder, not under the XMLStaff log
		// folder.
		String path;
		if(isDeleteBackup){
			path = context.getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"BackUp";
			deleteAllFromFolder(path);
		}
		path = context.getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"Logs";
		deleteAllFromFolder(path);
		
	}

	/**
	 * @param path
	 */
	public void deleteAllFromFolder(String path) {
		// Removes the folder and everything in it by running rm -r in a separate process. exec
		// returns without waiting, and the exit status is never read. exec splits the command on
		// whitespace, so the path must contain no spaces.
		File file = new File(path);
		if (file.exists()) {
			String deleteCmd = "rm -r " + path;
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(deleteCmd);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * create asked folder inside the XMLStaff folder on external storage
	 */
	public void createAskedFolder(String path) {
		// A null or blank path falls back to "XMLStaff", which gives XMLStaff/XMLStaff on external
		// storage.
		if (path == null || path.trim().length() == 0) {
			path = "XMLStaff";
		}
		String askedDirPath = Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ "XMLStaff"
				+ File.separator + path;
		
		File dir = new File(askedDirPath);

		if (!dir.exists()) {
			dir.mkdirs();
		}

	}

	/**
	 * get path of asked folder inside the XMLStaff folder on external storage
	 */
	public String getAskedFolderPath(String path) {
		// Uses the same path rule as createAskedFolder but only builds the string; the folder may
		// not exist yet.
		if (path == null || path.trim().length() == 0) {
			path = "XMLStaff";
		}
		return Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ "XMLStaff"
				+ File.separator + path;
	}

}
