/*
 * Runs log maintenance on its own thread. First the crash files go to FTP. Then the app's lorbetro
 * and templates folders are zipped, the zip is uploaded to a folder named by the device IMEI, and
 * the temporary zip is removed. If asked, the log folder is then cleared, except for names
 * containing the current JLogger file name or the given log name. The listener is told completed
 * after both steps, whether or not they succeeded.
 */
package lorbetro.log.uploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.log.JLogger;
import lorbetro.log.Log;
import lorbetro.utils.AppPaths;

public class LogUploaderRunnable implements Runnable {
    
    public final String TAG = LogUploaderRunnable.class.getSimpleName();
    
    public interface ILogUploader {
        public void completed();
    }
    
    private ILogUploader mListener;
    
    private String mCurrentXtaxiLog = null;
    /**
     * When true, a successful upload is followed by clearing the log folder.
     */
    private boolean mShouldDeleteLogs = false;
    
    public LogUploaderRunnable(ILogUploader _listener, String _currentXtaxiLog, boolean _shouldDeleteLogs) {
        Log.i(TAG, "constructor");
        mListener = _listener;
        mCurrentXtaxiLog = _currentXtaxiLog;
        mShouldDeleteLogs = _shouldDeleteLogs;
    }
    
    /**
     * run executes on the new thread named LOGS, so the listener's completed callback also runs on
     * that thread.
     */
    public void start() {
        new Thread(this, "LOGS").start();
    }
        
    @Override
    public void run() {
        // upload crashes
        uploadCrashes();
        
        // архивация
        zipLogs();
                
        // сообщаем о завершении
        if (mListener != null)
            mListener.completed();
    }
    
    // дергается автоматически в run()
    private void uploadCrashes() {
        Log.d(TAG, "upload crashes");
        
        // The result is ignored, so a failed crash upload does not stop the zip step.
        FTPUploader.uploadCrashes(AppPaths.getAppDataDir() + "/lorbetro/log/crash/");
        
    }
    
    private void zipLogs() {
        Log.d(TAG, "zip logs");
        
        // название файла
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd.HHmmss", Locale.getDefault());
        // The name is the IMEI, a dash, a yyyy.MM.dd.HHmmss timestamp, then .zip.
        String zipName = String.format("%s-%s.zip", XBTConfig.IMEI, dateFormat.format(now));
        
        // составляем путь и название к файлу
        String workingDir = AppPaths.getAppDataDir();
        String zipFilePath = workingDir + "temp/" + zipName;
        
        // создаем папку под временные файлы (на всякий пожарный)
        File temp = new File(AppPaths.getAppDataDir() + "temp/");
        // mkdirs also returns false when the folder already exists, so the logged value alone does
        // not show an error.
        Log.d(TAG, "make dirs = " + temp.mkdirs());
        
        // запаковываем логи в архив workingDir+"temp/" + zipName
        boolean done = Zipper.zip(new File(AppPaths.getAppDataDir() + "/lorbetro/"),
                new File(AppPaths.getAppDataDir()+"templates/"),
                zipFilePath);
        // On a failed zip, and likewise on a failed upload below, the zip path is removed and the
        // method returns without clearing logs.
        if (!done) {
            Log.e(TAG, "zip shit happend, delete temp zip");
            deleteRecursive(new File(zipFilePath));
            return;
        }
        Log.d(TAG, "start upload");
        
        // заливаем файлы на ftp
        boolean uploaded = FTPUploader.uploadFile(zipFilePath, XBTConfig.IMEI);
        if (!uploaded) {
            Log.e(TAG, "shit happened, delete temp zip");
            deleteRecursive(new File(zipFilePath));
            return;
        }
        
        Log.d(TAG, "finish upload");
        
        // удаляем архив
        Log.d(TAG, "cleanup");
        File zipfile = new File(zipFilePath);
        Log.d(TAG, String.format("Deleting %s", zipfile.getName()));
        if (zipfile.delete())
            Log.d(TAG, "zip deleted");
        else
            Log.e(TAG, "zip cannot be deleted");
        
        // чистим логи, кроме текущих
        if (mShouldDeleteLogs) {
            Log.d(TAG, "deleting old logs...");
            
            // Clears the whole log folder, including crash files already uploaded, subject to the
            // name checks in deleteRecursive.
            deleteRecursive(new File(AppPaths.getAppDataDir() + "/lorbetro/log"));
        }
        
        Log.d(TAG, "completed");
    }
    
    /**
     * Deletes children before their parent, because File.delete removes only empty directories; a
     * directory that still holds a kept file stays, and its failed delete is logged as an error.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files)
                    deleteRecursive(child);
            }
        }
        
        // Any file or directory whose name contains either protected name is kept.
        if (!fileOrDirectory.getName().contains(JLogger.getCurrentLogFile()) &&
                !fileOrDirectory.getName().contains(mCurrentXtaxiLog)) {
            if (fileOrDirectory.delete()) {
                Log.d(TAG, String.format("File %s deleted successfully", fileOrDirectory.getName()));
            } else {
                Log.e(TAG, String.format("Error deleting %s, exists = %b", fileOrDirectory.getName(), fileOrDirectory.exists()));
            }
        } else {
            Log.w(TAG, "not deleting " + fileOrDirectory.getName());
        }
    }
    
}
