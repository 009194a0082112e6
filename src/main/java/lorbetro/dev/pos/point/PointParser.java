/*
 * Decodes framed messages from a payment terminal arriving over the Bluetooth link, acknowledges
 * them, and passes the decoded packets to registered listeners. parse takes a BluetoothCommand and
 * handles single-byte ACK, NAK and EOT frames. It aligns the frame on an STX byte and dispatches
 * on the command letters to one handler. Most handlers first verify the trailing two-byte checksum
 * with checkCRC, which also answers ACK or NAK, then split the body into numbered fields of a
 * Command object with parseDataFields. Bank-server traffic is delegated to POSServerConnection,
 * and the connect call runs on a separate thread kept for later interruption.
 */
package lorbetro.dev.pos.point;

import java.io.IOException;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.pos.point.commands.Command;
import lorbetro.dev.pos.point.commands.ConnectionRequest;
import lorbetro.dev.pos.point.commands.GetLoyaltyCardData;
import lorbetro.dev.pos.point.commands.GetStateResponse;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.dev.pos.point.commands.Packet9;
import lorbetro.dev.pos.point.commands.PacketF;
import lorbetro.dev.pos.point.commands.PacketFR;
import lorbetro.dev.pos.point.commands.PacketYR;
import lorbetro.dev.pos.point.commands.SendDataRequest;
import lorbetro.dev.pos.point.commands.StatusInfoMessage;
import lorbetro.dev.pos.point.interfaces.BatchStateInterface;
import lorbetro.dev.pos.point.interfaces.LoyaltyStateInterface;
import lorbetro.dev.pos.point.interfaces.POSInformationReceiver;
import lorbetro.dev.pos.point.interfaces.PointTransactionStateInterface;
import lorbetro.dev.pos.point.network.POSServerConnection;
import lorbetro.dev.pos.point.templates.PosTemplateManager;
import lorbetro.log.Log;
import lorbetro.utils.BankType;
import lorbetro.utils.Base64;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

/**
 * Парсер протокола обмена с точками
 */
public class PointParser {
    public static final String TAG = "POS";
    /**
     * Each listener kind has one static slot for the whole process: a set call replaces the
     * previous listener, a remove call clears it, and every dispatch below checks for null, so a
     * kind with no listener is skipped.
     */
    private static POSInformationReceiver posInformationReceiver;
    private static PointTransactionStateInterface transactionStateReceiver;
    private static BatchStateInterface batchStateReceiver;
    private static LoyaltyStateInterface loyaltyStateReceiver;

    /**
     * Holds the thread started by the latest connection request so a disconnect request can
     * interrupt it; each new connection request overwrites the reference.
     */
    private static Thread bankConnectionThread;

    public static void setPosInformationReceived(POSInformationReceiver receiver) {
        posInformationReceiver = receiver;
    }

    public static void removePosInformationReceiver() {
        posInformationReceiver = null;
    }

    public static void setTransactionStateReceiver(PointTransactionStateInterface receiver) {
        transactionStateReceiver = receiver;
    }

    public static void removeTransactionStateReceiver() {
        transactionStateReceiver = null;
    }

    public static void setBatchStateInterface(BatchStateInterface receiver) {
        batchStateReceiver = receiver;
    }

    public static void removeBatchStateReceiver() {
        batchStateReceiver = null;
    }

    public static void setLoyaltyStateInterface(LoyaltyStateInterface receiver) {
        loyaltyStateReceiver = receiver;
    }

    public static void removeLoyaltyStateInterface() {
        loyaltyStateReceiver = null;
    }

    /**
     * ACK (0x06) and NAK (0x15) arrive as lone bytes and need no reply, so they are only logged
     * and dropped before any checksum or field handling.
     */
    public static void parse(BluetoothCommand cmd) {
        Log.d(TAG, "POS command detected");
        /* Костыль на проверку на воинстве ACK и NAK */
        if (cmd.data.length == 1 && cmd.data[0] == 6) {
            Log.d(TAG, "ACK received!");
            return;
        }

        if (cmd.data.length == 1 && cmd.data[0] == 21) {
            Log.d(TAG, "NAK received!");
            return;
        }

        // Finds the position of the last STX (0x02) byte; if it is not at position 0 the frame is
        // cut to start there, e.g. 02 35 ... 02 42 ... keeps only the part from the second 02,
        // which is then handled as a 'B' frame.
        int sTxIndex = 0;
        for (int i = 0; i < cmd.data.length; i++) {
            if (cmd.data[i] == (byte) 2) {
                sTxIndex = i;
            }
        }
        if (sTxIndex != 0) {
            Log.w(TAG, "Multiple <STX> occurences. Trimm command.");
            byte[] newCmd = new byte[cmd.data.length - sTxIndex];
            System.arraycopy(cmd.data, sTxIndex, newCmd, 0, cmd.data.length - sTxIndex);
            cmd.data = newCmd;
        }

        // The byte after STX is an ASCII command letter: 0x35 '5', 0x39 '9', 0x42 'B', 0x46 'F',
        // 0x32 '2', 0x57 'W', 0x5A 'Z', 0x58 'X', 0x59 'Y', 0x49 'I'; some letters also need a
        // third byte, 'R' (0x52) or 'A' (0x41), and without it the frame is dropped with no
        // checksum check and no ACK or NAK.
        if (cmd.data.length > 1 && cmd.data[0] == (byte) 0x02) {
            switch (cmd.data[1]) {
                case 0x35:
                    processOperationResult(cmd);
                    break;
                case 0x39:  // printing request from terminal
                    dataPrintingRequest(cmd);
                    break;
                case 0x42:  // state info from terminal
                    parseGetStateResponse(cmd);
                    break;
                case 0x46:
                    // 'F' followed by 'R' is an input request; 'F' with any other third byte, or
                    // with none, is treated as batch totals.
                    if (cmd.data.length > 2 && cmd.data[2] == (byte) 0x52) { // input request
                        parseInputRequest(cmd);
                    } else { // Batch summary results
                        parseBatchTotals(cmd);
                    }
                    break;
                case 0x32: // just text information
                    parseStatusInfoMessage(cmd);
                    break;
                case 0x57: // <STX>+WR
                    if (cmd.data.length > 2 && cmd.data[2] == (byte) 0x52) {
                        parseConnectionRequest(cmd);
                    }
                    break;
                case 0x5A:  // disconnect from bank server
                    if (cmd.data.length > 2 && cmd.data[2] == (byte) 0x52) {
                        parseDisconnectRequest(cmd);
                    }
                    break;
                case 0x58: // send data request from terminal
                    if (cmd.data.length > 2 && cmd.data[2] == (byte) 0x52) {
                        parseSendDataRequest(cmd);
                    }
                    break;
                case 0x59: // recieve data request from terminal
                    if (cmd.data.length > 2 && cmd.data[2] == (byte) 0x52) {
                        parseReceiveDataRequest(cmd);
                    }
                    break;
                case 0x49:
                    if (cmd.data.length > 2 && cmd.data[2] == (byte) 0x41) {
                        parseLoyaltyCardData(cmd);
                    }
                    break;
                default:
                    Log.w(TAG, "Unknown command!");
                    break;
            }

        } else if (cmd.data.length == 1 && cmd.data[0] == (byte) 0x04) {    // end of transaction
            parseEndOfTransaction();
        } else {
            Log.w(TAG, "Unable to parse command!");
        }
    }

    private static void parseGetStateResponse(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        GetStateResponse stateResponse = new GetStateResponse();
        parseDataFields(stateResponse, cmd.data);

        // The parsed state goes to up to three listeners before data field 4 is stored as the
        // terminal version in XBTConfig.
        if (transactionStateReceiver != null) {
            transactionStateReceiver.updateTerminalState(stateResponse);
        }

        if (batchStateReceiver != null) {
            batchStateReceiver.updateTerminalState(new String(stateResponse.df1));
        }

        if (loyaltyStateReceiver != null) {
            loyaltyStateReceiver.updateTerminalState(new String(stateResponse.df1));
        }

        Log.d(TAG, "CMD:\n" + stateResponse.toString());

        XBTConfig.TERMINAL_VERSION = new String(stateResponse.df4);
    }

    private static void parseEndOfTransaction() {
        Log.w(TAG, "CMD: EOT");
        // Only the transaction and batch listeners are told of EOT; the loyalty listener is not.
        if (transactionStateReceiver != null) {
            transactionStateReceiver.endOfTransaction();
        }

        if (batchStateReceiver != null) {
            batchStateReceiver.endOfTransaction();
        }
    }

    private static void parseStatusInfoMessage(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        StatusInfoMessage statusInfoMessage = new StatusInfoMessage();
        parseDataFields(statusInfoMessage, cmd.data);
        Log.d(TAG, "CMD:\n" + statusInfoMessage.toString());

        if (transactionStateReceiver != null) {
            // Field 1 is decoded with the windows-1257 charset, and the same text goes to every
            // registered listener.
            transactionStateReceiver.updateTransactionState(Utils.bytesToString(statusInfoMessage.df1, "windows-1257"));
        }

        if (batchStateReceiver != null) {
            batchStateReceiver.statusInfoMessage(Utils.bytesToString(statusInfoMessage.df1, "windows-1257"));
        }

        if (loyaltyStateReceiver != null) {
            loyaltyStateReceiver.statusInfoMessage(Utils.bytesToString(statusInfoMessage.df1, "windows-1257"));
        }
    }

    private static void parseInputRequest(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        PacketFR packetFR = new PacketFR();
        parseDataFields(packetFR, cmd.data);

        Log.d(TAG, "CMD:\n" + packetFR.toString());

        if (transactionStateReceiver != null) {
            transactionStateReceiver.inputRequest(packetFR);
        }

    }

    private static void parseBatchTotals(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        PacketF packetF = new PacketF();
        parseDataFields(packetF, cmd.data);

        Log.d(TAG, "CMD:\n" + packetF.toString());

        if (batchStateReceiver != null) {
            batchStateReceiver.batchTotalsResult(packetF);
        }

        // A receipt is built here only when POS_TERMINAL is 1 and the bank type is SWED: data
        // field 1 equal to "000" selects the success template, any other value the failure
        // template, and the text is both saved through BatchFileManager and printed.
        if (XBTConfig.POS_TERMINAL == 1 && XBTConfig.BANK_TYPE == BankType.SWED)
        {
            String check;
            if (new String(packetF.getDataField(1)).equals("000")) {
               check = PosTemplateManager.BatchSuccess(packetF);
            } else {
               check = PosTemplateManager.BatchFail(packetF);
            }
            BatchFileManager.saveToFile(check);
            PrinterController.print(check);
        }
    }

    private static void processOperationResult(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        Packet5 packet5 = new Packet5();
        parseDataFields(packet5, cmd.data);
        Log.d(TAG, "CMD:\n" + packet5.toString());

        // Data field 1 equal to "000" marks success; both branches confirm the operation to the
        // terminal with code "0", but only on success does field 4 go to the POS listener and
        // fields 28 and 2, joined by a newline, go to the transaction listener as status text
        // before the result.
        if (new String(packet5.getDataField(1)).equals("000")) {
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.operationConfirmation("0")));

            if (posInformationReceiver != null) {
                posInformationReceiver.creditCardReceived(new String(packet5.getDataField(4)));
            }

            if (transactionStateReceiver != null) {
                transactionStateReceiver.updateTransactionState(String.format("%s\n%s", Utils.bytesToString(packet5.getDataField(28), "windows-1257"), Utils.bytesToString(packet5.getDataField(2), "windows-1257")));
                transactionStateReceiver.transactionResult(packet5);
            }
        } else {
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.operationConfirmation("0")));
            if (transactionStateReceiver != null) {
                transactionStateReceiver.transactionResult(packet5);
            }
        }
    }

    /**
     * Unlike the other handlers this one is public; the packet goes to both the transaction and
     * the batch listener.
     */
    public static void dataPrintingRequest(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        Packet9 packet9 = new Packet9();
        parseDataFields(packet9, cmd.data);

        // For the SWED bank type the packet contents are kept out of the log and only a
        // placeholder line is written.
        if (XBTConfig.BANK_TYPE == BankType.SWED) {
            Log.d(TAG, "CMD: Packet #9 (printing request) [no logs for this packet]");
        } else {
            Log.d(TAG, "CMD:\n" + packet9.toString());
        }

        if (transactionStateReceiver != null) {
            transactionStateReceiver.printRequest(packet9);
        }

        if (batchStateReceiver != null) {
            batchStateReceiver.printRequest(packet9);
        }
    }

    private static void parseConnectionRequest(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        final ConnectionRequest cr = new ConnectionRequest();
        parseDataFields(cr, cmd.data);
        Log.d(TAG, "CMD:\n" + cr.toString());

        // The connect call runs on its own named thread, so parse returns at once instead of
        // blocking until connectToServer finishes.
        bankConnectionThread = new Thread("BANK CONNECTION") {
            @Override
            public void run() {
                POSServerConnection.connectToServer(cr);
            }
        };
        bankConnectionThread.start();
    }

    private static void parseSendDataRequest(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        SendDataRequest sd = new SendDataRequest();
        parseDataFields(sd, cmd.data);
        Log.d(TAG, "CMD:\n" + sd.toString());
        try {
            // Data field 2 holds Base64 text; it is decoded and sent to the bank server, and only
            // then does the terminal get a response echoing field 1 with code "0"; an IOException
            // while decoding skips both the send and the response.
            byte[] data = Base64.decode(sd.df2);
            Log.d(TAG, "Decoded string: " + new String(data));
            POSServerConnection.sendData(data);
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.sendDataResponse(sd.df1, "0")));
        } catch (IOException e) {
            Log.e(TAG, "Error decoding Base64");
        }
    }

    private static void parseReceiveDataRequest(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        PacketYR yr = new PacketYR();
        parseDataFields(yr, cmd.data);
        Log.d(TAG, "CMD:\n" + yr.toString());
        try {
            // Reads from the bank server up to the packet's maximum length, Base64-encodes the
            // bytes and builds the reply with field 1; any exception here is logged and the
            // terminal gets no reply.
            byte[] data = POSServerConnection.receive(5, yr.getMaxLength());
            Log.d(TAG, "Data length = " + data.length);
            byte[] response = PointCommandManager.receiveDataResponse(yr.getDataField(1), "0", Base64.encodeBytes(data));
            Log.d(TAG, "Packet YA length = " + response.length);
            // Replies under 3000 bytes go out as one command; larger ones are cut into 3000-byte
            // pieces, each wrapped by makeCommand separately, e.g. 7000 bytes go out as 3000, 3000
            // and 1000.
            if (response.length < 3000) {
                XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, response));
            } else {
                int size = 3000;
                byte[] smallPack;
                byte[] bigPack = response;
                int offset = 0;
                // offset grows by exactly the size of each piece and the last piece takes only the
                // remainder, so offset ends equal to the array length and the loop stops.
                while (offset != bigPack.length) {
                    if (bigPack.length - offset >= size) {
                        smallPack = new byte[size];
                        System.arraycopy(bigPack, offset, smallPack, 0, size);
                        offset += size;
                    } else {
                        smallPack = new byte[bigPack.length - offset];
                        System.arraycopy(bigPack, offset, smallPack, 0, smallPack.length);
                        offset += smallPack.length;
                    }
                    Log.w("SHIT", "Split package!!!");
                    XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, smallPack));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erorr receiving data", e);
        }
    }

    private static void parseDisconnectRequest(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        Log.d(TAG, "CMD: disconnect request");
        // Closes the server connection first, then interrupts the connect thread and clears the
        // reference, so a repeated disconnect finds no thread to interrupt.
        POSServerConnection.disconnectFromServer();

        // stop the connection thread
        if (bankConnectionThread != null) {
            bankConnectionThread.interrupt();
            bankConnectionThread = null;
        }
    }

    private static void parseLoyaltyCardData(BluetoothCommand cmd) {
        if (!checkCRC(cmd.data)) {
            return;
        }

        GetLoyaltyCardData loyaltyCardData = new GetLoyaltyCardData();
        parseDataFields(loyaltyCardData, cmd.data);
        // Called after parseDataFields, so it works on the filled fields.
        loyaltyCardData.parseLoyaltyData();
        Log.d(TAG, "CMD:\n" + loyaltyCardData.toString());
        Log.d(TAG, "Status code: " + loyaltyCardData.getStatusCode());

        // The first character of data field 2 is the status; '7' cancels the card reading, and
        // since '7' is not a retry code, the card-number branch below runs for it too.
        if (loyaltyCardData.df2[0] == '7') {
            if (loyaltyStateReceiver != null) {
                loyaltyStateReceiver.cancelLoyaltyCardReading();
            }
        }

        // Status '2', '3' or '5' asks the listener to repeat the reading; any other status
        // delivers a card number, from field 4 when it is non-empty, otherwise from
        // getLHVCardNumber when field 5 is present; with neither, no listener is called.
        if (loyaltyCardData.df2[0] == '2' || loyaltyCardData.df2[0] == '3' || loyaltyCardData.df2[0] == '5') {
            if (loyaltyStateReceiver != null) {
                loyaltyStateReceiver.requestRepeat();
            }
        } else {
            if (loyaltyCardData.df4 != null && loyaltyCardData.df4.length != 0) {
                String cardNumber = new String(loyaltyCardData.df4);

                if (cardNumber.equals("")) {
                    if (loyaltyStateReceiver != null) {
                        loyaltyStateReceiver.requestRepeat();
                    }
                    return;
                }

                if (loyaltyStateReceiver != null) {
                    loyaltyStateReceiver.loyaltyCardReceived(cardNumber);
                }
            }

            if ((loyaltyCardData.df4 == null || loyaltyCardData.df4.length == 0) && loyaltyCardData.df5 != null) {
                if (loyaltyStateReceiver != null) {
                    loyaltyStateReceiver.loyaltyCardReceived(loyaltyCardData.getLHVCardNumber());
                }
            }
        }
    }

    /**
     * Needs at least two bytes; the checksum from calcCrc over all but the last two bytes must
     * equal those two bytes, e.g. a 10-byte frame is checked over bytes 0 to 7 against bytes 8 and
     * 9. The terminal is answered ACK on a match and NAK otherwise, so each handler's call here
     * also acknowledges the frame.
     */
    private static boolean checkCRC(byte[] data) {
        if (data == null || data.length < 2) {
            Log.d(TAG, "CRC NOT OK");
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.NAK()));
            return false;
        }
        byte[] newData = new byte[data.length - 2];
        System.arraycopy(data, 0, newData, 0, newData.length);

        byte[] crc = PointCommandManager.calcCrc(newData, newData.length);

        if (crc[0] == data[data.length - 2] && crc[1] == data[data.length - 1]) {
            Log.d(TAG, "CRC OK");
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.ACK()));
            return true;
        } else {
            Log.d(TAG, "CRC NOT OK");
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.NAK()));
            return false;
        }
    }

    /**
     * STX bytes are skipped and other bytes gather until FS (0x1C) or ETX (0x03); each gathered
     * run becomes the next numbered parameter from 0. E.g. 02 'B' 1C 'a' 'b' 03 c1 c2 gives field
     * 0 "B" and field 1 "ab", while the checksum bytes after ETX stay in the buffer and are never
     * stored; adjacent separators give an empty field.
     */
    private static void parseDataFields(Command cmd, byte[] data) {
        byte[] cache = new byte[data.length];
        byte[] fieldData;
        int index = 0;
        int dataIndex = 0;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 0x02) {
                continue;
            }

            if (data[i] != (byte) 0x1C && data[i] != (byte) 0x03) {
                cache[index] = data[i];
                index++;
            } else {
                fieldData = new byte[index];
                System.arraycopy(cache, 0, fieldData, 0, fieldData.length);
                cmd.setParameter(dataIndex, fieldData);
                dataIndex++;
                index = 0;
            }

        }
    }
}
