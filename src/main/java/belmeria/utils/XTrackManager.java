/*
 * Keeps a journal of "sequence #=# command" lines in a track file, and an in-memory index from
 * each sequence to the byte offset where its line starts, so a command is read back with one seek.
 * The order is getInstance, setRootPath (which builds the path and loads the index), saveCommand
 * and getRecordForSequence, then destroy. All state is static. When loading finds more than 1000
 * lines, the last 1000 go to a temp file that serves the rest of the session, and destroy puts it
 * in place of the track file.
 */
package belmeria.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class XTrackManager {

    private static final int CACHE_SIZE = 1000;
    private static final String TAG = "XTrack";
    private static final String SEPARATOR = " #=# ";
    // seq #=# cmd


    private static XTrackManager thisPointer;
    private static String rootPath = "";
    /**
     * Offsets are valid only for the file trackFile pointed to when they were stored; after
     * chopping that is the temp file.
     */
    private static Hashtable<String, Long> cache;
    private static RandomAccessFile raf;
    private static File trackFile;
    private static File tempFile;


    public static XTrackManager getInstance() {
        if (thisPointer == null) {
            thisPointer = new XTrackManager();
        }
        return thisPointer;
    }


    /**
     * The cache is loaded only while it is null, so later calls reuse the index; after destroy the
     * next call reloads it. tempFile is reset because loadCache takes a non-null tempFile as proof
     * that it has just chopped.
     */
    public void setRootPath(String _path) {
        rootPath = _path;
        String dirName = "/lorbetro/track/";
        rootPath += dirName;

        File xmainTrack = new File(rootPath);
        xmainTrack.mkdirs();

        trackFile = new File(rootPath + Utils.TRACK_FILE_NAME);
        tempFile = null;

        if (cache == null) {
            cache = new Hashtable<>();
            loadCache();
        }
    }


    private XTrackManager() {
        Log.d(TAG, "Creating XFileManager");
    }


    /**
     * When the temp file exists, the old track file is deleted and the temp file is renamed to its
     * name, so the next load reads the chopped journal. After that branch trackFile is null, and
     * saveCommand writes nothing until setRootPath runs again.
     */
    public void destroy() {
        Log.d(TAG, "Destroying XFileManager");

        // checking whether chopping has been previously done or not
        trackFile = new File(rootPath + Utils.TRACK_FILE_NAME);
        tempFile = new File(rootPath + Utils.TEMP_TRACK_FILE_NAME);
        if (tempFile.exists()) { // chopping was done
            Log.d(TAG, "Deleting old track file");

            boolean deleted = trackFile.delete();
            if (!deleted)
                Log.e(TAG, "Oh Shit! The old track file could not be deleted!");

            trackFile = null;

            Log.d(TAG, "Renaming temp track file");
            boolean renamed = tempFile.renameTo(new File(rootPath + Utils.TRACK_FILE_NAME));
            if (!renamed) Log.e(TAG, "Oh Shit! Temp track file could not be renamed!");
        }

        if (cache != null) {
            cache.clear();
            cache = null;
        }

        thisPointer = null;
    }


    /**
     * Returns the live table, so the caller's changes alter this class's index.
     */
    public Hashtable<String, Long> getCache() {
        return cache;
    }


    public String getRecordForSequence(String sequence) {
        // Unboxing throws NullPointerException for a sequence that is not indexed, so callers must
        // pass a known one. Open or read failures are logged and yield "".
        long ref = cache.get(sequence);
        try {
            raf = new RandomAccessFile(trackFile, "rw");
            raf.seek(ref);
            String line = raf.readLine();
            raf.close();

            return extractCommandFromString(line);

        } catch (FileNotFoundException e) {
            XLogger.getInstance().e(TAG, "GetRecord: FileNotFound Exception: " + e.getMessage(), true);
        } catch (IOException e) {
            XLogger.getInstance().e(TAG, "GetRecord: IO Exception: " + e.getMessage(), true);
        }

        return "";
    }


    /**
     * A line without the separator makes substring(0, -1) throw; it is caught and the line is
     * indexed under "", so all such lines share one key.
     */
    private String extractSequenceFromString(String line) {
        String result;
        try {
            result = line.substring(0, line.indexOf(SEPARATOR));
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, line);
            Log.e(TAG, "TRACK-FUCK", e);
            result = "";
        }
        return result;
    }


    private String extractCommandFromString(String line) {
        // Without the separator, indexOf gives -1 and the result starts at index 4 of the line.
        return line.substring(line.indexOf(SEPARATOR) + SEPARATOR.length());
    }



    private void loadCache() {
        XLogger.getInstance().d(TAG, "Loading cache...", true);
        try {
            // making sure we have cache file
            if (!trackFile.exists()) {
                XLogger.getInstance()
                        .w(TAG, "Cache file does not exist. Creating new cache file.", true);
                trackFile.createNewFile();
            }

            // reading list of all seq #=# cmd
            raf = new RandomAccessFile(trackFile, "rw");
            Log.i(TAG, "Start Reading TRAC-file");
            List<String> list = new ArrayList<>();
            while (raf.getFilePointer() != raf.length()) {
                list.add(raf.readLine());
            }
            raf.close();
            Log.i(TAG, "Finished Reading TRAC-file");
            Log.i(TAG, "File contains "+list.size()+" lines.");

            // going to chop file
            if (list.size() > 1000){
                Log.i(TAG, "Chopping to 1000");
                Log.i(TAG, "Creating new file");
                tempFile = new File(rootPath + Utils.TEMP_TRACK_FILE_NAME);
                RandomAccessFile tempRaf = new RandomAccessFile(tempFile, "rw");
                Log.i(TAG, "Start writing new file");
                // With 1500 lines, i runs from 500 to 1499, which keeps the newest 1000 in their
                // original order.
                for (int i=list.size()-1000;i<list.size();i++) {
                    tempRaf.writeBytes(list.get(i));
                    tempRaf.writeBytes("\n");
                }
                Log.i(TAG, "Finish writing new file");
                tempRaf.close();
            }



            // switching to the chopped file, if one was written
            if (tempFile != null) {
                trackFile = tempFile;
                tempFile = null;
            }

            // reading file
            raf = new RandomAccessFile(trackFile, "rw");
            int i = 0;
            while (raf.getFilePointer() != raf.length()) {
                long fp = raf.getFilePointer();
                // fp is read before readLine so it marks the start of this line; a repeated
                // sequence keeps the offset of its last line.
                String seq = extractSequenceFromString(raf.readLine());
                cache.put(seq, fp);
                i++;
            }
            XLogger.getInstance().d(TAG, "Processed " + i + " lines!", true);
            XLogger.getInstance().d(TAG, "Loaded " + cache.size() + " records!", true);
            raf.close();


        } catch (FileNotFoundException e) {
            XLogger.getInstance().e(TAG, "LoadCache: FileNotFound Exception: " + e.getMessage(), true);
        } catch (IOException e) {
            XLogger.getInstance().e(TAG, "LoadCache: IO Exception: " + e.getMessage(), true);
        }
    }


    public void saveCommand(String sequence, String command) {
        // Before setRootPath, trackFile is null and the command is dropped without notice.
        if (trackFile == null) return;

        Log.d(TAG, "Saving cmd: " + command);
        try {
            raf = new RandomAccessFile(trackFile, "rw");
            // The length before the write is exactly where the new line begins; after destroy the
            // cache is null, so the line is written but not indexed.
            long ref = trackFile.length();
            if (cache != null) {
                cache.put(sequence, ref);
            }
            raf.seek(ref);
            raf.write(sequence.getBytes());
            raf.write(SEPARATOR.getBytes());
            raf.write(command.getBytes());
            raf.writeBytes("\n");
            raf.close();
        } catch (FileNotFoundException e) {
            XLogger.getInstance().e(TAG, "Save cmd: FileNotFound Exception: " + e.getMessage(), true);
        } catch (IOException e) {
            XLogger.getInstance().e(TAG, "Save cmd: IO Exception: " + e.getMessage(), true);
        }

    }


}
