/*
 * Keeps an in-memory table of Paycheck objects keyed by receipt number and mirrors it to
 * paychecks.xbt in the app data directory through Java serialization. All state is static and
 * shared process-wide, and the public methods are class-synchronized, most also locking the table.
 * add merges a repeated receipt into the cached one instead of replacing it, while update,
 * updateSpecial, remove and setAcceptedByCCS rewrite the whole file after each change.
 * loadFromFile feeds the file back through add and then restores the last receipt number.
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
import java.util.Locale;

import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.log.Log;
import lorbetro.utils.AppPaths;

public class PaycheckContainer {
    private static final String PAYCHECK_CACHE = "PAYCHECK_CACHE";
    /**
     * Counter kept by callers; here it is only lowered when add meets an already cached receipt
     * and reset to 0 when remove empties the table, and add logs it next to the real size.
     */
    public static int estimatedAmount = 0;
    private static Hashtable<Integer,Paycheck> cache = new Hashtable<Integer,Paycheck>();
    /**
     * Receipt number last newly inserted by add, -1 until then; saved as the first object of the
     * file.
     */
    private static int lastPaycheckNum = -1;

    /**
     * add never writes the file, so what it stores reaches disk only when another method saves.
     */
    public static synchronized void add(Paycheck paycheck) {
        Log.d(PAYCHECK_CACHE,"Adding receipt #" + paycheck.RECEIPT_NUM);
        synchronized (cache) {
            /* Check for the existing paycheck in cache */
            if (!cache.containsKey(paycheck.RECEIPT_NUM)) {
                /* Paycheck does not exist in cache, add to cache */
                cache.put(paycheck.RECEIPT_NUM, paycheck);
                lastPaycheckNum = paycheck.RECEIPT_NUM;
            } else {
                Log.w(PAYCHECK_CACHE, "Receipt already exists in cache, estimated--");
                estimatedAmount--;
                /* Check if cache receipt is incomplete */
                Paycheck cachedPaycheck = cache.get(paycheck.RECEIPT_NUM);
                // A cached entry counts as incomplete only when all three fields still hold the
                // placeholder values 0, "-1:-1" and "-1.-1.65535"; it is then patched through
                // Paycheck.updateSpecial and takes the incoming total price.
                if (cachedPaycheck.PAYMENT == 0
                        && cachedPaycheck.END_TIME.equals("-1:-1")
                        && cachedPaycheck.DATE.equals("-1.-1.65535")) {
                    Log.w(PAYCHECK_CACHE, "Incomplete receipt, special update required");
                    cachedPaycheck.updateSpecial(paycheck);
                    cachedPaycheck.TOTAL_PRICE = paycheck.TOTAL_PRICE;
                    cache.put(cachedPaycheck.RECEIPT_NUM, cachedPaycheck);
                } else {
                    Log.d(PAYCHECK_CACHE,"special update not required for total price");
                }

                /* Check cached receipt shift id */
                cachedPaycheck = cache.get(paycheck.RECEIPT_NUM);
                // This second check is independent of the first, so one call can patch the same
                // entry twice and also copy the incoming shift id.
                if (cachedPaycheck.SHIFT_ID == 0) {
                    /* Our receipt does not have valid shift id, apply special update */
                    Log.w("PAYCHECK_CACHE","No shift id in cache receipt, special update required");
                    cachedPaycheck.updateSpecial(paycheck);
                    cachedPaycheck.SHIFT_ID = paycheck.SHIFT_ID;
                    cache.put(cachedPaycheck.RECEIPT_NUM, cachedPaycheck);
                } else {
                    Log.d(PAYCHECK_CACHE,"special update not required for shift id");
                }
            }
            Log.w("PAYCHECK_CACHE", String.format(Locale.getDefault(), "EST: %d; REAL: %d", estimatedAmount, cache.size()));
        }
    }

    /**
     * Returns null for a receipt that is not cached.
     */
    public static synchronized Paycheck get(int receiptNumber) {
        synchronized (cache) {
            return cache.get(receiptNumber);
        }
    }

    /**
     * Replaces the paycheck in the cache and saves the cache to file.
     */
    public static synchronized void update(Paycheck paycheck) {
        Log.w("PAYCHECK_CACHE","Simple Update");
        synchronized (cache) {
            cache.put(paycheck.RECEIPT_NUM, paycheck);
            saveToFile();
        }
    }

    /**
     * Apply special update to the paycheck object.
     * If paycheck already exists, perform only needed updates as per update.
     * If paycheck does not exists, add new paycheck to cache.
     */
    public static synchronized void updateSpecial(Paycheck paycheck) {
        Log.w("PAYCHECK_CACHE", "Update special");
        synchronized (cache) {

            if (cache.containsKey(paycheck.RECEIPT_NUM)) {
                Log.i(PAYCHECK_CACHE,"Receipt already exists, performing update...");
                Paycheck cachedCheck = cache.get(paycheck.RECEIPT_NUM);
                cachedCheck.updateSpecial(paycheck);
                cache.put(cachedCheck.RECEIPT_NUM, cachedCheck);
            } else {
                Log.w(PAYCHECK_CACHE,"Receipt does not exist, adding to cache...");
                cache.put(paycheck.RECEIPT_NUM, paycheck);
            }
            // Unlike add, this path always saves and never changes estimatedAmount or
            // lastPaycheckNum.
            saveToFile();
        }
    }

    /**
     * Unknown receipt numbers are ignored; otherwise both branches end up rewriting the file,
     * through remove or update.
     */
    public static synchronized void setAcceptedByCCS(int receiptNumber) {
        Log.d(PAYCHECK_CACHE,"Set accepted by CCS #" + receiptNumber);
        if (cache.containsKey(receiptNumber)) {
            Paycheck temp = cache.get(receiptNumber);
            temp.acceptedByCCS = true;
            if (temp.isAccepted()) {
                //All good, remove paycheck from cache
                remove(receiptNumber);
            } else {
                //Not fully accepted yet, update(replace) paycheck in cache
                update(temp);
            }
        }
    }

    public static synchronized void remove(int receiptNumber) {
        Log.d(PAYCHECK_CACHE,"Removing check #" + receiptNumber);
        synchronized (cache) {
            /* Check if paycheck cache is empty */
            if (cache.size() == 0) {
                Log.d(PAYCHECK_CACHE,"Paycheck cache is empty! No checks to remove");
                return;
            }

            /* Cache is not empty, removing */
            if (cache.containsKey(receiptNumber)) {
                cache.remove(receiptNumber);
            }

            /* Check again if cache is empty */
            if (cache.size() == 0) {
                Log.d(PAYCHECK_CACHE, "Paycheck cache is empty!");
                estimatedAmount = 0;
                cache.clear();
            }

            saveToFile();

        }

    }

    /**
     * Returns the live table itself, so callers that change it change the cache directly.
     */
    public static synchronized Hashtable<Integer,Paycheck> getCahce() {
        synchronized (cache) {
            return cache;
        }
    }

    public static synchronized boolean isEmpty() {
        synchronized (cache) {
            return cache.size() == 0;
        }
    }

    public static synchronized int getActualSize() {
        synchronized (cache) {
            return cache.size();
        }
    }

    public static synchronized void refresh() {
        Log.w(PAYCHECK_CACHE,"Refreshing cache...");

        /* Remove the first accepted receipt found in the cache */
        boolean isReceiptFound = false;
        // At most one accepted receipt is removed per pass before breaking, since remove changes
        // the table and this Hashtable key-set iterator would then throw
        // ConcurrentModificationException. The recursive call starts a fresh iterator, so passes
        // repeat until none is accepted; three accepted receipts give three removals, three file
        // writes and four passes.
        Iterator<Integer> itt = cache.keySet().iterator();
        while(itt.hasNext()) {
            Paycheck paycheck = cache.get(itt.next());
            if (paycheck.isAccepted()) {
                remove(paycheck.RECEIPT_NUM);
                isReceiptFound = true;
                /* break current cycle */
                break;
            }
        }

        /* If any receipt has been removed, try to refresh more */
        if (isReceiptFound) {
            refresh();
        }

    }

    /**
     * The file is overwritten with the lastPaycheckNum Integer followed by each cached Paycheck;
     * loadFromFile tells the two apart by type. I/O errors are printed and the method returns
     * normally.
     */
    public static synchronized void saveToFile() {
        Log.d(PAYCHECK_CACHE,"Saving paycheck cache to file");
        Log.d(PAYCHECK_CACHE,"Start saving to file...");

        ObjectOutputStream oos = null;

        try {
            String p = AppPaths.getAppDataDir()+ "/lorbetro/gen/";
            File dir = new File(p);
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(p+"paychecks.xbt");
            oos = new ObjectOutputStream(out);

            /* Save last paycheck number */
            oos.writeObject(lastPaycheckNum);
            Log.d(PAYCHECK_CACHE,"Saved number " + lastPaycheckNum);

            Iterator itt = getCahce().keySet().iterator();
            while (itt.hasNext()) {
                Paycheck c = getCahce().get(itt.next());
                oos.writeObject(c);
            }

            oos.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(PAYCHECK_CACHE,"Finish saving to file...");
    }

    public static synchronized void loadFromFile() {
        Log.d(PAYCHECK_CACHE,"Loading from file...");
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object o;
        int checkNum = -1;
        try {
            String p = AppPaths.getAppDataDir()+ "/lorbetro/gen/";
            File f = new File(p+"paychecks.xbt");

            // A missing file clears the table and returns before the assignment below, so
            // lastPaycheckNum keeps its value.
            if (!f.exists()) { /* If paychecks.xbt does not exist  */
                cache.clear();
                return;
            }

            fis = new FileInputStream(p+"paychecks.xbt");
            ois = new ObjectInputStream(fis);
            // The stream has no null marker, so the loop ends when reading past the last object
            // throws EOFException, handled by the IOException catch.
            while ( (o = ois.readObject()) != null) {
                if (o instanceof Paycheck) {
                    // Going through add merges into whatever is already cached: a duplicate is
                    // patched and lowers estimatedAmount.
                    add((Paycheck) o);
                } else if (o instanceof Integer) {
                    Log.d(PAYCHECK_CACHE,"Current value " + lastPaycheckNum);
                    checkNum = (Integer) o;
                    Log.d(PAYCHECK_CACHE,"Loaded number " + checkNum);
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

        // Replaces the numbers add set while loading with the stored value, or -1 if no Integer
        // was read.
        lastPaycheckNum = checkNum;

        Log.d(PAYCHECK_CACHE,"Loaded paychecks = " + cache.size());
        Log.d(PAYCHECK_CACHE,"Last paycheck = " + lastPaycheckNum);
        Log.d(PAYCHECK_CACHE,"Last paycheck = " + checkNum);
    }

}
