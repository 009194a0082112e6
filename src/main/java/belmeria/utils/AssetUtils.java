/*
 * Copies a file or a whole folder out of the app's bundled assets into a directory on disk.
 * copyOrUpdateAsset first removes any existing copy with deleteRecursive and then calls copyAsset.
 * copyAsset opens the path as a file; when AssetManager.open throws FileNotFoundException, it
 * treats the path as a folder, creates the matching directory and recurses into each entry. Asset
 * paths are reused as relative paths under destParent, so "a/b.txt" lands at destParent/a/b.txt.
 */
package belmeria.utils;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {

    private static final String TAG = "UTILS";

    public static void copyOrUpdateAsset(AssetManager assets, String source, File destParent) throws IOException {
        Log.d(TAG, "Copy to: " + destParent.getAbsolutePath());
        File dest = new File(destParent, source);
        // Removing the old copy first means files no longer in the assets do not linger after an
        // update.
        if (dest.exists()) {
            deleteRecursive(dest);
        }
        copyAsset(assets, source, destParent);
    }

    public static void deleteRecursive(File fileOrDirectory){
        Log.d(TAG, "delete recursive");
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete only removes an empty directory.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();

    }

    public static void copyAsset(AssetManager assets, String source, File destParent) throws IOException {
        Log.d(TAG, "Copy asset: "+source);
        try{
            InputStream in = assets.open(source);
            File dest = new File(destParent, source);
            OutputStream out = new FileOutputStream(dest);
            try {
                copyStream(in, out);
            } catch (RuntimeException e) {
                in.close();
                out.close();
                dest.delete();
                throw new IOException("Failed to copy asset: " + source, e);
            }
            in.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException e){
            // Not a file: treat the asset as a directory and copy its entries
            String[] sources = assets.list(source);
            File dest = new File(destParent, source);
            if(!dest.exists()){
                // mkdir creates one level only; this works because recursion goes from the outer
                // folder inward, so each parent already exists.
                dest.mkdir();
            }
            for(String s: sources){
                // list returns bare entry names, so the folder path is prefixed to build the full
                // asset path for the recursive call.
                copyAsset(assets, source+"/"+s, destParent);
            }
        }
    }

    private static void copyStream(InputStream input, OutputStream output){
        try{

            int bytesRead;
            // Uses an 8 KB buffer. read returns -1 at end of stream and otherwise the number of
            // bytes actually filled, which is exactly what gets written.
            byte[] buffer = new byte[8192];
            while((bytesRead = input.read(buffer)) != -1){
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception e){
            if(e.getMessage()!=null)
                Log.e(TAG, e.getMessage());
            else
                Log.e(TAG, "copyStream failed");
            throw new RuntimeException(e);
        }

    }
}
