/*
 * Builds controller commands as byte payloads and sends each one over Bluetooth through
 * XbtService, every time wrapping it with BluetoothCommand.makeCommand and a first argument of
 * (byte) 1. Most payloads are plain ASCII text such as "GTA" or "MAC2=<value>", while GET_PCH and
 * ID splice raw binary bytes after a text prefix. SEND_BATCH and SEND_VOID_CACHE do not talk to
 * the controller. They turn cached paychecks or void records into TCP commands and hand them to
 * TcpCommandHandler as one batch. Replies to these commands are decoded in ControllerParser.parse,
 * which itself calls PASSW, ID, GET_ID, POS_INITIALIZE and CLEAR_ALL during the connect and
 * batch-download sequences.
 */
package lorbetro.dev.controller;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import lorbetro.cache.PaycheckContainer;
import lorbetro.cache.TransactionVoidPaychecks;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CcsTransactionVoid;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class ControllerCommandMaker {

    /////////////
    // CONFIG  //
    /////////////
    public static void SET_MAC(String macAddress) {
        // The payload is the text "MAC2=" followed by the address string as given;
        // ControllerParser logs a later "MAC2 0" as success and "MAC2 1" as failure.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                ("MAC2=" + macAddress).getBytes()));
    }

    public static void SET_NAME(String name) {
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                ("ATN=" + name).getBytes()));
    }

    ///////////////////
    // PAYCHECK CMDs //
    ///////////////////
    public static void GET_ALL() {
        // The controller answers with "GTA=", whose last byte ControllerParser adds to the current
        // cache size to set PaycheckContainer.estimatedAmount.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "GTA".getBytes()));
    }

    public static void GET_PCH(byte index) {
        // copyOf pads the 3-byte "CH=" to 4 bytes with a zero byte, which is then overwritten by
        // the raw index; index 5 gives 'C','H','=',0x05, not the digit '5'.
        byte[] command = Arrays.copyOf("CH=".getBytes(), 4);
        command[3] = index;
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1, command));
    }

    /**
     * ControllerParser sends this once a full batch has been cached and saved to file; the "CLA 0"
     * or "CLA 1" reply is only logged.
     */
    public static void CLEAR_ALL() {
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "CLA".getBytes()));
    }

    ///////////////////
    // AUTHORIZATION //
    ///////////////////
    public static void PASSW(String password) {
        // With password 1234 and hash abc the text becomes "PASW=1234 abc"; TextUtils.isEmpty
        // treats both null and "" as empty, so no trailing space is added then.
        String passw = "PASW=" + password;
        if (!TextUtils.isEmpty(XBTConfig.XTAXIMETER_HASH)) {
            passw += " " + XBTConfig.XTAXIMETER_HASH;
        }
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1, passw.getBytes()));
    }

    public static void ID(long id) {
        // Unlike PASSW, the space and hash are always appended, so XTAXIMETER_HASH must be
        // non-null because getBytes is called on it directly.
        byte[] idHash = XBTConfig.XTAXIMETER_HASH.getBytes();

        byte[] command = new byte[8 + idHash.length];
        command[0] = (byte) 'I';
        command[1] = (byte) 'D';
        command[2] = (byte) '=';

        // Only the low 32 bits of id are sent, big-endian; id 0x01020304 fills bytes 3 to 6 with
        // 01 02 03 04, and any higher bits are dropped by the byte casts.
        command[3] = (byte) (id >> 24);
        command[4] = (byte) (id >> 16);
        command[5] = (byte) (id >> 8);
        command[6] = (byte) id;
        command[7] = (byte) ' ';

        int i = 8;

        // The array was sized as 8 plus the hash length, so the hash bytes fill it exactly from
        // index 8 to the end.
        for (byte b : idHash) {
            command[i] = b;
            i++;
        }

        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1, command));
    }

    public static void GET_ID() {
        // Used by ControllerParser on connect in LIGHT mode for one package; the "ID=" reply
        // carries four bytes that the parser decodes and echoes back through ID.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "ID?".getBytes()));
    }

    ////////////
    // SPEED  //
    ////////////
    public static void SPEED_IMPULSE() {
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "SPE".getBytes()));
    }

    /////////////////
    // INITIALIZE  //
    /////////////////
    public static void POS_INITIALIZE(int id) {
        // The terminal number is sent as decimal text, so 3 becomes "POS=3"; ControllerParser
        // sends this right after a "PASW 0" reply.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                ("POS=" + id).getBytes()));
    }

    //////////
    // SEND //
    //////////
    public static void SEND_BATCH() {
        // Every cached paycheck not yet accepted by CCS is turned into a command by
        // makePAYCHECK(..., true), and all of them go out in a single sendPaycheckBatch call.
        Log.d(ControllerParser.TAG, "Sending batch of paychecks");
        if (PaycheckContainer.isEmpty()) {
            Log.w(ControllerParser.TAG, "Cache is empty, nothing to send");
            return;
        }

        List<byte[]> commands = new ArrayList<>();
        Hashtable<Integer, Paycheck> cahce = PaycheckContainer.getCahce();
        // Hashtable locks each single call but not a whole keySet walk, so the loop holds the
        // table's monitor to stop code that synchronizes on the same table from changing it
        // mid-iteration.
        synchronized (cahce) {
            for (Integer index : cahce.keySet()) {
                Paycheck paycheck = cahce.get(index);
                if (paycheck.acceptedByCCS) {
                    continue;
                }
                commands.add(TcpCommandHandler.makePAYCHECK(paycheck, true));
            }
        }

        // The list can be empty even though the cache is not, when every paycheck already has
        // acceptedByCCS set.
        if (commands.size() != 0) {
            TcpCommandHandler.sendPaycheckBatch(commands);
        } else {
            Log.w(ControllerParser.TAG, "Nothing to send (All paychecks are accepted by CCS)");
        }
    }

    public static void SEND_VOID_CACHE() {
        Log.d(ControllerParser.TAG, "Sending void cache");
        if (TransactionVoidPaychecks.isEmpty()) {
            Log.w(ControllerParser.TAG, "Cache is empty, nothing to send");
            return;
        }

        List<byte[]> commands = new ArrayList<>();
        // Every stored entry is cast to CcsTransactionVoid and converted with makeVOID_PAYCHECK;
        // no entry is skipped, unlike the acceptedByCCS filter in SEND_BATCH.
        for (Object transactionId : TransactionVoidPaychecks.getCahce().keySet()) {
            CcsTransactionVoid ccsTransactionVoid = (CcsTransactionVoid) TransactionVoidPaychecks.getCahce().get(transactionId);
            commands.add(TcpCommandHandler.makeVOID_PAYCHECK(ccsTransactionVoid));
        }

        if (commands.size() != 0) {
            TcpCommandHandler.sendPaycheckBatch(commands);
        } else {
            Log.w(ControllerParser.TAG, "Nothing to send (no voids)");
        }
    }

    public static void TEST() {
        Log.w(ControllerParser.TAG, "TEST");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "TEST".getBytes()));
    }

    public static void WTF() {
        Log.w(ControllerParser.TAG, "WTF");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "WTF".getBytes()));
    }

    public static void BLOCK_ALL() {
        Log.w(ControllerParser.TAG, "BLOCK");
        // ControllerParser only logs "BLOCK" and "UNBLOCK" replies; no state changes on them.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "BLOCK".getBytes()));
    }

    public static void UNBLOCK_ALL() {
        Log.w(ControllerParser.TAG, "UNBLOCK");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "UNBLOCK".getBytes()));
    }

    public static void O4() {
        Log.w(ControllerParser.TAG, "O4");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "O4".getBytes()));
    }

    public static void O6() {
        Log.w(ControllerParser.TAG, "O6");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "O6".getBytes()));
    }

    public static void U1() {
        Log.w(ControllerParser.TAG, "U1");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "U1".getBytes()));
    }

    public static void U4() {
        Log.w(ControllerParser.TAG, "U4");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "U4".getBytes()));
    }

    public static void U6() {
        Log.w(ControllerParser.TAG, "U6");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "U6".getBytes()));
    }

    public static void SET_SHIFT_ID(String shiftId) {
        // The shift id goes through Utils.zeroPad with width 20 before the "CHNR=" prefix; the
        // "CHNR 0" or "CHNR 1" reply is reported through shiftIdResult.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                ("CHNR=" + Utils.zeroPad(shiftId, 20)).getBytes()));
    }

    public static void STATE() {
        Log.w(ControllerParser.TAG, "STATE");
        // The reply starts with "S", and ControllerParser logs bytes 1 and 2 and forwards the
        // whole data to cmdHandler.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "S".getBytes()));
    }

    public static void SRV_ON() {
        Log.w(ControllerParser.TAG, "SRV_ON");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "SRV_ON".getBytes()));
    }

    public static void SRV_OFF() {
        Log.w(ControllerParser.TAG, "SRV_OFF");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "SRV_OFF".getBytes()));
    }

    public static void SRV_GET() {
        // In the "SRV " reply, ControllerParser treats a code of "0" as on and any other code as
        // off.
        Log.w(ControllerParser.TAG, "SRV_GET");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "SRV_GET".getBytes()));
    }

    public static void VERSION() {
        Log.v(ControllerParser.TAG, "VER");
        // Logs at verbose level, while the other diagnostic senders log at warning level.
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 1,
                "VER?".getBytes()));
    }
}
