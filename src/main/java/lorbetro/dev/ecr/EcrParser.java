/*
 * Handles an incoming cash-register message. It logs the message and returns at once on a one-byte
 * ACK or NAK. Any other message is decoded as a response frame, and the sender is answered with
 * ACK when decoding succeeds or with NAK when it fails.
 */
package lorbetro.dev.ecr;

import lorbetro.dev.ecr.commands.ControlBytes;
import lorbetro.dev.ecr.commands.TCframeResponse;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;

public class EcrParser {

    public static final String TAG = "ECR_PARSER";


    public static void parse(BluetoothCommand btCommand){

        Log.d(TAG, "ECR command detected!");

        Log.d(TAG, "COMMAND = " + Utils.binToPrintable(btCommand.data));


        // check ACK
        if (btCommand.data.length == 1) {
            if (btCommand.data[0] == ControlBytes.ERC_ACK) {
                Log.d(TAG, "ACK received!");
                return;
            }
        }


        // check NAK
        if (btCommand.data.length == 1) {
            if (btCommand.data[0] == ControlBytes.ERC_NAK) {
                Log.d(TAG, "NAK received!");
                return;
            }
        }


        // Returns null when the unescaped frame is shorter than 9 bytes or its checksum does not
        // match. The decoded fields are not used beyond this null check.
        TCframeResponse responseFrame = TCframeResponse.decodeData(btCommand.data);

        if (responseFrame != null) {

            EcrCommandMaker.sendAck();

        } else {

            EcrCommandMaker.sendNak();

        }


    }


}
