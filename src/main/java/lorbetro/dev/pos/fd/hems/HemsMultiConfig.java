package lorbetro.dev.pos.fd.hems;

import lorbetro.utils.Utils;

/**
 * Variant that tracks a single current connection kind instead of one flag per link. It starts at
 * CONN_NO.
 */
public class HemsMultiConfig {

    // Connection status
    public static final byte CONN_ECR   = 1;
    public static final byte CONN_BANK  = 2;
    public static final byte CONN_NO    = 3;

    public static byte ECR_DEST_IND;    // connection number for gateway client
    public static byte BANK_DEST_IND;   // connection number for bank socket

    private static final byte ECR_SOCKET = 0x00;    // actual socket to handle messages from gateway client (always 0)
    private static final byte BANK_SOCKET = 0x00;   // actual socket to handle messages from bank server (always 0)

    public static byte connection = CONN_NO;

    /**
     * Get the socket number for messages from the GateWay Client
     * @return Two-byte socket number
     */
    public static short getEcrSocketNum() {

        return Utils.bytesToShort(ECR_DEST_IND, ECR_SOCKET);
    }

    /**
     * Get the socket number for messages from the Bank
     * @return Two-byte socket number
     */
    public static short getBankSocketNum() {

        return Utils.bytesToShort(BANK_DEST_IND, BANK_SOCKET);
    }

    /**
     * Values outside the three CONN_ constants are still described, as unknown, rather than
     * rejected.
     */
    public static String getConnectionDescription() {

        String desc;

        switch(connection) {
            case CONN_NO:

                desc = connection + " - NO CONNECTION";
                break;

            case CONN_ECR:

                desc = connection + " - ECR";
                break;

            case CONN_BANK:

                desc = connection + " - BANK";
                break;

            default:

                desc = connection + " - UNKNOWN CONNECTION";
                break;
        }

        return desc;
    }
}
