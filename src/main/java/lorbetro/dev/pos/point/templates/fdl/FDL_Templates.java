/*
 * Picks the receipt builder for a Packet5 by the entry mode in data field 30: "1" is logged as
 * chip, "2" as swipe, and any other value yields an empty string. Success and void-fail use a
 * different builder for each mode, while fail and void success use the same builder for both. The
 * batch methods take a PacketF and call one builder each with no mode check.
 */
package lorbetro.dev.pos.point.templates.fdl;

import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.dev.pos.point.commands.PacketF;
import lorbetro.log.Log;

public class FDL_Templates {
    private final static String TAG = "FDL_Templates";

    public static String TransactionSuccess(Packet5 packet) {
        //CHECK IF CHIP TRANSACTION OR SWIPE
        String entryMode = new String(packet.getDataField(30));

        // The match is exact, so a padded value or any other code falls through to the empty
        // result.
        if (entryMode.equals("1")) {
            Log.w(TAG, "TRANSACTION (CHIP)");
            return TransactionSuccess.PinVerifiedtoString(packet);
        } else if (entryMode.equals("2")) {
            Log.w(TAG, "TRANSACTION (SWIPE)");
            return TransactionSuccess.SignatureVerifiedtoString(packet);
        }

        return "";
    }

    public static String TransactionFail(Packet5 packet) {
        //CHECK IF CHIP TRANSACTION OR SWIPE
        String entryMode = new String(packet.getDataField(30));

        if (entryMode.equals("1")) {
            Log.w(TAG, "FAILED TRANSACTION (CHIP)");
            // Both branches call the same builder; only the log text differs.
            return TransactionFail.PinVerifiedtoString(packet);
        } else if (entryMode.equals("2")) {
            Log.w(TAG, "FAILED TRANSACTION (SWIPE)");
            return TransactionFail.PinVerifiedtoString(packet);
        }

        return "";
    }



    //VoidTransaction
    public static String TransactionVoidSuccess(Packet5 packet) {
        //CHECK IF CHIP TRANSACTION OR SWIPE
        String entryMode = new String(packet.getDataField(30));

        if (entryMode.equals("1")) {
            Log.w(TAG, "VOID TRANSACTION (CHIP)");
            return TransactionVoid.PinVerifiedtoString(packet);
        } else if (entryMode.equals("2")) {
            Log.w(TAG, "VOID TRANSACTION (SWIPE)");
            return TransactionVoid.PinVerifiedtoString(packet);
        }

        return "";
    }

    public static String TransactionVoidFail(Packet5 packet) {
        //CHECK IF CHIP TRANSACTION OR SWIPE
        String entryMode = new String(packet.getDataField(30));

        if (entryMode.equals("1")) {
            Log.w(TAG, "FAILED VOID TRANSACTION (CHIP)");
            return TransactionVoidFail.PinVerifiedtoString(packet);
        } else if (entryMode.equals("2")) {
            Log.w(TAG, "FAILED VOID TRANSACTION (SWIPE)");
            return TransactionVoidFail.SignatureVerifiedtoString(packet);
        }

        return "";
    }


    //Batch
    public static String BatchSuccess(PacketF packetf) {
        Log.w(TAG, "BATCH SUCCESS");
        return BatchSuccess.PinVerifiedtoString(packetf);
    }

    public static String BatchFail(PacketF packetf) {
        Log.w(TAG, "BATCH FAIL");
        return BatchFail.PinVerifiedtoString(packetf);
    }
}
