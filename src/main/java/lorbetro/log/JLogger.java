/*
 * Sets up log4j file logging once, on first use, and hands out named loggers for Log to write
 * through. The first getLogger call runs configure, which creates the log folder under the app
 * data dir and prunes old files there. It then points the root logger at a new timestamped .jlog
 * file and keeps that name for getCurrentLogFile.
 */
package lorbetro.log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import lorbetro.utils.AppPaths;

public class JLogger {
    
    private static String path = AppPaths.getAppDataDir();
    
    private static String currentLogFile = "";
    public static String getCurrentLogFile() {
        return currentLogFile;
    }
    
    private static boolean configured = false;
    private static Logger logger = null;
    
    
    public static Logger getLogger(String name) {
        if (!configured) {
            configure();
        }

        logger = Logger.getLogger(name);
        return logger;
    }
    
    private static void configure() {
        try {
            final LogConfigurator logConfigurator = new LogConfigurator();
            File dir = new File(path + "/lorbetro/log/lorbetro/");
            // mkdirs returns false when the folder already exists, so pruning runs only on an
            // existing folder.
            boolean mksuccess = dir.mkdirs();
            
            // чистим старые логи
            if (!mksuccess) {
                long now = new Date().getTime();
                String[] list = dir.list();
                if (list != null) {
                    for (String fname : list) {
                        File f = new File(path + "/lorbetro/log/lorbetro/" + fname);
                        long lastModified = f.lastModified();
                        // The cutoff is 30 days, or 2,592,000,000 ms; the L suffix keeps this
                        // product in long arithmetic, since it exceeds the int range.
                        if (now - lastModified > 1000L*60*60*24*30) {
                            f.delete();
                        }
                    }
                }
            }
            
            Date now = new Date();
            SimpleDateFormat stringDate = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
            currentLogFile = stringDate.format(now);
            currentLogFile += ".jlog";
            
            logConfigurator.setFileName(path + "/lorbetro/log/lorbetro/" + currentLogFile);
            // 20 * 1024 * 1024 = 20,971,520 bytes per file, with up to 20 backups.
            logConfigurator.setMaxFileSize(1024 * 1024 * 20);
            logConfigurator.setMaxBackupSize(20);
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setFilePattern("%d{dd-MM HH:mm:ss.SSS}: %p/%C{1}(666): %m%n");
            logConfigurator.configure();
            // Set only after configure succeeds, so after an exception the next getLogger call
            // tries again.
            configured = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
