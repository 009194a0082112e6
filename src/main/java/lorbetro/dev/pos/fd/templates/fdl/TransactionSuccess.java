/*
 * Builds the printable text of a receipt for an approved card payment from the terminal's
 * authorization result. Each public static method fills a body buffer with merchant, terminal,
 * card and amount lines, then returns a header line with the invoice number, the body, a
 * "$copystart$" marker, a header marked "(Kopija)" and the same body again. The variants differ in
 * field order, in which optional fields they print, and in the verification text (PIN, device,
 * signature, both, none). The variants that take an extended result add issuer, data source, chip
 * and software fields. Lines are separated by "\r", and merchant name and address are read from
 * XBTConfig.
 */
package lorbetro.dev.pos.fd.templates.fdl;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.utils.Utils;

/**
 * Holds only static formatters with no fields, so every call builds its text in its own local
 * buffers and calls need no particular order.
 */
public class TransactionSuccess {
    /**
     * PIN variant: prints AID and application label when present, then the centered "PIN IEVADĪTS"
     * line and the full approval footer.
     */
    public static String PinVerifiedtoString(EcrAuthorizationResultRequest ara) {
        // trBody collects everything below the header so it can be emitted twice, once for the
        // original and once for the copy; ppHeader holds only the original's header.
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        String AuthorizationId, RRN, BatchNo, TSI, TVR, TC, ExpDate, FormattedAmount, CurrencyName;
        float amount;
        DecimalFormat twoDForm;

        // The header stays separate from the body because the copy needs a different header, with
        // " (Kopija)" after the invoice number.
        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        // Each line is written with a leading "\r" rather than a trailing one, so every append
        // begins a new line; the extra "\r" here leaves a blank line under the header.
        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        // Each optional field becomes its labelled line, or an empty string when the accessor
        // returns "", and the line is printed only when non-empty, so a missing code never leaves
        // a bare "AUT.KODS:" label.
        AuthorizationId = ara.AuthorizationId();
        AuthorizationId = (!AuthorizationId.equals("") ? "AUT.KODS: " + AuthorizationId : "");
        if (!AuthorizationId.equals("")) {
            trBody.append("\r" + AuthorizationId);
        }

        RRN = ara.RRN();
        RRN = (!RRN.equals("") ? "RRN: " + RRN : "");
        if (!RRN.equals("")) {
            trBody.append("\r" + RRN);
        }

        // Batch number and TSI share one line, built in BatchNo before the emptiness test.
        BatchNo = ara.BatchNo();
        BatchNo = (!BatchNo.equals("") ? "ATSKAITE: " + BatchNo : "");

        TSI = ara.TSI();
        // Example: BatchNo "12" and TSI "ABCD" give "ATSKAITE: 12  TSI: ABCD"; an empty BatchNo
        // with the same TSI gives "  TSI: ABCD" with the two leading spaces; both empty give "",
        // and the line is skipped.
        BatchNo = (!TSI.equals("") ? BatchNo + "  TSI: " + TSI : BatchNo);

        if (!BatchNo.equals("")) {
            trBody.append("\r" + BatchNo);
        }

        TVR = ara.TVR();
        TVR = (!TVR.equals("") ? "TVR: " + TVR : "");
        if (!TVR.equals("")) {
            trBody.append("\r" + TVR);
        }

        TC = ara.TC();
        TC = (!TC.equals("") ? "TC: " + TC : "");
        if (!TC.equals("")) {
            trBody.append("\r" + TC);
        }
        // The accessor is called once for the test and once for the text, and the same applies to
        // the label below.
        if (!ara.AplicationId().equals("")) {
            trBody.append("\rAID: " + ara.AplicationId());
        }
        if (!ara.ApplicationLabel().equals("")) {
            trBody.append("\rAPP: " + ara.ApplicationLabel());
        }

        // Issuer name and PAN have no emptiness test, so empty values still produce blank lines
        // and keep the line count fixed.
        trBody.append("\r" + ara.IssuerName());
        trBody.append("\r" + ara.PAN());

        // Whether the "DERĪGA LĪDZ" line appears depends only on formatExpDate returning a
        // non-empty string.
        ExpDate = Utils.formatExpDate(ara.ExpDate());
        if (!ExpDate.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + ExpDate);
        }

        trBody.append("\r\r\r" + Utils.alignCenter("PIRKUMS"));

        // The amount string is parsed as a float and divided by 100 before formatting. For
        // example, "12345" prints as "123.45" and "5" as "0.05", because the pattern forces at
        // least one integer digit and exactly two decimals. An empty or non-numeric string makes
        // Float.parseFloat throw NumberFormatException, so no receipt text is returned.
        amount = Float.parseFloat(ara.TransactionAmount());
        twoDForm = new DecimalFormat("#####0.00");
        CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        // The amount with its currency name goes to padLeft with 22, after the fixed "SUMMA:"
        // label.
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        trBody.append("\r" + Utils.alignCenter("PIN IEVADĪTS"));

        trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
        trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
        trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
        trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));

        // The six trailing line feeds go into trBody before it is copied, so the original and the
        // copy both end with them.
        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        // Appending a StringBuffer copies the characters it holds at that moment, so trBody must
        // be complete here; anything appended to it later would reach only the original.
        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        // ppHeader is itself extended by these appends, and the result reads header, body,
        // "$copystart$", copy header, body.
        return ppHeader.append(trBody).append(copyHeader).toString();
    }

    /**
     * Device variant: identical to the PIN variant except for the verification line after the
     * amount.
     */
    public static String DeviceVerifiedtoString(EcrAuthorizationResultRequest ara) {
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        String AuthorizationId, RRN, BatchNo, TSI, TVR, TC, ExpDate, FormattedAmount, CurrencyName;
        float amount;
        DecimalFormat twoDForm;

        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        AuthorizationId = ara.AuthorizationId();
        AuthorizationId = (!AuthorizationId.equals("") ? "AUT.KODS: " + AuthorizationId : "");
        if (!AuthorizationId.equals("")) {
            trBody.append("\r" + AuthorizationId);
        }

        RRN = ara.RRN();
        RRN = (!RRN.equals("") ? "RRN: " + RRN : "");
        if (!RRN.equals("")) {
            trBody.append("\r" + RRN);
        }

        BatchNo = ara.BatchNo();
        BatchNo = (!BatchNo.equals("") ? "ATSKAITE: " + BatchNo : "");

        TSI = ara.TSI();
        BatchNo = (!TSI.equals("") ? BatchNo + "  TSI: " + TSI : BatchNo);

        if (!BatchNo.equals("")) {
            trBody.append("\r" + BatchNo);
        }

        TVR = ara.TVR();
        TVR = (!TVR.equals("") ? "TVR: " + TVR : "");
        if (!TVR.equals("")) {
            trBody.append("\r" + TVR);
        }

        TC = ara.TC();
        TC = (!TC.equals("") ? "TC: " + TC : "");
        if (!TC.equals("")) {
            trBody.append("\r" + TC);
        }

        if (!ara.AplicationId().equals("")) {
            trBody.append("\rAID: " + ara.AplicationId());
        }
        if (!ara.ApplicationLabel().equals("")) {
            trBody.append("\rAPP: " + ara.ApplicationLabel());
        }

        trBody.append("\r" + ara.IssuerName());
        trBody.append("\r" + ara.PAN());

        ExpDate = Utils.formatExpDate(ara.ExpDate());
        if (!ExpDate.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + ExpDate);
        }

        trBody.append("\r\r\r" + Utils.alignCenter("PIRKUMS"));

        amount = Float.parseFloat(ara.TransactionAmount());
        twoDForm = new DecimalFormat("#####0.00");
        CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        // This line sits where the PIN variant prints "PIN IEVADĪTS"; the approval footer follows
        // unchanged.
        trBody.append("\r" + Utils.alignCenter("Pārbaudīts ar ierīci"));

        trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
        trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
        trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
        trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));

        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        return ppHeader.append(trBody).append(copyHeader).toString();
    }

    /**
     * Convenience overload that always includes the approval footer.
     */
    public static String SignatureVerifiedtoString(EcrAuthorizationResultRequest ara) {
        return SignatureVerifiedtoString(ara, true);
    }

    /**
     * Signature variant: unlike the PIN and device variants it prints no AID or application label,
     * and it ends with a signature area. IncludeApproval decides whether the approval footer is
     * printed.
     */
    public static String SignatureVerifiedtoString(EcrAuthorizationResultRequest ara, boolean IncludeApproval) {
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        String AuthorizationId, RRN, BatchNo, TSI, TVR, TC, ExpDate, FormattedAmount, CurrencyName;
        float amount;
        DecimalFormat twoDForm;

        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        AuthorizationId = ara.AuthorizationId();
        AuthorizationId = (!AuthorizationId.equals("") ? "AUT.KODS: " + AuthorizationId : "");
        if (!AuthorizationId.equals("")) {
            trBody.append("\r" + AuthorizationId);
        }

        RRN = ara.RRN();
        RRN = (!RRN.equals("") ? "RRN: " + RRN : "");
        if (!RRN.equals("")) {
            trBody.append("\r" + RRN);
        }

        BatchNo = ara.BatchNo();
        BatchNo = (!BatchNo.equals("") ? "ATSKAITE: " + BatchNo : "");

        TSI = ara.TSI();
        BatchNo = (!TSI.equals("") ? BatchNo + "  TSI: " + TSI : BatchNo);

        if (!BatchNo.equals("")) {
            trBody.append("\r" + BatchNo);
        }

        TVR = ara.TVR();
        TVR = (!TVR.equals("") ? "TVR: " + TVR : "");
        if (!TVR.equals("")) {
            trBody.append("\r" + TVR);
        }

        TC = ara.TC();
        TC = (!TC.equals("") ? "TC: " + TC : "");
        if (!TC.equals("")) {
            trBody.append("\r" + TC);
        }

        trBody.append("\r" + ara.IssuerName());
        trBody.append("\r" + ara.PAN());

        ExpDate = Utils.formatExpDate(ara.ExpDate());
        if (!ExpDate.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + ExpDate);
        }

        // The title goes through padLeft with 16 here, not alignCenter as in the PIN, device and
        // no-verification variants.
        trBody.append("\r\r\r" + Utils.padLeft("PIRKUMS", 16));

        amount = Float.parseFloat(ara.TransactionAmount());
        twoDForm = new DecimalFormat("#####0.00");
        CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        // Same amount conversion as the other variants; for example, "250" becomes "2.50" followed
        // by the currency name.
        FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        // The blank lines leave room to sign above the rule, and the "Paraksts" caption under it
        // is padded with spaces on both sides.
        trBody.append("\r\r\r____________________________");
        trBody.append("\r          Paraksts          ");

        // With false the body goes straight from the signature caption to the line feeds; the copy
        // lacks the footer too, because it duplicates trBody.
        if (IncludeApproval) {
            trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
            trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
            trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
            trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));
        }

        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        // The same original-then-marked-copy layout as the other variants.
        return ppHeader.append(trBody).append(copyHeader).toString();
    }

    /**
     * Convenience overload that always includes the approval footer.
     */
    public static String CombinedVerifiedtoString(EcrAuthorizationResultRequest ara) {
        return CombinedVerifiedtoString(ara, true);
    }

    /**
     * Combined variant: prints AID and application label, then both the PIN line and a signature
     * area, with the approval footer optional as in the signature variant.
     */
    public static String CombinedVerifiedtoString(EcrAuthorizationResultRequest ara, boolean IncludeApproval) {
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        String AuthorizationId, RRN, BatchNo, TSI, TVR, TC, ExpDate, FormattedAmount, CurrencyName;
        float amount;
        DecimalFormat twoDForm;

        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        AuthorizationId = ara.AuthorizationId();
        AuthorizationId = (!AuthorizationId.equals("") ? "AUT.KODS: " + AuthorizationId : "");
        if (!AuthorizationId.equals("")) {
            trBody.append("\r" + AuthorizationId);
        }

        RRN = ara.RRN();
        RRN = (!RRN.equals("") ? "RRN: " + RRN : "");
        if (!RRN.equals("")) {
            trBody.append("\r" + RRN);
        }

        BatchNo = ara.BatchNo();
        BatchNo = (!BatchNo.equals("") ? "ATSKAITE: " + BatchNo : "");

        TSI = ara.TSI();
        BatchNo = (!TSI.equals("") ? BatchNo + "  TSI: " + TSI : BatchNo);

        if (!BatchNo.equals("")) {
            trBody.append("\r" + BatchNo);
        }

        TVR = ara.TVR();
        TVR = (!TVR.equals("") ? "TVR: " + TVR : "");
        if (!TVR.equals("")) {
            trBody.append("\r" + TVR);
        }

        TC = ara.TC();
        TC = (!TC.equals("") ? "TC: " + TC : "");
        if (!TC.equals("")) {
            trBody.append("\r" + TC);
        }
        if (!ara.AplicationId().equals("")) {
            trBody.append("\rAID: " + ara.AplicationId());
        }
        if (!ara.ApplicationLabel().equals("")) {
            trBody.append("\rAPP: " + ara.ApplicationLabel());
        }

        trBody.append("\r" + ara.IssuerName());
        trBody.append("\r" + ara.PAN());

        ExpDate = Utils.formatExpDate(ara.ExpDate());
        if (!ExpDate.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + ExpDate);
        }

        // The title is padded with 16, as in the signature variant.
        trBody.append("\r\r\r" + Utils.padLeft("PIRKUMS", 16));

        amount = Float.parseFloat(ara.TransactionAmount());
        twoDForm = new DecimalFormat("#####0.00");
        CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        // The PIN line comes before the signature area, so the receipt carries both verification
        // marks.
        trBody.append("\r" + Utils.alignCenter("PIN IEVADĪTS"));

        trBody.append("\r\r\r____________________________");
        trBody.append("\r          Paraksts          ");

        // A false value drops only the four footer lines; the line feeds and the copy are still
        // produced.
        if (IncludeApproval) {
            trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
            trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
            trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
            trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));
        }

        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        return ppHeader.append(trBody).append(copyHeader).toString();
    }

    /**
     * No-verification variant: the same fields as the PIN variant, but nothing is printed between
     * the amount and the approval footer.
     */
    public static String NoVerificationToString(EcrAuthorizationResultRequest ara) {
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        String AuthorizationId, RRN, BatchNo, TSI, TVR, TC, ExpDate, FormattedAmount, CurrencyName;
        float amount;
        DecimalFormat twoDForm;

        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        AuthorizationId = ara.AuthorizationId();
        AuthorizationId = (!AuthorizationId.equals("") ? "AUT.KODS: " + AuthorizationId : "");
        if (!AuthorizationId.equals("")) {
            trBody.append("\r" + AuthorizationId);
        }

        RRN = ara.RRN();
        RRN = (!RRN.equals("") ? "RRN: " + RRN : "");
        if (!RRN.equals("")) {
            trBody.append("\r" + RRN);
        }

        BatchNo = ara.BatchNo();
        BatchNo = (!BatchNo.equals("") ? "ATSKAITE: " + BatchNo : "");

        TSI = ara.TSI();
        BatchNo = (!TSI.equals("") ? BatchNo + "  TSI: " + TSI : BatchNo);

        if (!BatchNo.equals("")) {
            trBody.append("\r" + BatchNo);
        }

        TVR = ara.TVR();
        TVR = (!TVR.equals("") ? "TVR: " + TVR : "");
        if (!TVR.equals("")) {
            trBody.append("\r" + TVR);
        }

        TC = ara.TC();
        TC = (!TC.equals("") ? "TC: " + TC : "");
        if (!TC.equals("")) {
            trBody.append("\r" + TC);
        }
        if (!ara.AplicationId().equals("")) {
            trBody.append("\rAID: " + ara.AplicationId());
        }
        if (!ara.ApplicationLabel().equals("")) {
            trBody.append("\rAPP: " + ara.ApplicationLabel());
        }

        trBody.append("\r" + ara.IssuerName());
        trBody.append("\r" + ara.PAN());

        ExpDate = Utils.formatExpDate(ara.ExpDate());
        if (!ExpDate.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + ExpDate);
        }

        trBody.append("\r\r\r" + Utils.alignCenter("PIRKUMS"));

        amount = Float.parseFloat(ara.TransactionAmount());
        twoDForm = new DecimalFormat("#####0.00");
        CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        // The footer follows the amount line directly, after one blank line.
        trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
        trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
        trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
        trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));

        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        return ppHeader.append(trBody).append(copyHeader).toString();
    }

    /**
     * Chip variant: also takes the extended result. It prints a centered title, the terminal
     * before the merchant number, and the issuer name with its data source, then date and time
     * after the batch. Chip fields each get their own line, and the authorization code moves below
     * "APSTIPRINĀTS".
     */
    public static String ChipCardtoString(EcrAuthorizationResultRequest ara, EcrExtendedAuthorizationResultRequest eAra) {
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        // value is reused for each optional field, and each block overwrites it before testing it.
        String value = "";

        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\r" + Utils.alignCenter("Kartes apmaksas kvīts"));

        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        // Prints as "name (source)"; String.format renders a null argument as "null" rather than
        // throwing.
        trBody.append(String.format("\r%s (%s)", eAra.LongIssuerName(), eAra.TransactionDataSource()));

        trBody.append("\r" + ara.PAN());
        value = Utils.formatExpDate(ara.ExpDate());
        if (!value.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + value);
        }

        value = ara.BatchNo();
        // Only the batch number goes on this line; TSI is printed separately further down.
        value = (!value.equals("") ? "ATSKAITE: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }

        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        value = ara.RRN();
        value = (!value.equals("") ? "RRN: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }

        // The application label is printed with no prefix here, unlike the "APP:" prefix in the
        // single-argument variants.
        value = ara.ApplicationLabel();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        value = ara.AplicationId();
        if (!value.equals("")) {
            trBody.append("\rAID: " + value);
        }
        // CVMR, CID, software version and build ID come from eAra, and TC, TSI and TVR from ara;
        // each is skipped when its accessor returns "".
        value = eAra.CVMR();
        if (!value.equals("")) {
            trBody.append("\rCVMR: " + value);
        }
        value = ara.TC();
        if (!value.equals("")) {
            trBody.append("\rTC: " + value);
        }
        value = eAra.CID();
        if (!value.equals("")) {
            trBody.append("\rCID: " + value);
        }
        value = ara.TSI();
        if (!value.equals("")) {
            trBody.append("\rTSI: " + value);
        }
        value = ara.TVR();
        if (!value.equals("")) {
            trBody.append("\rTVR: " + value);
        }
        // Software version and build ID are printed bare, one per line, with no label.
        value = eAra.SWVersion();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        value = eAra.SWBuildID();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }

        trBody.append("\r\r\r" + Utils.alignCenter("PIRKUMS"));

        // The amount uses the same float division by 100 and two-decimal pattern as the other
        // variants, with locals declared here instead of at the top.
        float amount = Float.parseFloat(ara.TransactionAmount());
        DecimalFormat twoDForm = new DecimalFormat("#####0.00");
        String CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        String FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        trBody.append("\r" + Utils.alignCenter("PIN IEVADĪTS"));

        trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
        value = ara.AuthorizationId();
        // The authorization code uses a longer label than "AUT.KODS:" and still disappears when
        // the code is "".
        value = (!value.equals("") ? "Autorizācijas kods: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        // A non-empty mode is printed twice: once with a "T: " prefix before the footer text and
        // once bare after "KONTA IZRAKSTU".
        var mode = eAra.TransactionMode();
        if (!mode.equals("")) {
            trBody.append("\rT: " + mode);
        }
        trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
        trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
        trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));
        if (!mode.equals("")) {
            trBody.append("\r" + mode);
        }

        // The line feeds come after the second mode line, so both copies end the same way.
        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        return ppHeader.append(trBody).append(copyHeader).toString();
    }

    /**
     * Swipe variant: same header order as the chip variant, but it prints no AID, label, CVMR, TC,
     * CID, TSI or TVR, and it puts a dotted signature line straight after the amount instead of a
     * verification text.
     */
    public static String SwipeCardtoString(EcrAuthorizationResultRequest ara, EcrExtendedAuthorizationResultRequest eAra) {
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        String FormattedAmount, CurrencyName, value;
        float amount;
        DecimalFormat twoDForm;

        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\r" + Utils.alignCenter("Kartes apmaksas kvīts"));

        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        trBody.append(String.format("\r%s (%s)", eAra.LongIssuerName(), eAra.TransactionDataSource()));

        trBody.append("\r" + ara.PAN());
        value = Utils.formatExpDate(ara.ExpDate());
        if (!value.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + value);
        }

        value = ara.BatchNo();
        value = (!value.equals("") ? "ATSKAITE: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        value = ara.RRN();
        value = (!value.equals("") ? "RRN: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }

        // Only the software version and build ID come from the extended result in this variant,
        // besides issuer name, data source and mode.
        value = eAra.SWVersion();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        value = eAra.SWBuildID();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }

        trBody.append("\r\r\r" + Utils.alignCenter("PIRKUMS"));

        amount = Float.parseFloat(ara.TransactionAmount());
        twoDForm = new DecimalFormat("#####0.00");
        CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        // A single dotted line follows the amount directly, with no blank lines before it as in
        // the signature variants.
        trBody.append("\rParaksts ...................");

        trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
        value = ara.AuthorizationId();
        // The test is written the other way round from the sibling variants but gives the same
        // result: "" stays "", and anything else gets the label.
        value = (value.equals("") ? "" : "Autorizācijas kods: " + value);
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        // As in the chip variant, a non-empty mode appears twice, prefixed before the footer and
        // bare after it.
        var mode = eAra.TransactionMode();
        if (!mode.equals("")) {
            trBody.append("\rT: " + mode);
        }
        trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
        trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
        trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));
        if (!mode.equals("")) {
            trBody.append("\r" + mode);
        }

        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        // Header, body, marker, copy header and body, as in every variant.
        return ppHeader.append(trBody).append(copyHeader).toString();
    }

    /**
     * Contactless variant: the same fields and order as the chip variant; only the verification
     * line after the amount differs.
     */
    public static String ContactlessCardtoString(EcrAuthorizationResultRequest ara, EcrExtendedAuthorizationResultRequest eAra) {
        var trBody = new StringBuffer();
        var ppHeader = new StringBuffer();
        String value = "";

        ppHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber()));

        trBody.append("\r\r" + XBTConfig.MERCHANT_NAME);
        trBody.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        trBody.append("\r" + Utils.alignCenter("Kartes apmaksas kvīts"));

        trBody.append("\rTERMINĀLA ID: " + ara.TerminalId());
        trBody.append("\rKLIENTA ID: " + ara.MerchantNumber());
        trBody.append(String.format("\r%s (%s)", eAra.LongIssuerName(), eAra.TransactionDataSource()));

        trBody.append("\r" + ara.PAN());
        value = Utils.formatExpDate(ara.ExpDate());
        if (!value.equals("")) {
            trBody.append("\rDERĪGA LĪDZ: " + value);
        }

        value = ara.BatchNo();
        value = (!value.equals("") ? "ATSKAITE: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        trBody.append("\rDATUMS: " + Utils.formatDate(ara.Date(), "YYYY.MM.DD"));
        trBody.append("\rLAIKS: " + Utils.formatTime(ara.Time(), ':'));

        value = ara.RRN();
        value = (!value.equals("") ? "RRN: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }

        value = ara.ApplicationLabel();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        value = ara.AplicationId();
        if (!value.equals("")) {
            trBody.append("\rAID: " + value);
        }
        value = eAra.CVMR();
        if (!value.equals("")) {
            trBody.append("\rCVMR: " + value);
        }
        value = ara.TC();
        if (!value.equals("")) {
            trBody.append("\rTC: " + value);
        }
        value = eAra.CID();
        if (!value.equals("")) {
            trBody.append("\rCID: " + value);
        }
        value = ara.TSI();
        if (!value.equals("")) {
            trBody.append("\rTSI: " + value);
        }
        value = ara.TVR();
        if (!value.equals("")) {
            trBody.append("\rTVR: " + value);
        }
        value = eAra.SWVersion();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        value = eAra.SWBuildID();
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }

        trBody.append("\r\r\r" + Utils.alignCenter("PIRKUMS"));

        float amount = Float.parseFloat(ara.TransactionAmount());
        DecimalFormat twoDForm = new DecimalFormat("#####0.00");
        String CurrencyName = Utils.getCurrencyByCode(ara.CurrencyCode());
        String FormattedAmount = twoDForm.format(amount / 100) + " " + CurrencyName;
        trBody.append("\r\rSUMMA:" + Utils.padLeft(FormattedAmount, 22));

        // This line takes the place of the chip variant's "PIN IEVADĪTS".
        trBody.append("\r" + Utils.alignCenter("Autentifikācija veiksmīga"));

        trBody.append("\r\r" + Utils.alignCenter("APSTIPRINĀTS"));
        value = ara.AuthorizationId();
        value = (!value.equals("") ? "Autorizācijas kods: " + value : "");
        if (!value.equals("")) {
            trBody.append("\r" + value);
        }
        // The mode is read once and printed twice when non-empty, as in the chip and swipe
        // variants.
        var mode = eAra.TransactionMode();
        if (!mode.equals("")) {
            trBody.append("\rT: " + mode);
        }
        trBody.append("\r" + Utils.alignCenter("SAGLABĀJIET KVĪTI UN"));
        trBody.append("\r" + Utils.alignCenter("SALĪDZINIET AR"));
        trBody.append("\r" + Utils.alignCenter("KONTA IZRAKSTU"));
        if (!mode.equals("")) {
            trBody.append("\r" + mode);
        }

        int lineFeedCount = 6;
        for (int i = 0; i < lineFeedCount; i++) {
            trBody.append("\r");
        }

        // trBody is finished here, so the copy receives the full body including the trailing line
        // feeds.
        var copyHeader = new StringBuffer();
        copyHeader.append("$copystart$");
        copyHeader.append("\r" + Utils.alignCenter("KVĪTS NR: " + ara.InvoiceNumber() + " (Kopija)"));
        copyHeader.append(trBody);

        return ppHeader.append(trBody).append(copyHeader).toString();
    }
}
