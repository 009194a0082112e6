/*
 * Turns an authorization, void or settlement result into receipt text by choosing a renderer
 * class. For transaction and void results the choice has two levels: a present extended result
 * always goes to GeneralTemplate, and without one the request's cardholder verification character
 * picks a per-verification renderer method. In both cases, XBTConfig.FD_LOCALE equal to "lt" swaps
 * in the same-named class from the lt subpackage. Settlement results skip the verification step
 * and branch on locale alone. Each method starts from an empty string, which is returned unchanged
 * when no branch matches.
 */
package lorbetro.dev.pos.fd.templates.fdl;

import android.content.Context;
import android.text.TextUtils;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.dev.pos.fd.structures.Acquirer;
import lorbetro.dev.pos.fd.structures.HostTotals;
import lorbetro.log.Log;

public class FDL_Templates {
    /**
     * Log tag shared by every warning written below, so all branch traces from this class can be
     * filtered together.
     */
    private final static String TAG="FDL_Templates";
    
    /**
     * All members are static and the class holds no instance state, so creating an instance adds
     * nothing.
     */
    public FDL_Templates() {
    }

    /**
     * With no extended result, the verification character selects one of five renderers: P, S, C,
     * a single space, or D. Any other character leaves the result empty. When an extended result
     * exists, request and extendedRequest both go to GeneralTemplate unchanged. Only the S and C
     * renderers, and the extended path, receive bDuplet.
     */
    public static String TransactionSuccess(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, boolean bDuplet, Context context) {
        String temp="";
        if(extendedRequest==null) {
            String v=request.CardholderVerificationCharacter();
            if(v.equals("P")) {
                Log.w(TAG, "TRANSACTION (CHIP)");
                // TextUtils.isEmpty runs before equals so that a null or empty FD_LOCALE falls
                // through to the default-package renderer instead of throwing. Only the exact
                // lowercase value "lt" selects the lt subpackage. The same guard is repeated in
                // every branch of this class.
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionSuccess.PinVerifiedtoString(request);
                else
                    temp = TransactionSuccess.PinVerifiedtoString(request);
            }
            else if(v.equals("S")) {
                // Swipe and combined verification are the branches that pass bDuplet on, so the
                // copy-related behaviour of those two renderers depends on the caller's flag.
                Log.w(TAG, "TRANSACTION (SWIPE)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionSuccess.SignatureVerifiedtoString(request, bDuplet);
                else
                    temp = TransactionSuccess.SignatureVerifiedtoString(request, bDuplet);
            }
            else if(v.equals("C")) {
                Log.w(TAG, "TRANSACTION (COMBINED)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionSuccess.CombinedVerifiedtoString(request, bDuplet);
                else
                    temp = TransactionSuccess.CombinedVerifiedtoString(request, bDuplet);
            }
            else if(v.equals(" ")) {
                // The single space character is matched literally; an empty string or a longer
                // blank string matches nothing and yields an empty receipt.
                Log.w(TAG, "TRANSACTION (No VERIFICATION)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionSuccess.NoVerificationToString(request);
                else
                    temp = TransactionSuccess.NoVerificationToString(request);
            }
            else if(v.equals("D")) {
                // Device verification is handled only in this success path. The fail and void
                // methods have no D branch, so for them a D character produces an empty string.
                Log.w(TAG, "TRANSACTION (DEVICE)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionSuccess.DeviceVerifiedtoString(request);
                else
                    temp = TransactionSuccess.DeviceVerifiedtoString(request);
            }
        }
        else
        {
            // Here the verification character is not inspected; GeneralTemplate reads it itself
            // and builds the whole receipt from both requests.
            Log.w(TAG, "SUCCESS TRANSACTION (extended authorization result");

            if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                temp = lorbetro.dev.pos.fd.templates.fdl.lt.GeneralTemplate.ReceiptToString(request, extendedRequest, bDuplet, context);
            else
                temp = GeneralTemplate.ReceiptToString(request, extendedRequest, bDuplet, context);
        }
        // temp is still "" when extendedRequest is null and the character matched none of the five
        // branches above.
        return temp;
    }

    /**
     * Mirrors TransactionSuccess, but the four recognised characters (P, S, C and space) all route
     * to the same PinVerifiedtoString fail renderer; only the log text differs. There is no
     * bDuplet parameter, and the renderers here take the Context as well.
     */
    public static String TransactionFail(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {
        String temp="";
        if(extendedRequest==null) {
            String v=request.CardholderVerificationCharacter();
            if(v.equals("P")) {
                Log.w(TAG, "FAILED TRANSACTION (CHIP)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionFail.PinVerifiedtoString(request, context);
            }
            else if(v.equals("S")) {
                // Swipe, combined and no-verification failures reuse the PIN-verified fail
                // renderer. A distinct layout for one of them therefore needs its own renderer
                // call in that branch.
                Log.w(TAG, "FAILED TRANSACTION (SWIPE)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionFail.PinVerifiedtoString(request, context);
            }
            else if(v.equals("C")) {
                Log.w(TAG, "FAILED TRANSACTION (COMBO)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionFail.PinVerifiedtoString(request, context);
            }
            else if(v.equals(" ")) {
                Log.w(TAG, "FAILED TRANSACTION (Verification is not required)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionFail.PinVerifiedtoString(request, context);
            }

        }
        else
        {
            Log.w(TAG, "FAILED TRANSACTION (extended authorization result");

            // The three-argument GeneralTemplate overload fixes bDuplet to true. GeneralTemplate
            // reads that flag only when request.Approve() is "Y", so on a declined result it has
            // no effect.
            if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                temp = lorbetro.dev.pos.fd.templates.fdl.lt.GeneralTemplate.ReceiptToString(request, extendedRequest, context);
            else
                temp = GeneralTemplate.ReceiptToString(request, extendedRequest, context);
        }
        return temp;
    }
    
    /**
     * Same dispatch as the fail path, but TransactionVoid.PinVerifiedtoString takes only the
     * request. It serves every recognised character, so void receipts do not vary by verification
     * method.
     */
    public static String TransactionVoidSuccess(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {
        String temp="";
        if(extendedRequest==null) {
            String v=request.CardholderVerificationCharacter();
            if(v.equals("P")) {
                Log.w(TAG, "VOID TRANSACTION (CHIP)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoid.PinVerifiedtoString(request);
                else
                    temp = TransactionVoid.PinVerifiedtoString(request);
            }
            else if(v.equals("S")) {
                Log.w(TAG, "VOID TRANSACTION (SWIPE)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoid.PinVerifiedtoString(request);
                else
                    temp = TransactionVoid.PinVerifiedtoString(request);
            }
            else if(v.equals("C")) {
                Log.w(TAG, "VOID TRANSACTION (COMBO)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoid.PinVerifiedtoString(request);
                else
                    temp = TransactionVoid.PinVerifiedtoString(request);
            }
            // v holds one value, so this standalone check cannot match together with the branches
            // above; at most one renderer runs per call.
            if(v.equals(" ")) {
                Log.w(TAG, "VOID TRANSACTION (NO VERIFICATION)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoid.PinVerifiedtoString(request);
                else
                    temp = TransactionVoid.PinVerifiedtoString(request);
            }
        }
        else {
            Log.w(TAG, "VOID SUCCESS TRANSACTION (extended authorization result");

            if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                temp = lorbetro.dev.pos.fd.templates.fdl.lt.GeneralTemplate.ReceiptToString(request, extendedRequest, context);
            else
                temp = GeneralTemplate.ReceiptToString(request, extendedRequest, context);
        }
        return temp;
    }

    /**
     * Follows the same pattern as TransactionFail, using the TransactionVoidFail renderers, which
     * take the Context. P, S, C and space all map to PinVerifiedtoString, and any other character
     * returns "".
     */
    public static String TransactionVoidFail(EcrAuthorizationResultRequest request, EcrExtendedAuthorizationResultRequest extendedRequest, Context context) {

        String temp="";
        if(extendedRequest==null) {
            String v=request.CardholderVerificationCharacter();
            if(v.equals("P")) {
                Log.w(TAG, "FAILED VOID TRANSACTION (CHIP)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoidFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionVoidFail.PinVerifiedtoString(request, context);
            }
            else if(v.equals("S")) {
                Log.w(TAG, "FAILED VOID TRANSACTION (SWIPE)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoidFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionVoidFail.PinVerifiedtoString(request, context);
            }
            else if(v.equals("C")) {
                Log.w(TAG, "FAILED VOID TRANSACTION (COMBO)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoidFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionVoidFail.PinVerifiedtoString(request, context);
            }
            else if(v.equals(" ")) {
                Log.w(TAG, "FAILED VOID TRANSACTION (NO VERIFICATION)");
                if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                    temp = lorbetro.dev.pos.fd.templates.fdl.lt.TransactionVoidFail.PinVerifiedtoString(request, context);
                else
                    temp = TransactionVoidFail.PinVerifiedtoString(request, context);
            }
        }
        else {
            // As in the other extended branches, the three-argument overload is used, so bDuplet
            // is true.
            Log.w(TAG, "VOID FAILED TRANSACTION (extended authorization result");

            if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                temp = lorbetro.dev.pos.fd.templates.fdl.lt.GeneralTemplate.ReceiptToString(request, extendedRequest, context);
            else
                temp = GeneralTemplate.ReceiptToString(request, extendedRequest, context);
        }
        return temp;
    }
    
    
    /**
     * Settlement has no verification character, so the only choice is the locale. The result is
     * whatever the chosen Settlement class returns.
     */
    public static String SettlementSuccess(Acquirer acquirer, HostTotals totals)
    {
            String temp="";
            Log.w(TAG, "BATCH SUCCESS");

            if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
                temp = lorbetro.dev.pos.fd.templates.fdl.lt.Settlement.SettlementSuccess(acquirer, totals);
            else
                temp = Settlement.SettlementSuccess(acquirer, totals);
            return temp;

    }

    /**
     * The failure variant additionally forwards the Context to the Settlement renderer.
     */
    public static String SettlementFail(Acquirer acquirer, HostTotals totals, Context context)
    {
        String temp="";
        Log.w(TAG, "BATCH FAIL");
        if (!TextUtils.isEmpty(XBTConfig.FD_LOCALE) && XBTConfig.FD_LOCALE.equals("lt"))
            temp = lorbetro.dev.pos.fd.templates.fdl.lt.Settlement.SettlementFail(acquirer, totals, context);
        else
            temp = Settlement.SettlementFail(acquirer, totals, context);
        return temp;
    }
    
    
}
