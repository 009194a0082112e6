/*
 * Android version of the ECR3 connection that writes filtered log events to a monthly file and,
 * for connection type 1, runs a Hems bridge alongside the base connection. Start builds one Hems
 * instance and registers a listener that stops the base connection on Bluetooth disconnect and
 * restarts it on reconnect. It then launches Hems on a background thread and starts the base
 * connection. The constructor and each transaction wrapper call updateCurrentLogFile to choose the
 * log file.
 */
package lv.welronor.ecremv.lib.android;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.alterel.trhems.Hems;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.events.ecrConnection.LoggerEvent;

import org.apache.commons.lang3.ArrayUtils;

public class ECR3Connection extends lv.welronor.ecremv.lib.ecr3.ECR3Connection
{
    /**
     * Passed to the Hems constructor; the Hems config directory is placed under logDirectory.
     */
    Context applicationContext;
    File logDirectory;
    /**
     * Target of every log write; it is reassigned by updateCurrentLogFile, and file writes are
     * skipped while it is null.
     */
    File currentLogFile;
    public Hems Hems;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat logTimestampFormat = new SimpleDateFormat("yyy-MM-dd H:mm:ss.SSS");
    /**
     * Set by the disconnect callback and cleared by the next connect, so a connect restarts the
     * base connection only after a disconnect was seen.
     */
    private boolean wasDisconnected = false;
    private Hems.ITerminalStateListener hemsListener;
    /**
     * These call the base Stop and Start directly and bypass this class's overrides, so reconnect
     * handling neither re-registers the listener nor launches Hems again.
     */
    private void superStop()
    {
        EcrConnection.getForWrapper(this).log(">> ECR3 CONNECTION SUPER STOP");
        super.Stop();
    }

    private void superStart()
    {
        EcrConnection.getForWrapper(this).log(">> ECR3 CONNECTION SUPER START");
        super.Start();
    }


    public void Start()
    {
        EcrConnection.getForWrapper(this).log(">> ECR3 CONNECTION START");
        if(this.ConnectionType == 1) {
            // Hems is built only once; a later Start reuses it unless a failed start has cleared
            // it.
            if(this.Hems == null) {
                File configDir = new File(this.logDirectory + "/hems/config/");
                if(!configDir.exists()) configDir.mkdirs();

                this.Hems = new Hems(configDir.getAbsolutePath(), this.applicationContext, true);
                this.Hems.properties.setProperty("settings.serverIp", "127.0.0.1");
                // Takes IncomingPort as it is when Hems is first built; a later change to
                // IncomingPort does not update this property.
                this.Hems.properties.setProperty("settings.serverPort", String.valueOf(this.IncomingPort));
                this.Hems.properties.setProperty("settings.serverTimeout", "0");
                this.Hems.properties.setProperty("settings.portNumber", "/bluetooth");
                this.Hems.properties.setProperty("settings.portSpeed", "115200");
                this.Hems.properties.setProperty("settings.portSettings", "8n1");
                this.Hems.properties.setProperty("settings.portIct", "250");
                this.Hems.properties.setProperty("settings.defaultHostIp", "127.0.0.1");
                this.Hems.properties.setProperty("settings.defaultHostPort", "800");
                this.Hems.properties.setProperty("settings.defaultHostTimeout", "30");
                this.Hems.properties.setProperty("settings.logLevel", "5");
            }
            // The listener an earlier Start added is replaced, so a repeated Start leaves one.
            this.Hems.removeListener(this.hemsListener);
            this.Hems.addListener(this.hemsListener = new Hems.ITerminalStateListener() {
                public void onConnect(BluetoothDevice device) {
                    System.out.println("HEMS ON CONNECT");
                    if(wasDisconnected) {
                        System.out.println(" - WAS DISCONNECTED");
                        wasDisconnected = false;
                        // Base Start and Stop run on their own threads, so the Hems callback
                        // returns without waiting on them.
                        new Thread(new Runnable() {
                            public void run() {
                                superStart();
                            }
                        }).start();
                    } else {
                        System.out.println(" - WAS NOT DISCONNECTED");
                    }
                }

                public void onDisconnect(BluetoothDevice device) {
                    System.out.println("HEMS ON DISCONNECT");
                    wasDisconnected = true;
                    new Thread(new Runnable() {
                        public void run() {
                            superStop();
                        }
                    }).start();
                }
            });
            new Thread(new Runnable() {
                public void run() {
                    // On failure the status is set to 2 and Hems is dropped, so the next Start
                    // builds a fresh instance.
                    if(!Hems.start()) {
                        setStatus(2);
                        Hems = null;
                    } else {
                        // keeps this thread alive for as long as the process runs
                        while(true) {
                            try { Thread.sleep(100L); }
                            catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }).start();
        }
        // Runs straight after the Hems thread is launched, without waiting for Hems.start to
        // finish.
        super.Start();
    }

    public void Stop()
    {
        EcrConnection.getForWrapper(this).log(">> ECR3 CONNECTION STOP");
        // The base connection is stopped before Hems; Hems stays assigned, so a later Start reuses
        // it.
        super.Stop();
        if((this.ConnectionType == 1) && (this.Hems != null) &&
                (!this.Hems.stop())) setStatus(2);
    }

    /**
     * INFO events are always kept, DETAILED events only when the LogLevel field equals 1, and any
     * other level is dropped. Each kept event is printed line by line to standard output and
     * appended to the current log file. The file is opened and closed for each event.
     */
    protected void handleLoggerEvent(LoggerEvent event)
    {
        boolean logEventToFile = false;
        if(event.getLogLevel().equals(EcrConnection.LogLevel.INFO)) {
            logEventToFile = true;
        } else if(event.getLogLevel().equals(EcrConnection.LogLevel.DETAILED)) {
            if(this.LogLevel == 1) {
                logEventToFile = true;
            }
        }

        if(logEventToFile) {
            String log = this.logTimestampFormat.format(new Date()) + " | " + (event).getMessage();
            for (String line : log.split("\\r?\\n"))
                System.out.println(line + "\n");

            if (this.currentLogFile != null) {
                FileOutputStream stream = null;
                try {
                    // Append mode keeps earlier entries in the month's file; I/O errors are only
                    // printed, and logging carries on.
                    stream = new FileOutputStream(this.currentLogFile, true);
                    stream.write(log.getBytes());
                    stream.write("\n".getBytes());
                } catch(IOException exception) {
                    exception.printStackTrace();
                } finally {
                    if(stream != null) {
                        try {
                            stream.close();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The name comes from year and month, so calls within one month reuse one file and the first
     * call in a new month creates the next file.
     */
    void updateCurrentLogFile()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMM");
        this.currentLogFile = new File(this.logDirectory.getAbsolutePath() + "/ECR3" + dateFormat.format(new Date()) + ".log");
        if(!this.currentLogFile.exists()) {
            try {
                this.currentLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File[] files = this.logDirectory.listFiles(new FileFilter() {
            public boolean accept(File file){
                return file.getName().matches("ECR3\\d{6}.log");
            }
        });

        if(files != null) {
            if(files.length > 2) {
                // Files sort by path, and the fixed-width year-month names make that order
                // chronological. For example, with five matching files, subarray(2, 5) holds the
                // three oldest for deletion.
                Arrays.sort(files);
                ArrayUtils.reverse(files);
                // keep the two newest log files, delete the rest
                files = ArrayUtils.subarray(files, 2, files.length);

                for(File f : files)
                    f.delete();
            }
        }
    }

    protected int getStatus() { return this.Status; }
    protected void setStatus(int value) { this.Status = value; }

    public ECR3Connection(Context context)
    {
        this(context, context.getFilesDir());
    }

    public ECR3Connection(Context context, File logDirectory) {
        this.applicationContext = context;
        this.logDirectory = logDirectory;

        // Choosing the file here gives logging a target before any transaction runs.
        updateCurrentLogFile();
    }
}
