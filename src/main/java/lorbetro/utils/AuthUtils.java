/*
 * Stores a single identifier string in auth.xbt under the base data directory plus APP_XBT, and
 * reads it back. Both methods catch and log every exception, so a failed write is silent and a
 * failed read returns an empty string.
 */
package lorbetro.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

import lorbetro.log.Log;

public class AuthUtils
{
	private final static String TAG = "AuthUtils";
	
	private final static String AUTH_FILE = "auth.xbt";
	
	public static void saveToFile(String uuid)
	{
		try
		{
			String path = AppPaths.getAppDataDir() + AppPaths.APP_XBT;
			File dir = new File(path);
			Log.d(TAG, "write to dir = " + dir.getAbsolutePath());
			// mkdirs also creates missing parents. Its result is only logged, so a failure shows
			// up as an exception from FileWriter below.
			if (!dir.exists()) {
				boolean created = dir.mkdirs();
				Log.d(TAG, "dir created = " + created);
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(path, AUTH_FILE)));
			bw.write(String.format("%s", uuid));
			bw.flush();
			bw.close();
			
		} 
		catch (Exception e) {
			Log.e(TAG, "cannot save UUID", e);
		}
	}
	
	public static String extractUUID()
	{
		String path = AppPaths.getAppDataDir() + AppPaths.APP_XBT;
		final File file = new File(path, AUTH_FILE);
		if (!file.exists()) {
			return "";
		}
		try
		{
			FileInputStream fis = new FileInputStream(file);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
	        // Only the first line is read. For an empty file readLine returns null, so trim
	        // throws, the catch runs and an empty string is returned.
	        String uuid = reader.readLine();
	        reader.close();
	        fis.close();
	        return uuid.trim();
		} 
		catch (Exception e) {
			Log.e(TAG, "cannot read UUID", e);
		}
		return "";
	}
}
