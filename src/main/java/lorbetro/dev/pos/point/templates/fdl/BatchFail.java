/*
 * Formats the receipt printed when a batch report cannot be sent: a fixed message, the code from
 * data field 1 and the terminal version, each line started by a carriage return, then six carriage
 * returns of trailing feed.
 */
package lorbetro.dev.pos.point.templates.fdl;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.commands.PacketF;
import lorbetro.utils.Utils;

public class BatchFail {

    public static String PinVerifiedtoString(PacketF p) {
        StringBuffer sb = new StringBuffer();

        //FAILED BATCH HEADER
        StringBuffer header = new StringBuffer();
        header.append("\r\rAtskaiti nevar nosūtīt!");
        String kods = "Kods - " + new String(p.getDataField(1));
        header.append("\r" + Utils.shiftLeft(kods, Utils.pad(kods.length())));

        header.append("\r\r" + Utils.shiftLeft(XBTConfig.TERMINAL_VERSION, Utils.pad(XBTConfig.TERMINAL_VERSION.length())));
        sb.append(header);
        sb.append("\r\r\r\r\r\r");


        return sb.toString();
    }
}
