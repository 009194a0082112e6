/*
 * Builds ECR requests for the payment terminal and sends them over Bluetooth. Each sender fills a
 * request object's df fields, wraps its bytes in a HemsSocketMessage addressed to HemsConfig's ECR
 * socket number, and passes that to XbtService as a Bluetooth command of type 2. Seven senders set
 * HemsConfig.OPERATION_IN_PROGRESS first, which also stops EcrPingThread from sending
 * registrations, and then start a FirstDataParser response timer of 10000 or 30000. Nothing in
 * this class clears that flag. startEcrPing and stopEcrPing manage one shared EcrPingThread held
 * in a static field.
 */
package lorbetro.dev.pos.fd;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrDialogResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrInitiateCommandRequest;
import lorbetro.dev.pos.fd.ecr.EcrInitiateTransactionRequest;
import lorbetro.dev.pos.fd.ecr.EcrRegistration00Request;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.hems.HemsSocketMessage;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class FirstDataCommandManager
{
    public static final String TAG = "FD_CMD";

    /**
     * Null when no ping thread exists. stopEcrPing resets it to null so the next start builds a
     * fresh thread, since a Java thread can be started only once.
     */
    private static EcrPingThread pingThread = null;


    public static void readLoyaltyCard()
    {
        Log.d(TAG, "read loyalty card()");

        // The flag is set before the send, so a ping cycle that wakes during the card read skips
        // its registration.
        HemsConfig.OPERATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrInitiateTransactionRequest ecrReq = new EcrInitiateTransactionRequest("VER");
        ecrReq.df1 = "00".getBytes();
        // The current receipt number, padded by Utils.zeroPad to width 10; purchase uses the same
        // df1 and df2 values.
        ecrReq.df2 = Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10).getBytes();

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        // Uses the 30000 timeout, longer than the 10000 used by purchase, void and reversal.
        FirstDataParser.startResponseTimer(30000);
    }


    public static void startTransaction(String amount, boolean fallback, boolean emveftDebit)
    {
        Log.d(TAG, "start transaction for " + amount + " with fallback = " + fallback);

        HemsConfig.OPERATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrInitiateTransactionRequest ecrReq = new EcrInitiateTransactionRequest("PUR");
        ecrReq.df1 = "00".getBytes();
        ecrReq.df2 = Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10).getBytes();
        // The amount goes out exactly as the caller formatted it, as its default-charset bytes,
        // with no checks here.
        ecrReq.df3 = amount.getBytes();
        ecrReq.df5 = XBTConfig.BASE_CURRENCY.getBytes();

        // Three flag bytes start at one shared value. fallback replaces only byte 0, emveftDebit
        // replaces only byte 1, and byte 2 is never changed here.
        ecrReq.df10 = new byte[] {(byte) -128,
                                  (byte) -128,
                                  (byte) -128 };
        if(fallback) {
            ecrReq.df10[0] = (byte) -126;
        }
        if(emveftDebit) {
            ecrReq.df10[1] = (byte) -64;
        }

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        FirstDataParser.startResponseTimer(10000);
    }


    public static void getHostList()
    {
        Log.d(TAG, "getHostList()");

        HemsConfig.OPERATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrInitiateCommandRequest ecrReq = new EcrInitiateCommandRequest("FUN");
        // getHostList and startSettlement both send the FUN command with df2 "0003"; they differ
        // in df4 and df5.
        ecrReq.df2 = "0003".getBytes();
        ecrReq.df4 = "A0".getBytes();
        ecrReq.df5 = "00".getBytes();

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        FirstDataParser.startResponseTimer(30000);
    }


    public static void startSettlement(byte acquirer)
    {
        Log.d(TAG, "startSettlement() for acquirer = " + (char) acquirer);

        HemsConfig.OPERATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrInitiateCommandRequest ecrReq = new EcrInitiateCommandRequest("FUN");
        ecrReq.df2 = "0003".getBytes();
        ecrReq.df4 = "28".getBytes();

        // Prefixing "00" gives a three-character string, and keeping the last two leaves "0" plus
        // the acquirer character. For example, acquirer 'A' gives "00A" and then "0A".
        String strAcq = "00" + (char) acquirer;
        strAcq = strAcq.substring(strAcq.length() - 2);
        Log.d(TAG, "str acquirer = " + strAcq);
        ecrReq.df5 = strAcq.getBytes();
        // Settlement carries the receipt number in df6, not df2 as the transaction requests do.
        ecrReq.df6 = Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10).getBytes();

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        FirstDataParser.startResponseTimer(30000);
    }


    public static void startInitialization()
    {
        Log.d(TAG, "startInitialization()");

        HemsConfig.OPERATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrInitiateCommandRequest ecrReq = new EcrInitiateCommandRequest("INI");
        ecrReq.df2 = "0003".getBytes();

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        FirstDataParser.startResponseTimer(30000);
    }


    public static void startVoid(String receiptNum, boolean emveft)
    {
        Log.d(TAG, "start void for + " + receiptNum);

        HemsConfig.OPERATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrInitiateTransactionRequest ecrReq = new EcrInitiateTransactionRequest("VOI");
        ecrReq.df1 = "00".getBytes();
        // Void pads the caller's receipt number rather than using XBTConfig.ECR_RECEIPT_NUM.
        ecrReq.df2 = Utils.zeroPad(receiptNum, 10).getBytes();

        // The middle byte starts from a different default than in purchase and reversal, and
        // emveft replaces it with its own value.
        ecrReq.df10 = new byte[] {(byte) -128,
                (byte) -124,
                (byte) -128};
        if(emveft) {
            ecrReq.df10[1] = (byte) -60;
        }

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        FirstDataParser.startResponseTimer(10000);
    }


    public static void startReversal(String receiptNum, boolean emveft)
    {
        Log.d(TAG, "start reversal for + " + receiptNum);

        HemsConfig.OPERATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrInitiateTransactionRequest ecrReq = new EcrInitiateTransactionRequest("REV");
        ecrReq.df1 = "00".getBytes();
        // Reversal, like void, takes its receipt number from the caller.
        ecrReq.df2 = Utils.zeroPad(receiptNum, 10).getBytes();

        ecrReq.df10 = new byte[] {(byte) -128,
                (byte) -128,
                (byte) -128};
        if(emveft) {
            ecrReq.df10[1] = (byte) -64;
        }

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        FirstDataParser.startResponseTimer(10000);
    }


    public static void registration00()
    {
        Log.d(TAG, "registration 00");
        // Only the registration flag is set; OPERATION_IN_PROGRESS is left alone and no response
        // timer is started.
        HemsConfig.REGISTRATION_IN_PROGRESS = true;
        Log.d(TAG, String.format("HEMS, registration = %b, operation = %b",
                HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));

        EcrRegistration00Request ecrReq = new EcrRegistration00Request("REG");
        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
    }


    public static void dialogResult(String nextStep, String df1, byte result, byte[] response)
    {
        Log.d(TAG, "dialog result()");

        // Unlike the transaction and command senders, this leaves OPERATION_IN_PROGRESS unchanged
        // but still restarts the 30000 response timer.
        EcrDialogResultRequest ecrReq = new EcrDialogResultRequest(nextStep);
        ecrReq.df1 = df1.getBytes();

        // df2 is the result byte followed by the response bytes. For example, result 1 with
        // response {5, 6} gives {1, 5, 6}. A null response or a null df1 throws
        // NullPointerException.
        byte[] df2 = new byte[response.length + 1];
        df2[0] = result;
        System.arraycopy(response, 0, df2, 1, response.length);
        ecrReq.df2 = df2;

        HemsSocketMessage msg = new HemsSocketMessage(HemsConfig.getEcrSocketNum(), ecrReq.getBytes());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
        FirstDataParser.startResponseTimer(30000);
    }


    public static void startEcrPing()
    {
        // An existing thread is reused, and only a never-started thread is started, so repeated
        // calls while pinging do nothing.
        if(pingThread == null) {
            pingThread = new EcrPingThread();
        }
        if(pingThread.getState() == Thread.State.NEW) {
            pingThread.start();
        }
    }


    public static void stopEcrPing()
    {
        if(pingThread != null) {
            pingThread.stopPing();
            // The interrupt cuts short the 50-second sleep, so the thread sees the cleared flags
            // and exits promptly instead of after a full wait.
            pingThread.interrupt();
            pingThread = null;
        }
    }
}
