/*
 * Writes the regular files found under one or two folders into a single zip archive at a target
 * path, descending into subdirectories. The public zip opens the output streams and hands off to
 * the two-folder overload, which merges both folders' listings. The array overload then copies
 * each file and recurses into directories through the one-folder overload. Any failure becomes a
 * false result and, if a listener is registered, is forwarded to its error(String). The listener
 * sits in one static field shared by all callers, so setting it replaces the previous one.
 */
package lorbetro.log.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ArrayUtils;

import lorbetro.log.Log;
import lorbetro.log.uploader.interfaces.ZipperInterface;

public class Zipper {

    /**
     * Size of the copy buffer: each read moves at most 2048 bytes from a file into its entry.
     */
    private static final int BUFFER = 2048;
    private static final String TAG = Zipper.class.getSimpleName();
    /**
     * Process-wide listener; while it is null, failures are only logged.
     */
    private static ZipperInterface receiver;

    public static void setZipperInterface(ZipperInterface r) {
        receiver = r;
    }

    public static void removeZipperInterface() {
        receiver = null;
    }

    private static void broadcastError(int err) {
        if (receiver != null) {
            receiver.error(err);
        }
    }

    private static void broadcastError(String msg) {
        if (receiver != null) {
            receiver.error(msg);
        }
    }

    /**
     * Returns true only when every file under both folders was written. An IOException while
     * opening or closing the target also gives false and is broadcast. A failure inside the copy
     * loop returns false from the inner call, but the streams are still closed here.
     */
    public static boolean zip(File sourceFolder, File resFolder, String target) {
        Log.d(TAG, "zip started");

        try {
            FileOutputStream dest = new FileOutputStream(target);
            ZipOutputStream out = new ZipOutputStream(dest);
            boolean status = zip(out, sourceFolder, resFolder);
            out.close();
            dest.close();
            Log.d(TAG, "zip finished");
            status &= true;
            return status;
        } catch (IOException e) {
            Log.e(TAG, "zipping error 1", e);
            broadcastError(e.getMessage());
            return false;
        }
    }

    /**
     * Recursion helper for subdirectories: lists one directory's children and passes them to the
     * array overload; the listing log is only diagnostic.
     */
    private static boolean zip(ZipOutputStream zipOutStream, File sourceFolder) {
        Log.v(TAG, "Adding source: " + sourceFolder.getName());
        File files[] = sourceFolder.listFiles();
        if (sourceFolder.isDirectory()) {
            Log.d(TAG, "log dir = " + Arrays.toString(sourceFolder.list()));
        }

        return zip(zipOutStream, files);
    }

    /**
     * Concatenates the first folder's children and then the second's, so both land at the same
     * level of one archive.
     */
    private static boolean zip(ZipOutputStream zipOutStream, File sourceFolder1, File sourceFolder2) {
        Log.v(TAG, "Adding source1: " + sourceFolder1.getName());
        if (sourceFolder1.isDirectory()) {
            Log.d(TAG, "log dir = " + Arrays.toString(sourceFolder1.list()));
        }
        Log.v(TAG, "Adding source2: " + sourceFolder2.getName());
        if (sourceFolder2.isDirectory()) {
            Log.d(TAG, "log dir = " + Arrays.toString(sourceFolder2.list()));
        }
        File files[] = ArrayUtils.addAll(sourceFolder1.listFiles(), sourceFolder2.listFiles());

        return zip(zipOutStream, files);
    }

    /**
     * Stops at the first failing file and returns false; entries already written stay in the
     * stream.
     */
    private static boolean zip(ZipOutputStream zipOutStream, File files[]) {
        FileInputStream in;
        int count;
        byte data[];

        for (int i = 0; i<files.length; i++) {
            if (!files[i].isDirectory()) {
                try {
                    Log.v(TAG, "Adding file: " + files[i].getName());
                    data = new byte[BUFFER];
                    in = new FileInputStream(files[i]);
                    // Entries are named by absolute path, so the archive keeps full paths rather
                    // than paths relative to the source folders.
                    ZipEntry e = new ZipEntry(files[i].getAbsolutePath());
                    zipOutStream.putNextEntry(e);
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        // The last read of a file may return fewer than BUFFER bytes, so only
                        // count bytes are written.
                        zipOutStream.write(data, 0, count);
                    }
                    zipOutStream.closeEntry();
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "zipping error 2", e);
                    broadcastError(e.getMessage());
                    return false;
                }
            }
            else {
                // subdirectory contents are added to the same archive
                if (!zip(zipOutStream, files[i])) {
                    return false;
                }
            }
        }
        return true;
    }
}
