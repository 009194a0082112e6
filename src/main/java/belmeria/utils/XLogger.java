/*
 * Sends each message to Android's logcat and appends it, with a timestamp, to one log file under a
 * root directory. getInstance lazily creates one shared instance, and setRootPath should come
 * first: it fixes the static directory, rotates an oversized log and trims old ones, while file
 * writes made before it use a path built on an empty root. Each public level method passes the
 * message to logcat and then, as XLOGGER_ON or its forced flag decides, to one of the two
 * synchronized log methods, which open the file and append to it on each call.
 */
package belmeria.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XLogger {
    /**
     * Set to true, so each two-argument method always writes both to logcat and to the file.
     */
    private static final boolean XLOGGER_ON = true;
    /**
     * Size in bytes (10,000,000) at or above which setRootPath renames the current log aside.
     */
    private static final int LOG_FILE_MAX_SIZE = 1000000*10;
    private static final int LOG_FILES_COUNT = 10;
    private static XLogger thisPointer;

    private static String rootPath = "";


    public static XLogger getInstance() {
        if (thisPointer == null) {
            thisPointer = new XLogger();
            if (XLOGGER_ON)
                Log.i("XLogger", "Creating XLogger...");
        }
        return thisPointer;
    }


    /**
     * Rotation happens only here, not while logging, so the current file can grow past the limit
     * until this runs again. Rotated names begin with a yyyyMMdd-HHmmss stamp and sort before
     * "xmain.log", so the sorted list starts with the oldest files. With 12 entries, i runs 0 and
     * 1 and the two oldest are deleted; with 10 or fewer, nothing is. mkdirs returns false when
     * the directory already exists, and that is only logged.
     */
    public void setRootPath(String _path) {
        if (XLOGGER_ON)
            Log.i("XLogger", "setting root path..." + _path);
        String dirName = "/lorbetro/log/belmeria/";
        rootPath = _path;
        rootPath += dirName;
        File xmainDir = new File(rootPath);
        boolean dirIsCreated = xmainDir.mkdirs();
        if (XLOGGER_ON)
            Log.d("XLogger", "dir created = " + dirIsCreated);
        File currentLogFile = new File(rootPath + Utils.LOG_FILE_NAME);
        if (currentLogFile.exists()
                && currentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            Log
                    .w("XLogger",
                            "Log file's size is greater than max size. Renaming file.");
            File newFileName = new File(rootPath + Utils.getCurrentDateTimeWithNoSeparators() + ".log");
            currentLogFile.renameTo(newFileName);
        }
        String[] files = xmainDir.list();
        List<String> filesArr = new ArrayList<>();
        // list() returns null when the directory is missing or unreadable; the check leaves the
        // list empty, so the trim loop does nothing.
        if (files != null) Collections.addAll(filesArr, files);
        Collections.sort(filesArr);
        int filesLen = filesArr.size();
        for (int i=0;i<filesLen-LOG_FILES_COUNT;i++) {
            File fileToBeDeleted = new File(rootPath + filesArr.get(i));
            boolean deleted = fileToBeDeleted.delete();
            if (!deleted) Log.e("XLogger", "Oh Shit! The old log file could not be deleted!");
        }
    }


    /**
     * All logging methods that have boolean value as a third parameter work
     * exactly like simple logging methods (w/o boolean value), however they
     * allow a developer to specify whether this message should be written to
     * log file or not
     */

    public void d(String tag, String msg, boolean forced) {
        // Forced variants always reach logcat whatever XLOGGER_ON holds; only the file write
        // depends on forced.
        Log.d(tag, msg);
        if (forced) log(tag, msg);
    }


    public void d(String tag, String msg) {
        if (XLOGGER_ON) {
            Log.d(tag, msg);
            log(tag, msg);
        }
    }


    public void v(String tag, String msg, boolean forced) {
        Log.v(tag, msg);
        if (forced) log(tag, msg);
    }


    public void v(String tag, String msg) {
        if (XLOGGER_ON) {
            Log.v(tag, msg);
            log(tag, msg);
        }
    }


    public void w(String tag, String msg, boolean forced) {
        Log.w(tag, msg);
        if (forced) log(tag, msg);
    }


    public void w(String tag, String msg) {
        if (XLOGGER_ON) {
            Log.w(tag, msg);
            log(tag, msg);
        }
    }


    public void i(String tag, String msg, boolean forced) {
        Log.i(tag, msg);
        if (forced) log(tag, msg);
    }


    public void i(String tag, String msg) {
        if (XLOGGER_ON) {
            Log.i(tag, msg);
            log(tag, msg);
        }
    }


    public void e(String tag, String msg, boolean forced) {
        // The substitution gives logcat and log's msg.getBytes() a string when msg is null.
        if (msg == null)
            msg = "SHIT, MESSAGE IS NULL!!! PROBABLY SD CARD PROBLEM";
        Log.e(tag, msg);
        if (forced) log(tag, msg);

    }


    public void e(String tag, String msg) {
        if (msg == null)
            msg = "SHIT, MESSAGE IS NULL!!! PROBABLY SD CARD PROBLEM";

        if (XLOGGER_ON) {
            Log.e(tag, msg);
            log(tag, msg);
        }
    }


    public void e(String tag, String msg, Throwable tr, boolean forced) {
        if (msg == null)
            msg = "SHIT, MESSAGE IS NULL!!! PROBABLY SD CARD PROBLEM";
        Log.e(tag, msg, tr);
        if (forced) log(tag, msg, tr);

    }


    public void e(String tag, String msg, Throwable tr) {
        if (msg == null)
            msg = "SHIT, MESSAGE IS NULL!!! PROBABLY SD CARD PROBLEM";

        if (XLOGGER_ON) {
            Log.e(tag, msg, tr);
            log(tag, msg, tr);
        }
    }


    /**
     * Synchronized on the instance so lines from concurrent callers don't interleave. Writes
     * "yyyy.MM.dd-HH:mm:ss tag msg" and a newline in the platform default charset. IO failures are
     * printed to standard output and swallowed, so the caller never sees them; tag must be
     * non-null.
     */
    private synchronized void log(String tag, String msg) {
        try {
            File currentLogFile = new File(rootPath + Utils.LOG_FILE_NAME);
            if (!currentLogFile.exists()) {
                Log
                        .w("XLogger",
                                "Log file does not exist. Creating new log file.");
                boolean created = currentLogFile.createNewFile();
                if (XLOGGER_ON)
                    Log.d("XLogger", "file created = " + created);
            }
            RandomAccessFile raf = new RandomAccessFile(currentLogFile,
                    "rw");
            // A RandomAccessFile opened in "rw" mode starts at offset 0 and is not truncated, so
            // without this seek new text would overwrite the start of the file.
            raf.seek(currentLogFile.length());
            raf.write(Utils.getCurrentDateTime().getBytes());
            raf.write(" ".getBytes());
            raf.write(tag.getBytes());
            raf.write(" ".getBytes());
            raf.write(msg.getBytes());
            raf.writeBytes("\n");
            raf.close();
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }


    /**
     * Writes the same line as the two-argument log, then tr's full stack trace captured through a
     * StringWriter, then a newline that ends the entry; tr must be non-null.
     */
    private synchronized void log(String tag, String msg, Throwable tr) {
        try {
            File currentLogFile = new File(rootPath + Utils.LOG_FILE_NAME);
            if (!currentLogFile.exists()) {
                Log
                        .w("XLogger",
                                "Log file does not exist. Creating new log file.");
                boolean created = currentLogFile.createNewFile();
                if (XLOGGER_ON)
                    Log.d("XLogger", "file created = " + created);
            }
            RandomAccessFile raf = new RandomAccessFile(currentLogFile,
                    "rw");
            raf.seek(currentLogFile.length());
            raf.write(Utils.getCurrentDateTime().getBytes());
            raf.write(" ".getBytes());
            raf.write(tag.getBytes());
            raf.write(" ".getBytes());
            raf.write(msg.getBytes());
            raf.writeBytes("\n");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            raf.write(sw.toString().getBytes());
            pw.close();
            raf.writeBytes("\n");
            raf.close();
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }


    /**
     * Returns only the bare file name, not its path under the root directory.
     */
    public static String getCurrentLog() {
        return Utils.LOG_FILE_NAME;
    }




}
