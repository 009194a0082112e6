package lorbetro.dev.pos.fd.hems;

import lorbetro.utils.Utils;

/**
 * Static connection state shared by all callers. A destination index of 0 means that link is not
 * open.
 */
public class HemsConfig {

    // Connection status
    public static final byte CONN_ECR   = 1;
    public static final byte CONN_BANK  = 2;
    public static final byte CONN_NO    = 3;

    public static byte ECR_DEST_IND;    // connection number for gateway client
    public static byte BANK_DEST_IND;   // connection number for bank socket

    private static final byte ECR_SOCKET = 0x00;    // actual socket to handle messages from gateway client (always 0)
    private static final byte BANK_SOCKET = 0x00;   // actual socket to handle messages from bank server (always 0)

    public static boolean REGISTRATION_IN_PROGRESS = false;
    public static boolean OPERATION_IN_PROGRESS = false;

    /**
     * Get the socket number for messages from the GateWay Client
     * @return Two-byte socket number
     */
    public static short getEcrSocketNum() {

        // Packs the gateway client's destination index together with the fixed socket byte, which
        // is always 0.
        return Utils.bytesToShort(ECR_DEST_IND, ECR_SOCKET);
    }

    public static boolean hasEcrConnection() {

        // This holds only while the destination index stays 0 until a connection number is
        // assigned.
        return ECR_DEST_IND != 0;
    }

    /**
     * Get the socket number for messages from the Bank
     * @return Two-byte socket number
     */
    public static short getBankSocketNum() {

        // Same packing as for the ECR, using the bank destination index.
        return Utils.bytesToShort(BANK_DEST_IND, BANK_SOCKET);
    }

    public static boolean hasBankConnection() {

        return BANK_DEST_IND != 0;
    }

    public static String getConnectionDescription() {

        return String.format("ECR = %b, BANK = %b", hasEcrConnection(), hasBankConnection());
    }
}
