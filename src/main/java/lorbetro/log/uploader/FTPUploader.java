/*
 * Uploads files to the FTP server configured in XBTConfig: either one file into a given folder, or
 * every crash file in a local folder. Both public entry points follow the same order: connect and
 * log in, make sure the target directories exist, store the files, then log out in a finally
 * block. All helpers work on the single static ftpClient that connect replaces, so they only make
 * sense between connect and logout. Progress text goes to the registered receiver. An
 * IOException's message becomes the error sent through broadcastError, and the entry point returns
 * false.
 */
package lorbetro.log.uploader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.log.uploader.interfaces.FTPUploaderInterface;
import lorbetro.utils.FtpMode;
import lorbetro.xbt2.R;

public class FTPUploader {
    
    private static final String TAG = FTPUploader.class.getSimpleName();

    /**
     * Each connect call replaces this client, and every helper uses it, so two uploads running at
     * once would share this field.
     */
    private static FTPClient ftpClient;
    
    private static FTPUploaderInterface receiver = null;
    private static Context context = null;
    /**
     * The context only supplies localized messages; without it, progress messages are skipped and
     * errors use the resource key names as their text.
     */
    public static void setFTPUploaderInterface(FTPUploaderInterface _receiver, Context _context) {
        receiver = _receiver;
        context = _context;
    }
    public static void removeFTPUploaderInterface() {
        receiver = null;
        context = null;
    }
    
    private static void broadcastMessage(String msg) {
        if (receiver != null)
            receiver.notification(msg);
    }
    private static void broadcastError(String msg) {
        if (receiver != null)
            receiver.error(msg);
    }
    
    /*
     * checks directory
     */
    private static boolean checkDirectoryExists(String dirPath) throws IOException {
        // Works by changing into the directory, so on success the server's working directory is
        // left there; reply 550 counts as missing, and any other reply counts as existing.
        ftpClient.changeWorkingDirectory(dirPath);
        if (ftpClient.getReplyCode() == 550) {
            Log.w(TAG, String.format("Directory %s does not exist - %s", dirPath, ftpClient.getReplyString()));
            return false;
        }
        Log.d(TAG, String.format("Directory %s exists = %s", dirPath, ftpClient.getReplyString()));
        return true;
    }
    
    /*
     * creates a new directory
     */
    private static boolean createDirectory(String dirPath) throws IOException {
        // Either returns true or throws, so callers never see false.
        ftpClient.makeDirectory(dirPath);
        if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            Log.d(TAG, String.format("Directory %s created successfully!", dirPath));
            return true;
        }
        Log.e(TAG, String.format("Directory %s could not be created!", dirPath));
        throw new IOException(String.format("Directory %s could not be created!", dirPath));
    }
    
    /*
     * connects and login to ftp
     */
    private static void connect(String ip, String login, String password, int mode) throws SocketException, IOException {
        if (context != null)
            broadcastMessage(context.getResources().getString(R.string.msg_ftp_connecting));
        
        // A fresh client is made for each connection; the previous one is not reused.
        ftpClient = new FTPClient();
        ftpClient.connect(ip);
        // A non-positive connect reply, or a rejected login below, aborts with an IOException,
        // which the public methods turn into a false return and an error broadcast.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            throw new IOException(context != null ? context.getResources().getString(R.string.msg_ftp_not_connected) : "msg_ftp_not_connected");
        }
        Log.d(TAG, "connected");
        
        if (!ftpClient.login(login, password)) {
            throw new IOException(context != null ? context.getResources().getString(R.string.msg_ftp_not_login) : "msg_ftp_not_login");
        }
        Log.d(TAG, "logged in");
        if (context != null)
            broadcastMessage(context.getResources().getString(R.string.msg_ftp_connected));
        
        // Binary type keeps zip and log bytes unchanged in transfer.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        // Any mode other than ACTIVE or PASSIVE falls back to active mode.
        if (mode == FtpMode.ACTIVE) {
            Log.d(TAG, "enter local active mode");
            ftpClient.enterLocalActiveMode();
        } else if (mode == FtpMode.PASSIVE) {
            Log.d(TAG, "enter local passive mode");
            ftpClient.enterLocalPassiveMode();
        } else {
            Log.d(TAG, "enter local active mode");
            ftpClient.enterLocalActiveMode();
        }
    }
    
    /*
     * store the file
     */
    private static void storeFile(String filePath, String dirPath) throws IOException, FileNotFoundException {
        Log.d(TAG, "prepare file...");
        
        // prepare file for uploading and create file stream
        File f = new File(filePath);
        FileInputStream fis = new FileInputStream(f);
        
        if (context != null)
            broadcastMessage(context.getResources().getString(R.string.msg_ftp_uploading));
        
        Log.d(TAG, String.format("store file %s to directory %s", filePath, dirPath));
        // The remote path is dirPath, a slash, then the local file name; for example, /abc and
        // report.zip give /abc/report.zip.
        ftpClient.storeFile(dirPath + "/" + f.getName(), fis);
        // The stream is closed on both the failure path and the success path after the reply is
        // checked.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            Log.e(TAG, "store file negative completion");
            fis.close();
            throw new IOException(context != null ? context.getResources().getString(R.string.msg_ftp_not_uploaded) : "msg_ftp_not_uploaded");
        }
        fis.close();
        Log.d(TAG, "File successfully uploaded");
        if (context != null)
            broadcastMessage(context.getResources().getString(R.string.msg_ftp_uploaded));
    }
    
    /*
     * store all files to its directories
     */
    private static void storeFiles(String filePath, String defaultDirPath) throws IOException {
        Log.d(TAG, "store files...");
        
        File crashDir = new File(filePath);
        // A missing crash folder is not an error: the method returns, and uploadCrashes still
        // reports success.
        if (!crashDir.exists()) {
            Log.w(TAG, "crash dir does not exist");
            return;
        }
        
        File[] crashes = crashDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (crashes == null) {
            Log.w(TAG, "crash dir contains no files");
            return;
        }
        
        for (File f : crashes) {
            String header = extractFileHeader(f);
            // A null header from an empty file becomes an empty array, so it fails the four-field
            // check below, as does any header not made of exactly four space-separated fields.
            String[] parts = header == null ? new String[0] : header.split(" ");
            if (parts.length != 4) {
                Log.w(TAG, "wrong file header = " + header);
                continue;
            }
            
            // directories named after the header fields
            String appVersionDirectory = String.format("/%s", parts[0]);
            // For a header "a b c d", the folders /a and /a/b are created from the first two
            // fields; the last two fields are not used here.
            String subDirPath = String.format("%s/%s", appVersionDirectory, parts[1]);
            createDirAndSubdir(appVersionDirectory, subDirPath);
            
            // store file
            storeFile(f.getPath(), defaultDirPath);
        }
    }
    
    private static String extractFileHeader(File f) throws IOException {
        // Returns an empty string for a missing file and null for an empty one, since readLine
        // returns null at end of stream.
        if (!f.exists())
            return "";
        
        // read the first line of the file
        FileInputStream fis = new FileInputStream(f);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String logHeader = reader.readLine();
        reader.close();
        fis.close();
        return logHeader;
    }
    
    /*
     * logs out from ftp
     */
    private static void logout() throws IOException {
        Log.d(TAG, "logging out...");
        // Skips logout when connect never ran or the connection is already closed.
        if (ftpClient != null && ftpClient.isConnected()) {
            ftpClient.logout();
            ftpClient.disconnect();
            Log.d(TAG, "logged out");
        }
    }
    
    /*
     * uploads file to the ftp server
     */
    public static boolean uploadFile(String filePath, String dirPath) {
        Log.d(TAG, String.format("Uploading file %s to directory %s", filePath, dirPath));
        
        if (context != null)
            broadcastMessage(context.getResources().getString(R.string.msg_ftp_prepare_upload));
        
        // Makes the path start at the server root; for example, dirPath abc becomes /abc.
        final String slashDirPath = "/" + dirPath;
        
        try {
            // connect to ftp and login
            connect(XBTConfig.FTP_IP, XBTConfig.FTP_LOGIN, XBTConfig.FTP_PASSW, XBTConfig.FTP_MODE);
            
            // check the current directory
            if (!checkDirectoryExists(slashDirPath)) {
                // create the appDirectory
                createDirectory(slashDirPath);
            }
            
            // store the file
            storeFile(filePath, slashDirPath);
        } catch (IOException e) {
            // The exception message becomes the error text, and the finally block still logs out
            // after this return.
            Log.e(TAG, "io error", e);
            broadcastError(e.getMessage());
            return false;
        } finally {
            // log out from ftp
            try {
                // A logout failure is only logged, so the return value reflects the upload alone.
                logout();
            } catch (IOException e) {
                Log.e(TAG, "log out error", e);
            }
        }
        return true;
    }
    
    /**
     * Checks and creates the parent first, so the subdirectory has a folder to be made in.
     */
    private static void createDirAndSubdir(String dirPath, String subdirPath) throws IOException {
        Log.d(TAG, "create dir and subdir");
        
        if (!checkDirectoryExists(dirPath)) {
            createDirectory(dirPath);
        }
        
        if (!checkDirectoryExists(subdirPath)) {
            createDirectory(subdirPath);
        }
    }
    
    public static boolean uploadCrashes(String crashPath) {
        Log.d(TAG, "upload crashes");
        
        // The folders are /APP_PACKAGE and /APP_PACKAGE/APP_PACKAGE_VERSION, taken from XBTConfig;
        // storeFiles receives the latter as its default directory.
        final String appVersionDirectory = String.format("/%s", XBTConfig.APP_PACKAGE);
        final String subDirPath = String.format("%s/%s", appVersionDirectory, XBTConfig.APP_PACKAGE_VERSION);
        
        try {
            // connect to ftp and login
            connect(XBTConfig.FTP_IP, XBTConfig.FTP_LOGIN, XBTConfig.FTP_PASSW, XBTConfig.FTP_MODE);
            
            // create dirs and subdirs if need
            createDirAndSubdir(appVersionDirectory, subDirPath);
            
            // store our files to its dirs
            storeFiles(crashPath, subDirPath);
        } catch (IOException e) {
            Log.e(TAG, "io error", e);
            broadcastError(e.getMessage());
            return false;
        } finally {
            // log out from ftp
            try {
                logout();
            } catch (IOException e) {
                Log.e(TAG, "log out error", e);
            }
        }
        return true;
    }
    
    
}
