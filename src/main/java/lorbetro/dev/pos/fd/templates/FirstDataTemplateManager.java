/*
 * Gates receipt rendering on the configured bank type. Each static method compares
 * XBTConfig.BANK_TYPE with the single BankType value it accepts. On a match it delegates to the
 * corresponding FDL_Templates method with the same arguments; otherwise it returns an empty
 * string. No state is kept, so the config value is read afresh on every call, and a blank result
 * can mean either another bank type or an empty rendering.
 */
package lorbetro.dev.pos.fd.templates;

import android.content.Context;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.dev.pos.fd.structures.Acquirer;
import lorbetro.dev.pos.fd.structures.HostTotals;
import lorbetro.dev.pos.fd.templates.fdl.FDL_Templates;
import lorbetro.utils.BankType;

public class FirstDataTemplateManager
{
    /**
     * Passes bDuplet as true. FDL_Templates forwards that flag only to the signature, combined and
     * extended-result renderers, so for other verification types the overload choice makes no
     * difference.
     */
    public static String TransactionSuccess(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {
        return TransactionSuccess(request, extendedRequest, true, context);
    }

    public static String TransactionSuccess(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, boolean bDuplet, Context context) {
        if (XBTConfig.BANK_TYPE == BankType.SEB)
            return FDL_Templates.TransactionSuccess(request, extendedRequest, bDuplet, context);
        else
            return "";
    }

    public static String TransactionFail(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {
        if (XBTConfig.BANK_TYPE == BankType.SEB)
            return FDL_Templates.TransactionFail(request, extendedRequest, context);
        else
            return "";
    }

    /**
     * The public names differ from their delegates: VoidSuccess and VoidFail call
     * FDL_Templates.TransactionVoidSuccess and TransactionVoidFail.
     */
    public static String VoidSuccess(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {
        if (XBTConfig.BANK_TYPE == BankType.SEB)
            return FDL_Templates.TransactionVoidSuccess(request, extendedRequest, context);
        else
            return "";
    }

    public static String VoidFail(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {
        if (XBTConfig.BANK_TYPE == BankType.SEB)
            return FDL_Templates.TransactionVoidFail(request, extendedRequest, context);
        else
            return "";
    }

    /**
     * Unlike every other entry point, settlement success takes no Context and forwards only the
     * acquirer and totals.
     */
    public static String SettlementSuccess(Acquirer acquirer, HostTotals totals) {
        if (XBTConfig.BANK_TYPE == BankType.SEB)
            return FDL_Templates.SettlementSuccess(acquirer, totals);
        else
            return "";
    }

    public static String SettlementFail(Acquirer acquirer, HostTotals totals, Context context) {
        if (XBTConfig.BANK_TYPE == BankType.SEB)
            return FDL_Templates.SettlementFail(acquirer, totals, context);
        else
            return "";
    }

}
