/*
 * Acts as a thread's uncaught exception handler. It writes the crash stack trace to a file under
 * basePath/lorbetro/log/crash/ and then passes the exception to the default handler that existed
 * when it was constructed. Each file name joins the company name with spaces removed, the IMEI and
 * a millisecond timestamp. The file starts with one line of package, version, company and IMEI,
 * followed by the trace.
 */
package belmeria.utils;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorbetro.config.XBTConfig;

import belmeria.preferences.CompanyInfo;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	private String localPath;
	private String url;

	private static final String TAG = "CEH";
	private final XLogger Log = XLogger.getInstance();

	public CustomExceptionHandler(String basePath, String url) {

		Log.d(TAG, "Constructor");
		this.localPath = basePath + "/lorbetro/log/crash/";
		this.url = url;

		// Must be read before this object is installed as the default handler; otherwise
		// uncaughtException would end up calling itself.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();


		Log.d(TAG, "crash path = " + localPath);
		// Create the folder.
		boolean success = new File(localPath).mkdirs();
		Log.d(TAG, "dir to create = " + localPath);
		Log.d(TAG, "dir created = " + success);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.e(TAG, "uncaught exception", e);
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();

		Date now = new Date();
		// Includes milliseconds, so two crashes in the same second get different names; Locale.US
		// keeps the digits ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US);
        String filename = String.format("%s_%s_%s.stacktrace", CompanyInfo.getCompany().getName().replaceAll(" ", ""),
                CompanyInfo.getCompany().getIMEI(), sdf.format(now));

		if (!TextUtils.isEmpty(localPath)) {
			writeToFile(stacktrace,  filename);
		} else {
			Log.e(TAG, "crash dir local path is empty!");
		}
		// Passing the exception on after writing keeps the platform's normal crash handling.
		defaultUEH.uncaughtException(t, e);
	}

	private void writeToFile(String currentStacktrace,String filename) {
		try {
			Log.d(TAG, "write to file + " + localPath + filename);
			File file = new File(localPath);
			boolean success;
			// The folder is checked again in case it was removed after construction.
			if (!file.exists()) {
				// Create the folder.
				success = file.mkdirs();
				Log.d(TAG, "dir created = " + success);
			}
			// FileWriter without append creates the file or overwrites an existing one.
			BufferedWriter bos = new BufferedWriter(new FileWriter(localPath
					+ filename));

			bos.write(String.format("%s %s %s %s",XBTConfig.APP_PACKAGE, XBTConfig.APP_PACKAGE_VERSION, CompanyInfo.getCompany().getName().replaceAll(" ", ""), CompanyInfo.getCompany().getIMEI()));
			bos.newLine();
			bos.write(currentStacktrace);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

}
