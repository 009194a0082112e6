/*
 * Downloads the map file whose link comes from the company info into the app data map folder,
 * shows progress, then shows a result dialog. onCreate starts the download at once. A background
 * task empties the map folder, streams the URL into download.map and publishes percentages that
 * the UI thread applies to the progress bar. The task stores any failure text in errMsg, which
 * onPostExecute reads to choose between the completion message and the error. The dialog's OK
 * button closes the activity, and destroying the activity cancels the task.
 */
package belmeria.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import dalrotro.xtaxi.R;

import lorbetro.utils.AppPaths;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;

public class MapDownloaderActivity extends AppCompatActivity {

    ProgressBar progressDownload;
    DownloadFile downloadFile;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setContentView(R.layout.map_downloader);
        // Touches outside the window do not close it, so the activity stays open until the result
        // dialog's OK button is pressed.
        setFinishOnTouchOutside(false);

        progressDownload = (ProgressBar)findViewById(R.id.progressBarDownload);
        startMapDownload();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels the task and allows its thread to be interrupted; AsyncTask skips onPostExecute
        // after a cancel, so no dialog is built for a destroyed activity.
        downloadFile.cancel(true);
    }

    private void startMapDownload() {
        // Determinate mode with a maximum of 100 matches the 0-100 percentages that doInBackground
        // publishes.
        progressDownload.setIndeterminate(false);
        progressDownload.setMax(100);
        downloadFile = new DownloadFile();
        // The single argument reaches doInBackground as strings[0].
        downloadFile.execute(CompanyInfo.getCompany().getMapLink());
    }

    private class DownloadFile extends AsyncTask<String, Integer, String> {

        /**
         * Byte size reported by the server, used as the divisor when the percentage is computed.
         */
        private int fileLength;
        /**
         * Empty means success; it is set to the exception text on failure and read on the UI
         * thread in onPostExecute.
         */
        private String errMsg = "";

        @Override
        protected String doInBackground(String... strings) {

            try {
                URL url = new URL(strings[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                fileLength = connection.getContentLength();
                // Each file already in the map folder is deleted before the new download; a failed
                // delete is only logged and the download goes ahead. If the folder does not exist
                // it is created.
                File f = new File(AppPaths.getAppDataDir()+"/xmain/map/");
                if (f.exists()) {
                    String[] fileNames = f.list();
                    for (int i = 0; i < fileNames.length; i++) {
                        f = new File(AppPaths.getAppDataDir()+"/xmain/map/"+fileNames[i]);
                        if (!f.delete()) {
                            Log.e("XTAXI","Cannot delete some old map files! " + f
                                    .getAbsolutePath());
                        } else {
                            Log.w("XTAXI",f.getAbsolutePath() + " deleted successfully!");
                        }
                    }
                } else {
                    f.mkdirs();
                }
                // Cleared here so that only a failure later in this run can make onPostExecute
                // show an error.
                errMsg = "";

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(AppPaths.getAppDataDir()+"/xmain/map/download.map");

                // Copies in 1 KB chunks. For example, with fileLength 2048, the first full read
                // gives total 1024 and (1024*100)/2048 = 50%. total is a long, so total*100 is
                // computed in 64-bit arithmetic before the division.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count=input.read(data)) != -1) {
                    total +=count;

                    // publishing progress update on UI thread, invoking the following method
                    // onProgressUpdate()
                    publishProgress((int) ((total*100)/fileLength));
                    output.write(data,0,count);
                }
                // Flushing and closing take place only on the success path, after the last chunk
                // is written.
                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Any exception ends the copy, and a partly written download.map is removed so it
                // is not left in the map folder.
                Log.e("MAP","Error downloading map file",e);
                errMsg = e.toString();

                File f = new File(AppPaths.getAppDataDir()+"/xmain/map/download.map");
                if (f.exists()) {
                    boolean deleted = f.delete();
                    Log.w("MAP","downloaded file deleted = "+deleted);
                }
            }
            // The result is always null; success or failure reaches onPostExecute only through
            // errMsg.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts and resets the bar to 0.
            progressDownload.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with the value passed to publishProgress.
            progressDownload.setProgress(values[0].intValue());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // An empty errMsg means the download finished without an exception.
            if (TextUtils.isEmpty(errMsg)) {
                showDialog(getString(R.string.txt_download_completed));
            } else {
                showDialog(errMsg);
            }
        }
    }

    /**
     * Shows an alert with the given message. It cannot be closed with back or by an outside touch,
     * so its OK button, which cancels the dialog and then finishes the activity, is the only way
     * to close it.
     */
    private void showDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(android.R.string.dialog_alert_title))
                .setMessage(msg)
                .setIcon(ContextCompat.getDrawable(this,android.R.drawable.ic_dialog_alert))
                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                        finish();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
