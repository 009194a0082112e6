/*
 * Builds printable receipt text for transaction, void and batch outcomes according to the
 * configured bank type. Every method returns an empty string unless XBTConfig.BANK_TYPE is SEB, in
 * which case it forwards the packet to the matching FDL_Templates method and returns that text
 * unchanged.
 */
package lorbetro.dev.pos.point.templates;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.dev.pos.point.commands.PacketF;
import lorbetro.dev.pos.point.templates.fdl.FDL_Templates;
import lorbetro.utils.BankType;

public class PosTemplateManager {

    public static String TransactionSuccess(Packet5 packet) {
        String receipt = "";

        // Any other bank type leaves the receipt empty, so callers must handle an empty string.
        if (XBTConfig.BANK_TYPE == BankType.SEB)
            receipt = FDL_Templates.TransactionSuccess(packet);

        return receipt;
    }

    public static String TransactionFail(Packet5 packet) {
        String receipt = "";

        if (XBTConfig.BANK_TYPE == BankType.SEB)
            receipt = FDL_Templates.TransactionFail(packet);

        return receipt;
    }



    //TransactionVoid
    public static String TransactionVoidSuccess(Packet5 packet) {
        String receipt = "";

        if (XBTConfig.BANK_TYPE == BankType.SEB)
            receipt = FDL_Templates.TransactionVoidSuccess(packet);

        return receipt;
    }

    public static String TransactionVoidFail(Packet5 packet) {
        String receipt = "";

        if (XBTConfig.BANK_TYPE == BankType.SEB)
            receipt = FDL_Templates.TransactionVoidFail(packet);

        return receipt;
    }


    //Batch
    public static String BatchSuccess(PacketF packet) {
        String receipt = "";

        if (XBTConfig.BANK_TYPE == BankType.SEB)
            receipt = FDL_Templates.BatchSuccess(packet);

        return receipt;
    }

    public static String BatchFail(PacketF packet) {
        String receipt = "";

        if (XBTConfig.BANK_TYPE == BankType.SEB)
            receipt = FDL_Templates.BatchFail(packet);

        return receipt;
    }
}
