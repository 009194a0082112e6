/*
 * Screen that shows how much disk space the map and template directories under the app data
 * directory use, and clears either or both of them. recalculateSpace first sets AppPaths' data
 * directory from the package info. It then walks each directory recursively for its byte count,
 * shows the count as KB or MB, and enables a clear button only when its directory holds data. Each
 * clear handler deletes its directory tree and then recalculates, so the sizes and buttons match
 * the result. A fourth handler opens the log uploader with the current log.
 */
package belmeria.ui.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.utils.AppPaths;

import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

@SuppressWarnings("ConstantConditions")
public class ManageSpaceActivity extends AppCompatActivity {

    private final String TAG = ManageSpaceActivity.class.getSimpleName();
    private XLogger Log = XLogger.getInstance();
    private TextView txtMapsSpace;
    private TextView txtTemplatesSpace;

    private Button btnClearMap, btnClearTemplates, btnClearAll;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and theme are set before setContentView so that the inflated layout picks up
        // the chosen theme.
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getTheme(getApplicationContext()));
        setContentView(R.layout.activity_manage_space);
        setTitle(getString(R.string.txt_app_storage, getString(R.string.xtaxi_app_name)));

        txtMapsSpace = findViewById(R.id.txtMapSpace);
        txtTemplatesSpace = findViewById(R.id.txtTemplatesSpace);
        btnClearMap = findViewById(R.id.btn_clear_map);
        btnClearTemplates = findViewById(R.id.btn_clear_templates);
        btnClearAll = findViewById(R.id.btn_clear_all);
        recalculateSpace();
    }

    private void recalculateSpace() {
        try {
            // The data directory has to be set before the paths below are built from it. If the
            // package lookup fails, the value AppPaths already holds is used.
            AppPaths.setAppDataDir(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).applicationInfo.dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot get XTAXI version!");
        }

        String logLine;
        //Process Maps:
        long fileSize = getFileFolderSize(new File(AppPaths.getAppDataDir() + "/xmain/map/"));
        Log.d(TAG, String.format(Locale.US,"Map dir = %d", fileSize));
        logLine = String.format("Map dir = %s", sizeToString(fileSize));
        Log.d(TAG, logLine);
        txtMapsSpace.setText(sizeToString(fileSize));
        // A missing directory, or one holding no bytes, measures 0 and disables its clear button.
        btnClearMap.setEnabled(fileSize != 0);

        //Process Templates:
        fileSize = getFileFolderSize(new File(AppPaths.getAppDataDir() + "templates/"));
        Log.d(TAG, String.format(Locale.US,"Templates dir = %d", fileSize));
        logLine = String.format("Templates dir = %s", sizeToString(fileSize));
        Log.d(TAG, logLine);
        txtTemplatesSpace.setText(sizeToString(fileSize));
        btnClearTemplates.setEnabled(fileSize != 0);

        // Clear-all is read from the two buttons just set, so it is enabled when either directory
        // has data.
        btnClearAll.setEnabled((btnClearMap.isEnabled() || btnClearTemplates.isEnabled()));
    }

    /**
     * Sums file lengths depth-first. A plain file returns its own length, and a path that does not
     * exist returns 0. A directory whose listing is null also returns 0 instead of failing.
     */
    private long getFileFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile())
                        size += file.length();
                    else
                        size += getFileFolderSize(file);
                }
            }
        } else if (dir.isFile()) {
            size+=dir.length();
        }
        return size;
    }

    /**
     * Always divides by 1024 first, so small sizes still show in KB. Example: 512 bytes gives 0.50
     * KB. 1,572,864 bytes gives 1536 KB, which is at least 1024, so it becomes 1.50 MB. No larger
     * unit is used, so a gigabyte shows as 1024.00 MB.
     */
    private String sizeToString(long sizeB) {
        String result;
        String suffix;
        double size = (double) sizeB / 1024;
        suffix = "KB";
        if (size / 1024 >= 1){
            size = size / 1024;
            suffix = "MB";
        }
        // Formatted with the device locale, so the decimal separator follows the user's settings.
        // The %d log lines above use Locale.US.
        result = String.format(Locale.getDefault(),"%.2f %s", size, suffix);
        return result;

    }

    /**
     * The View argument is not used. Deleting and then recalculating makes the label and buttons
     * show what is left on disk.
     */
    public void click_clear_map(View v) {
        Log.d(TAG, "click_clear_map");
        //Delete Map directory and its contents:
        File fDeletable = new File(AppPaths.getAppDataDir() + "/xmain/map/");
        deleteRecursive(fDeletable);
        recalculateSpace();
    }

    public void click_clear_templates(View v) {
        Log.d(TAG, "click_clear_templates");
        //Delete Templates directory and its contents:
        File fDeletable = new File(AppPaths.getAppDataDir() + "templates/");
        deleteRecursive(fDeletable);
        recalculateSpace();
    }

    public void click_clear_all(View v) {
        Log.d(TAG, "click_clear_all");
        //Delete Map and Templates directories and their contents:
        File fDeletable = new File(AppPaths.getAppDataDir() + "/xmain/map/");
        deleteRecursive(fDeletable);
        fDeletable = new File(AppPaths.getAppDataDir() + "templates/");
        deleteRecursive(fDeletable);

        recalculateSpace();
    }

    /**
     * Deletes depth-first, and the given directory itself is removed as well as its contents.
     */
    private void deleteRecursive(File path) {
        Log.d(TAG, String.format("Delete recursive %s", path.getName()));
        //Go into directory. Find subdirs and files.
        if (path.isDirectory()) {
            File[] childFiles = path.listFiles();
            if (childFiles != null) {
                //Delete all subfiles and subdirs:
                for (File file : childFiles) {
                    deleteRecursive(file);
                }
            }
        }
        //Delete directory, or file:
        boolean deleted = path.delete();
        if (deleted) {
            Log.d(TAG, String.format("File %s deleted successfully", path.getName()));
        } else {
            Log.e(TAG, String.format("Error deleting %s, exists = %b", path.getName(), path.exists()));
        }
    }

    public void click_upload_logs(View view) {
        Log.d(TAG,"click_upload_logs");

        Bundle data = new Bundle();
        data.putString("$xtaxi_cur_log", XLogger.getCurrentLog());
        // False asks the uploader to keep the logs after uploading; the current log name travels
        // under the first key.
        data.putBoolean("$xtaxi_clear_logs", false);
        Intent intent = new Intent(this, LogUploaderActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }
}
