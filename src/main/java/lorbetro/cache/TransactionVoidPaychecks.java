/*
 * Keeps CcsTransactionVoid objects keyed by their TR_NUM string in a static table shared by the
 * whole process and mirrors it to voids.xbt in the app data directory through Java serialization.
 * Every method is class-synchronized. Changes are written by rewriting the whole file, and
 * loadFromFile merges the file into memory.
 */
package lorbetro.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Hashtable;
import java.util.Iterator;

import lorbetro.log.Log;
import lorbetro.network.commands.CcsTransactionVoid;
import lorbetro.utils.AppPaths;

public class TransactionVoidPaychecks {
    private final static String TAG = "VOIDCACHE";

    private static Hashtable<String,CcsTransactionVoid> cache = new Hashtable<String,CcsTransactionVoid>();

    /**
     * An existing entry is kept unchanged. The file is rewritten only when a new entry is added.
     */
    public static synchronized void add(CcsTransactionVoid ctv) {
        Log.d(TAG,"Add to cache [" + ctv.TR_NUM + "]");
        if (!cache.containsKey(ctv.TR_NUM)) {
            Log.d(TAG, "Add to cache...");
            cache.put(ctv.TR_NUM,ctv);

            saveToFile();
        } else {
            Log.w(TAG,"Already exists...");
        }
    }

    public static synchronized CcsTransactionVoid get(String ctvNum) {
        return cache.get(ctvNum);
    }

    /**
     * Behaves as a plain put: a missing receipt is stored just as an existing one is replaced, and
     * the file is rewritten either way.
     */
    public static synchronized void update(CcsTransactionVoid ctv) {
        Log.d(TAG,"Update cache [" + ctv.TR_NUM + "]");
        if (cache.containsKey(ctv.TR_NUM)) {
            Log.d(TAG,"updating");
            cache.put(ctv.TR_NUM,ctv);

            saveToFile();
        } else {
            Log.w(TAG, "Cache does not contain this receipt! Adding to cache...");
            cache.put(ctv.TR_NUM, ctv);

            saveToFile();
        }
    }

    /**
     * Unknown numbers are ignored; the save after remove covers the case where ten or more entries
     * remain, because remove skips saving then.
     */
    public static synchronized void setAccepted(String ctvNumber) {
        if (cache.containsKey(ctvNumber)) {
            remove(ctvNumber);
            saveToFile();
        }
    }

    public static synchronized void remove(String ctvNumber) {
        Log.d(TAG,"Removing receipt #" + ctvNumber);
        /* Check if void cache is empty */
        if (cache.size() == 0) {
            Log.d(TAG,"Void cache is empty! No checks to remove");
            return;
        }

        /* Cache is not empty, removing */
        if (cache.containsKey(ctvNumber)) {
            cache.remove(ctvNumber);
        }

        // The file is rewritten only while fewer than ten entries remain; removing one of eleven
        // leaves ten, so the disk copy still holds the removed entry until a later save.
        if (cache.size()<10) {
            saveToFile();
        }

        // Reaching zero clears the already empty table and saves a second time, writing a stream
        // header with no objects.
        if (cache.size() == 0) {
            Log.d(TAG, "Void cache is empty!");
            TransactionVoidPaychecks.clear();
            saveToFile();
        }
    }

    public static synchronized void clear() {
        cache.clear();
    }

    /**
     * Returns the live table itself, not a copy.
     */
    public static synchronized Hashtable<String,CcsTransactionVoid> getCahce() {
        return cache;
    }

    public static synchronized boolean isEmpty() {
        return cache.size() == 0;
    }

    public static synchronized int getActualSize() {
        return cache.size();
    }

    /**
     * Unlike paychecks.xbt, this file holds only the void objects with no leading number; I/O
     * errors are printed and swallowed.
     */
    public static synchronized void saveToFile() {
        Log.d(TAG,"Saving paycheck cache to file");
        Log.d(TAG,"Start saving to file...");
        ObjectOutputStream oos = null;

        try {
            String p = AppPaths.getAppDataDir()+ "/lorbetro/gen/";
            File dir = new File(p);
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(p+"voids.xbt");
            oos = new ObjectOutputStream(out);

            Iterator itt = getCahce().keySet().iterator();
            while (itt.hasNext()) {
                CcsTransactionVoid c = getCahce().get(itt.next());
                oos.writeObject(c);
            }

            oos.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"Finish saving to file...");
    }

    /**
     * A missing file clears the table; otherwise entries already in memory win and a file entry
     * with the same TR_NUM is skipped. Reading ends when EOFException is caught as IOException.
     */
    public static synchronized void loadFromFile() {
        Log.d(TAG,"Loading from file...");
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object o;
        try {
            String p = AppPaths.getAppDataDir()+ "/lorbetro/gen/";
            File f = new File(p+"voids.xbt");

            if (!f.exists()) { /* If voids.xbt does not exist  */
                TransactionVoidPaychecks.clear();
                return;
            }

            fis = new FileInputStream(p+"voids.xbt");
            ois = new ObjectInputStream(fis);
            while ( (o = ois.readObject()) != null) {
                if (o instanceof CcsTransactionVoid && !cache.containsKey(((CcsTransactionVoid) o).TR_NUM)) {
                    cache.put(((CcsTransactionVoid) o).TR_NUM, (CcsTransactionVoid) o);
                }

            }
            ois.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG,"Loaded void receiptss = " + cache.size());
    }

}
