/*
 * Reads a receipt template from the app data "templates/" folder into a list of lines. It then
 * inserts the software version, and optionally a print time, right after the last non-empty line.
 * Returns null if the file is missing; a read failure yields an empty or partial list.
 */
package lorbetro.dev.taximeter.templates;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.utils.AppPaths;
import lorbetro.utils.Utils;

public class TemplateLoader {
    private static String TAG = "TAX_TEMPLATE_LOADER";

    public static ArrayList<String> loadFromFile(String filename, String receiptTime) {
        Log.d(TAG, "Loading from file...");

        String dir = AppPaths.getAppDataDir() + "templates/";

        File file = new File(dir + filename);

        if (!file.exists()) {
            Log.e(TAG, "File does not exist...");
            return null;
        }

        ArrayList<String> tmpl = new ArrayList<>();

        try {
            // Decodes as UTF-8 explicitly, so the result does not depend on the platform's default
            // charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
            String line;
            while ((line = br.readLine()) != null) tmpl.add(line);
            br.close();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        //insert software version (and print time) after the last non-empty line
        if (tmpl.size() > 0) {
            boolean temp = false;
            int indexLast = tmpl.size() - 1;

            // The scan stops at index 0 even if that line is blank, so an all-blank template gets
            // the version at index 1. For ["A","B","",""], indexLast ends at 1.
            while (!temp && indexLast != 0) { //find index of last non-empty line
                if (!tmpl.get(indexLast).equals("")) temp = true;
                else indexLast--;
            }

            tmpl.add(indexLast + 1, XBTConfig.TAXI_SOFT_VER);

            // The time goes directly below the version, and only when receiptTime is non-null and
            // non-empty.
            if(!TextUtils.isEmpty(receiptTime)) tmpl.add(indexLast + 2, Utils.getReceiptPrintTime(receiptTime));
        }

        return tmpl;
    }
}
