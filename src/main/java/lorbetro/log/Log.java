/*
 * Filters app log calls by one numeric level: each method writes only when logLevel is at least
 * its threshold, which is 1 for error, 2 for warn, 3 for info, 4 for debug and 5 for verbose.
 */
package lorbetro.log;

/*
 * интерфейс для логгирования событий приложения
 */

public class Log {
    
    /**
     * The default of 6 passes every threshold, while 0 silences all output.
     */
    private static int logLevel = 6;
    /**
     * There is no range check: any value above 5 behaves like 6, and any value below 1 behaves
     * like 0.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }
    public static int getLogLevel() {
        return logLevel;
    }
    
    
    /**
     * Verbose output goes to android.util.Log, not to the JLogger file, unlike every other level
     * here.
     */
    public static void v(String tag, String msg) {
        if (logLevel >= 5)
            android.util.Log.v(tag, msg);
    }
    
    public static void v(String tag, String msg, Throwable tr) {
        if (logLevel >= 5)
            android.util.Log.v(tag, msg, tr);
    }
    
    /**
     * The tag is repeated in the message text, so file lines read like "TAG : message".
     */
    public static void d(String tag, String msg) {
        if (logLevel >= 4)
            JLogger.getLogger(tag).debug(tag + " : " + msg);
    }
    
    public static void d(String tag, String msg, Throwable tr) {
        if (logLevel >= 4)
            JLogger.getLogger(tag).debug(tag + " : " + msg, tr);
    }
    
    public static void i(String tag, String msg) {
        if (logLevel >= 3)
            JLogger.getLogger(tag).info(tag + " : " + msg);
    }
    
    static void i(String tag, String msg, Throwable tr) {
        if (logLevel >= 3)
            JLogger.getLogger(tag).info(tag + " : " + msg, tr);
    }
    
    public static void w(String tag, String msg) {
        if (logLevel >= 2)
            JLogger.getLogger(tag).warn(tag + " : " + msg);
    }
    
    public static void w(String tag, String msg, Throwable tr) {
        if (logLevel >= 2)
            JLogger.getLogger(tag).warn(tag + " : " + msg, tr);
    }
    
    public static void e(String tag, String msg) {
        if (logLevel >= 1)
            JLogger.getLogger(tag).error(tag + " : " + msg);
    }
    
    public static void e(String tag, String msg, Throwable tr) {
        if (logLevel >= 1)
            JLogger.getLogger(tag).error(tag + " : " + msg, tr);
    }
    
}
