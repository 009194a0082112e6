/*
 * Stores one batch text in a single file under the app data directory and reads it back.
 * saveToFile creates the directories, deletes any previous file and writes the whole string as one
 * modified-UTF-8 record. loadFromFile reads records up to the end of the file, puts a carriage
 * return after each one and adds five more at the end. saveToFile is synchronized on the class;
 * loadFromFile is not.
 */
package lorbetro.dev.pos.point;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import lorbetro.utils.AppPaths;

public class BatchFileManager {

	private static final String TAG = "Batch File Loader";

    /**
     * Returns null when the file is absent or reading fails. For example, a saved "ABC" loads as
     * "ABC" followed by six carriage returns.
     */
    public static String loadFromFile() {
        Log.d(TAG, "Loading from file...");
	    try {
	        String filePath = AppPaths.getAppDataDir() + "/lorbetro/gen/" + "batch" + ".xbt";
            File paycheckFile = new File(filePath);
            if (!paycheckFile.exists()) {
                return null;
            }
            RandomAccessFile raf = new RandomAccessFile(paycheckFile, "r");
            StringBuffer stringBuffer = new StringBuffer();
            while (raf.getFilePointer() != raf.length()) {
                // readUTF consumes a two-byte length and then that many bytes, matching writeUTF
                // in saveToFile.
                String line = raf.readUTF();
                stringBuffer.append(line);
                stringBuffer.append('\r');
            }
            raf.close();
            stringBuffer.append('\r');
            stringBuffer.append('\r');
            stringBuffer.append('\r');
            stringBuffer.append('\r');
            stringBuffer.append('\r');
            return stringBuffer.toString();
        } catch (FileNotFoundException e) {
	        Log.e(TAG, "Cannot load batch file", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot load batch file", e);
        }
        return null;
    }

    public static synchronized void saveToFile(String content) {
        Log.d(TAG, "Saving paycheck cache to file");

        Log.d(TAG, "Start saving to file...");

        try {
            String strPath = AppPaths.getAppDataDir() + "/lorbetro/gen/";
            File file = new File(strPath);
            file.mkdirs();
            file = new File(strPath + "batch" + ".xbt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // writeUTF stores a two-byte length, so content whose encoded form exceeds 65535 bytes
            // throws UTFDataFormatException, an IOException caught below, and the new file is left
            // empty.
            raf.writeUTF(content);
            raf.close();
        }
        catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Finish saving to file...");
    }
}
