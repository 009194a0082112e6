/*
 * Writes objects to files under the gen directory of the base data path using Java object
 * serialization, reads them back, and deletes them. Failures are logged instead of thrown: save
 * returns quietly and load returns null. Callers pass only a file name and must cast load's result
 * to the type they saved.
 */
package lorbetro.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class Serializer
{
	private static final String TAG = "XBTSER";
    
    /**
     * This value is captured once, when the class initializes. A data directory set later through
     * AppPaths.setAppDataDir is not seen here, so it must be set before Serializer is first used.
     */
    private static final String ROOT_PATH = AppPaths.getAppDataDir();

    public static void save(Object obj, String fileName)
    {
        Log.d(TAG, "Saving to file...");
        try
        {
            String path = ROOT_PATH + AppPaths.APP_GEN_DIR;
            // If creating the directories fails, the FileOutputStream below throws
            // FileNotFoundException, which is caught and logged.
            new File(path).mkdirs();

            FileOutputStream fos = new FileOutputStream(path + fileName);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            // obj and everything it references must be Serializable. Otherwise writeObject throws
            // NotSerializableException, which is an IOException and so only gets logged.
            out.writeObject(obj);
            out.close();
            fos.close();
        }
        catch (FileNotFoundException ex)
        {
            Log.e(TAG, "Error saving object!", ex);
            return;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error saving object!", e);
            return;
        }
        Log.d(TAG, "Saved!");
    }

    public static Object load(String fileName)
    {
        Log.d(TAG, "Loading object from file...");

        try
        {
            String path = ROOT_PATH + AppPaths.APP_GEN_DIR;
            File file = new File(path + fileName);

            // A missing file is treated as an expected case: it returns null with a warning
            // instead of an error log.
            if (!file.exists())
            {
                Log.w(TAG, "File does not exist!");
                return null;
            }

            FileInputStream fileIn = new FileInputStream(path + fileName);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            // A stored class that has changed incompatibly raises InvalidClassException, which is
            // an IOException, so load returns null.
            Object obj = in.readObject();
            in.close();
            fileIn.close();

            Log.d(TAG, "Object loaded!");
            return obj;
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "Error loading object!", e);
            return null;
        }
        catch (StreamCorruptedException e)
        {
            Log.e(TAG, "Error loading object!", e);
            return null;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error loading object!", e);
            return null;
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, "Error loading object!", e);
            return null;
        }
    }

    public static void deleteFile(String fileName)
    {
        Log.w(TAG, "delete file " + fileName);
        String path = ROOT_PATH + AppPaths.APP_GEN_DIR;
        File file = new File(path + fileName);
        // A missing file is only logged, so deleting the same name twice is harmless.
        if (file.exists())
        {
            if (file.delete())
            {
                Log.w(TAG, "file deleted :" + file.getPath());
            }
            else
            {
                Log.e(TAG, "file not deleted :" + file.getPath());
            }
        }
        else
        {
            Log.w(TAG, "file does not exist:" + file.getPath());
        }
    }
}
