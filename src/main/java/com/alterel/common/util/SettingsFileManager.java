package com.alterel.common.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A helper class for the task of moving settings files from application resources to app internal storage.<br/>
 * This is a common task when an app needs to install some settings into the internal storage when installing/upgrading.
 */
public class SettingsFileManager {
    private static final String LOG_TAG = "SettingsFileManager";

    /**
     * Moves a settings file from the applications resources into the internal storage location.
     * After settings files have been moved to the internal storage they can be edited or replaced.<br/>
     * This function does not replace existing files.
     *
     * @param application The application that the settings belong to
     * @param resId The resource ID of the resource we want to save
     * @param storageLocation The location (eg. directory) in internal storage to save the resource
     * @param suffix The suffix for the file when saved in internal storage
     */
    public static void MoveSettingResToInternal(Application application, int resId, String storageLocation, String suffix) {
        MoveSettingResToInternal(application, resId, storageLocation, suffix, false);
    }

    /**
     * Moves a settings file from the applications resources into the internal storage location<br/>
     * After settings files have been moved to the internal storage they can be edited or replaced.
     *
     * @param application The application that the settings belong to
     * @param resId The resource ID of the resource we want to save
     * @param storageLocation The location (eg. directory) in internal storage to save the resource. eg. getApplication().getFilesDir().getPath()
     * @param suffix The suffix for the file when saved in internal storage
     * @param replace Set to true if this method should replace any existing files in internal storage
     */
    public static void MoveSettingResToInternal(Application application, int resId, String storageLocation, String suffix, boolean replace) {
        // Make sure the directory we plan to store the settings file in exists.
        File directory = new File(storageLocation);

        if (!directory.exists()) {
            // The result of mkdirs is not checked, so a failure only shows up later when the
            // FileOutputStream cannot be created.
            directory.mkdirs();
        }

        // The file name is the resource entry name plus the suffix, so the resource "config" with
        // suffix ".xml" becomes "config.xml".
        String SettingFileName = application.getResources().getResourceEntryName(resId) + suffix;
        File settingFile = new File(storageLocation, SettingFileName);
        // save settings to filesystem
        if (replace || !settingFile.exists()) {
            Context context = application.getApplicationContext();
            Resources resources = context.getResources();
            InputStream inputStream = resources.openRawResource(resId);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(settingFile);
                // The buffer size comes from available() and only a single read() is done, so the
                // copy depends on both returning the full resource length. An empty resource
                // leaves an empty file.
                byte[] buffer = new byte[inputStream.available()];
                int count = inputStream.read(buffer);
                if (count > 0) {
                    fileOutputStream.write(buffer);
                }

                // The streams are closed only on success. After an IOException, any stream already
                // opened is left open, and a partly written file may remain.
                inputStream.close();
                fileOutputStream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }
}
