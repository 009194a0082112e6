/*
 * Static entry point for talking to the pinpad. It builds InpasMessages for sale, void, batch and
 * host-link replies and hands them to a single InpasQueue worker, which sends them one at a time.
 * sendDataToPos, ACK and NAK write through XbtService with command type 2, and the parser feeds
 * incoming ACK and NAK bytes back to the worker through processAckNak. initializeQueue must run
 * before processAckNak or any method that enqueues, because those use the worker without a null
 * check.
 */
package lorbetro.dev.pos.inpas;

import android.util.Log;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.inpas.commands.InpasMessage;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class InpassCommandManager {

    private static final String TAG = InpassCommandManager.class.getSimpleName();
    private static InpasQueue queueThread = null;

    /**
     * A second call keeps the running thread but drops its pending messages and any message still
     * awaiting ACK.
     */
    public static void initializeQueue() {
        Log.d(TAG, "initialize queue");
        if(queueThread == null) {
            Log.d(TAG, "create new queue");
            queueThread = new InpasQueue();
            queueThread.start();
        } else {
            Log.d(TAG, "clear existing queue");
            queueThread.clearQueue();
        }
    }

    /**
     * Stopping interrupts the worker, and the next initializeQueue call then starts a fresh
     * thread.
     */
    public static void terminateQueue() {
        Log.d(TAG, "terminating queue");
        if(queueThread != null) {
            Log.d(TAG, "terminating queue thread");
            queueThread.terminate();
            queueThread = null;
        }
    }


    public static void processAckNak(byte b) {
        queueThread.acknak(b);
    }

    private static void enqueueData(InpasMessage msg) {
        Log.d(TAG, "enqueue command");
        queueThread.put(msg);
    }

    /**
     * Sends immediately without queuing; the worker calls this for first sends and for resends.
     */
    public static void sendDataToPos(InpasMessage msg) {
        Log.d(TAG, "SND: " + msg.toString());
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, msg.getBytes()));
    }
    
    /**
     * The single bytes 6 and 21 are the same values InpasParser reads as ACK and NAK.
     */
    public static void ACK() {
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, new byte[] { 6 }));
    }
    
    public static void NAK() {
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, new byte[] { 21 }));
    }

    public static void sale(String amount) {
        InpasMessage msg = new InpasMessage();
        msg.setTransactionAmount(amount);
        msg.setCurrencyCode(XBTConfig.BASE_CURRENCY);
        msg.setCardInputType(3);
        msg.setDateTimeTablet(Utils.getInpasDateTime());
        msg.setOperationCode(1);
        msg.setTransactionNumber(XBTConfig.ECR_RECEIPT_NUM);
        msg.setDeviceId(XBTConfig.INPAS_PINPAD_ID);
        enqueueData(msg);
    }

    public static void makeVoid(String amount) {
        InpasMessage msg = new InpasMessage();
        msg.setTransactionAmount(amount);
        msg.setCurrencyCode(XBTConfig.BASE_CURRENCY);
        msg.setCardInputType(3);
        msg.setDateTimeTablet(Utils.getInpasDateTime());
        msg.setOperationCode(4);
        msg.setTransactionNumber(XBTConfig.ECR_RECEIPT_NUM);
        msg.setDeviceId(XBTConfig.INPAS_PINPAD_ID);
        // Marks the void as reversing operation 1, the sale.
        msg.setOriginalOperationCode(1);
        enqueueData(msg);
    }

    public static void Batch() {
        InpasMessage msg = new InpasMessage();
        msg.setDateTimeTablet(Utils.getInpasDateTime());
        msg.setOperationCode(59);
        msg.setTransactionNumber(XBTConfig.ECR_RECEIPT_NUM);
        msg.setDeviceId(XBTConfig.INPAS_PINPAD_ID);
        enqueueData(msg);
    }

    /**
     * Field 65 set to 16 matches the connect/disconnect user command the parser handles, and field
     * 67 carries the status: 0 for true, 1 for false.
     */
    public static void hostConnectDisconnect(boolean isConnected) {
        Log.d(TAG, "Sending host connected " + isConnected);
        InpasMessage msg = new InpasMessage();
        msg.setOperationCode(63);
        msg.setField(65, String.valueOf(16).getBytes());
        if(isConnected) {
            msg.setField(67, String.valueOf(0).getBytes());
        } else {
            msg.setField(67, String.valueOf(1).getBytes());
        }
        enqueueData(msg);
    }

    /**
     * Uses user command 17, the data exchange command, with the same 0/1 status convention in
     * field 67.
     */
    public static void confirmationDataSent(boolean isDataSent) {
        Log.d(TAG, "confirmation data sent " + isDataSent);
        InpasMessage msg = new InpasMessage();
        msg.setOperationCode(63);
        msg.setField(65, String.valueOf(17).getBytes());
        if(isDataSent) {
            msg.setField(67, String.valueOf(0).getBytes());
        } else {
            msg.setField(67, String.valueOf(1).getBytes());
        }
        enqueueData(msg);
    }

    /**
     * Also user command 17; when data is non-null, the host's bytes travel in field 70, the same
     * field the device uses for outbound data.
     */
    public static void hostReceivedData(boolean isReceived, byte[] data) {
        Log.d(TAG, "Sending host received data " + isReceived);
        InpasMessage msg = new InpasMessage();
        msg.setOperationCode(63);
        msg.setField(65, String.valueOf(17).getBytes());
        if(isReceived) {
            msg.setField(67, String.valueOf(0).getBytes());
        } else {
            msg.setField(67, String.valueOf(1).getBytes());
        }
        if(data != null)
            msg.setField(70, data);
        enqueueData(msg);
    }
}
