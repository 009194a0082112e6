/*
 * Saves and loads single objects with Java object serialization, using files in the lorbetro/gen
 * folder under the app data directory. save creates the folder and writes one object per file,
 * load reads one back or returns null, and deleteFile removes a named file. Errors are logged and
 * swallowed, so save gives no signal of failure. load returns null for a missing file, unreadable
 * data or an unknown class.
 */
package belmeria.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import lorbetro.utils.AppPaths;

public class Serializer {
	
	private static final String TAG = "SER";
	
	public static void save(Object obj, String filename){
		Log.d(TAG, "Saving to file...");
		try {
            String externalDir = AppPaths.getAppDataDir() + "/lorbetro/gen/";
            // mkdirs is needed because FileOutputStream does not create missing folders.
            new File(externalDir).mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(externalDir+filename);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			// The object and everything it references must be Serializable; otherwise writeObject
			// throws NotSerializableException, an IOException that is caught below.
			objectOutputStream.writeObject(obj);
			objectOutputStream.close();
			fileOutputStream.close();		
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error saving object!", e);
			return;
		} catch (IOException e) {
			Log.e(TAG, "Error saving object!", e);
			return;
		}
		
		Log.d(TAG, "Saved!");
	} 
	
	public static Object load(String filename){
		Log.d(TAG, "Loading object from file...");
		try{
			Object obj;
            File f = new File(AppPaths.getAppDataDir() + "/lorbetro/gen/"+filename);
            // A missing file returns null with a warning, without going through the error
            // handlers.
            if(!f.exists()){
                Log.w(TAG, "File does not exist!");
                return null;
            }
            FileInputStream streamIn = new FileInputStream(AppPaths.getAppDataDir() + "/lorbetro/gen/"+filename);
			ObjectInputStream objectInputStream = new ObjectInputStream(streamIn);
			// The caller must cast the result. A class whose serialVersionUID differs from the
			// saved one fails with InvalidClassException and ends as null.
			obj = objectInputStream.readObject();
			objectInputStream.close();
			streamIn.close();
			Log.d(TAG, "Object loaded!");
			return obj;
		} catch(FileNotFoundException e){
			Log.e(TAG, "Error loading object!", e);
		} catch (StreamCorruptedException e) {
			Log.e(TAG, "Error loading object!", e);
		} catch (IOException e) {
			Log.e(TAG, "Error loading object!", e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Error loading object!", e);
		}
		return null;
	}
	
	public static void deleteFile(String filename){
		Log.w(TAG, "delete file "+filename);
        String externalDir = AppPaths.getAppDataDir() + "/lorbetro/gen/";
        File tmp = new File(externalDir + filename);
		// Problems are only logged when the file is absent or cannot be deleted; nothing is
		// reported to the caller.
		if(tmp.exists()){
			if (tmp.delete()) {
				Log.w(TAG, "file deleted :"+tmp.getPath());
			} else {
				Log.e(TAG, "file not deleted :"+tmp.getPath());
			}
		} else {
			Log.w(TAG, "file does not exist:"+tmp.getPath());			
		}		
	}

}
