/*
 * Builds the printable text of a successful sale slip from an EcrAuthorizationResultRequest, in
 * variants that differ only in what follows the amount: two centred PIN lines, two device lines, a
 * signature area, PIN lines plus a signature area, or nothing extra. Each variant fills a short
 * header with the invoice number. It also fills a body with the merchant data from XBTConfig, the
 * card and authorization fields, the amount and a closing block. The returned string holds the
 * header and body, six carriage returns, the "$copystart$" marker, a header tagged " (Kopija)",
 * the same body again and six more carriage returns. Lines are separated by "\r" alone.
 */
package lorbetro.dev.pos.fd.templates.fdl.lt;

import java.text.DecimalFormat;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.utils.Utils;

/**
 * Holds no fields, only static builders. Each call reads its inputs from the request and from
 * XBTConfig and keeps nothing afterwards.
 */
public class TransactionSuccess{

    /**
     * Builds the variant that prints two centred PIN lines after the amount. The authorization id,
     * RRN, batch, TSI, TVR, TC, AID and application label are tested with equals. A null from any
     * of those getters therefore throws NullPointerException, while an empty value only drops that
     * line.
     */
    public static String PinVerifiedtoString(EcrAuthorizationResultRequest activity) {
        StringBuffer headerbuffer = new StringBuffer();
        StringBuffer bodybuffer = new StringBuffer();

        // StringBuffer.append returns the same buffer, so docppbuffer and headerbuffer are one
        // object. The header is kept apart from bodybuffer because the copy needs a different
        // header line, while the body's current content is appended twice unchanged.
        StringBuffer docppbuffer = headerbuffer.append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()));
        // The body opens with two carriage returns, which leave an empty line between the invoice
        // line and the merchant name. Name and address come from XBTConfig, not from the request.
        bodybuffer.append("\r\r" + XBTConfig.MERCHANT_NAME);
        bodybuffer.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        bodybuffer.append("\rPREKYBININKO NR.: " + activity.MerchantNumber());
        bodybuffer.append("\rTERMINALO NR.: " + activity.TerminalId());
        // Date and time go through Utils with the pattern string "YYYY.MM.DD" and the ':'
        // separator, and are printed as those helpers return them.
        bodybuffer.append("\rDATA: " + Utils.formatDate(activity.Date(),"YYYY.MM.DD"));
        bodybuffer.append("\rLAIKAS: " + Utils.formatTime(activity.Time(),':'));
        //AUT.K.
        String aut_kodas= activity.AuthorizationId();
        // Each optional field follows this pattern: a non-empty value gets its label prefixed and
        // its own line, and an empty value adds nothing, not even a blank line. For example, an
        // AuthorizationId of "123456" prints as "AUT. K.: 123456".
        if (!aut_kodas .equals("")) {
            aut_kodas = "AUT. K.: " + aut_kodas;
        }else{
            aut_kodas= "";
        }
        if (!aut_kodas.equals("")){
            bodybuffer.append("\r" + aut_kodas);
        }
        //AUT.K.~
        //RRN
        String rrn=activity.RRN();
        if (!rrn.equals("")){
           rrn ="RRN: " + rrn;
        }else{
            rrn="";
        }
        if (!rrn.equals("")){
            bodybuffer.append("\r" + rrn);
        }
        //RRN~
        //BYLA-TSI
        String byla= activity.BatchNo();
        // Batch and TSI share one line. Batch "012" with TSI "0800" gives "BYLA: 012  TSI: 0800".
        // An empty batch with TSI "0800" gives "  TSI: 0800" with two leading spaces. Both empty
        // give no line at all.
        if (!byla .equals("")) {
            byla = "BYLA: " + byla;
        }else{
            byla= "";
        }

        String tsi = activity.TSI();
        if (!tsi.equals("")){
            byla=byla + "  TSI: " + tsi;
        }

        // byla is non-empty whenever either the batch or the TSI was present, so this single test
        // covers all four combinations.
        if (!byla.equals("")){
            bodybuffer.append("\r" + byla);
        }
        //BYLA-TSI-~
        //TVR
        String tvr= activity.TVR();
        if (!tvr.equals("")){
             tvr ="TVR: " + tvr;
        }else{
            tvr="";
        }
        if (!tvr.equals("")){
            bodybuffer.append("\r" + tvr);
        }
        //TVR~
        //TC
        String tc= activity.TC();
        if (!tc.equals("")){
            tc ="TC: " + tc;
        }else{
            tc="";
        }
        if (!tc.equals("")){
            bodybuffer.append("\r" + tc);
        }
        //TC~
        //AID
        String aid= activity.AplicationId();
        // AID and application label are appended inside the same test that adds their prefix. The
        // effect matches the two-step blocks above: a line only for a non-empty value.
        if (!aid.equals("")){
            aid ="AID: " + aid;
            bodybuffer.append("\r" + aid);
        }

        //~AID
        //APP LABEL
        String app= activity.ApplicationLabel();
        if (!app.equals("")){
            app ="APP: " + app;
            bodybuffer.append("\r" + app);
        }
        //~APP LABEL
        //ISSUER NAME
        String name= activity.IssuerName();
        // Issuer name and PAN are not tested. An empty value still adds an empty line, and a null
        // becomes the text "null" through string concatenation instead of throwing.
        bodybuffer.append("\r" + name);
        //~ISSUER NAME

        //PAN
        String pan= activity.PAN();
        // The PAN is printed exactly as the request returns it, with no formatting in this method.
        bodybuffer.append("\r" + pan );
        //~PAN
        //GALIOJA IKI
        String galioja= Utils.formatExpDate(activity.ExpDate());
        // The expiry line depends on the result of Utils.formatExpDate, not on the raw ExpDate. It
        // is skipped whenever that helper returns an empty string.
        if (!galioja.equals("")){
            bodybuffer.append("\rGALIOJA IKI: " + galioja);
        }

        //~GALIOJA IKI
        bodybuffer.append("\r\r\r" + Utils.alignCenter("PARDAVIMAS"));
        //Transaction Amount
        float amount= Float.parseFloat(activity.TransactionAmount());
        // DecimalFormat built from a pattern alone takes its symbols from the JVM's default
        // locale. The same amount can therefore print as "123.45" or "123,45" depending on where
        // it runs.
        DecimalFormat df = new DecimalFormat("#####0.00");
        String currency =Utils.getCurrencyByCode(activity.CurrencyCode());
        // The formatted amount and the currency text from Utils.getCurrencyByCode are joined by
        // one space. The result is passed to Utils.padLeft with 22 as the width argument and
        // placed after the "SUMA:" prefix.
        bodybuffer.append("\r\rSUMA:" + Utils.padLeft(df.format(amount/100f)+ " " + currency,22));
        //~Transaction Amount

        bodybuffer.append("\r" + Utils.alignCenter("PIN KODAS \u012eVESTAS"));
        // These two centred lines are all that set this method apart from NoVerificationToString.
        // Everything above them and the closing block below match it line for line.
        bodybuffer.append("\r" + Utils.alignCenter("TEISINGAI"));
        // The closing block of four centred lines is printed by every variant. In the two variants
        // taking isFull, it is printed only when isFull is true.
        bodybuffer.append("\r\r" + Utils.alignCenter("PATVIRTINTA"));
        bodybuffer.append("\r" + Utils.alignCenter("I\u0160SAUGOKITE \u010cEK\u012e, KAD"));
        bodybuffer.append("\r" + Utils.alignCenter("GAL\u0116TUM\u0116TE"));
        // Whatever bodybuffer holds after this line appears twice, under the original header and
        // under the copy header. A line added to the body shows on both parts, while a change to
        // the invoice line must be made in both the header and the copy header.
        bodybuffer.append("\r" + Utils.alignCenter("PATIKRINTI S\u0104SKAITOS I\u0160RA\u0160\u0104"));

        // original receipt, then the copy after the "$copystart$" marker
        return docppbuffer.append(bodybuffer).append("\r\r\r\r\r\r").append("$copystart$")
                .append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()+ " (Kopija)")).append(bodybuffer)
                .append("\r\r\r\r\r\r").toString();
    }

    /**
     * Builds the variant with two centred device lines after the amount. It has the same layout as
     * PinVerifiedtoString, including the AID and label lines and the centred sale title. A null
     * optional field throws NullPointerException from equals, just as there.
     */
    public static String DeviceVerifiedtoString(EcrAuthorizationResultRequest activity) {
        StringBuffer headerbuffer = new StringBuffer();
        StringBuffer bodybuffer = new StringBuffer();

        StringBuffer docppbuffer = headerbuffer.append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()));
        bodybuffer.append("\r\r" + XBTConfig.MERCHANT_NAME);
        bodybuffer.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        bodybuffer.append("\rPREKYBININKO NR.: " + activity.MerchantNumber());
        bodybuffer.append("\rTERMINALO NR.: " + activity.TerminalId());
        bodybuffer.append("\rDATA: " + Utils.formatDate(activity.Date(),"YYYY.MM.DD"));
        bodybuffer.append("\rLAIKAS: " + Utils.formatTime(activity.Time(),':'));
        //AUT.K.
        String aut_kodas= activity.AuthorizationId();
        if (!aut_kodas .equals("")) {
            aut_kodas = "AUT. K.: " + aut_kodas;
        }else{
            aut_kodas= "";
        }
        if (!aut_kodas.equals("")){
            bodybuffer.append("\r" + aut_kodas);
        }
        //AUT.K.~
        //RRN
        String rrn=activity.RRN();
        if (!rrn.equals("")){
            rrn ="RRN: " + rrn;
        }else{
            rrn="";
        }
        if (!rrn.equals("")){
            bodybuffer.append("\r" + rrn);
        }
        //RRN~
        //BYLA-TSI
        String byla= activity.BatchNo();
        if (!byla .equals("")) {
            byla = "BYLA: " + byla;
        }else{
            byla= "";
        }

        String tsi = activity.TSI();
        // The same batch and TSI rule as in the PIN variant applies: an empty batch leaves the TSI
        // text with two leading spaces.
        if (!tsi.equals("")){
            byla=byla + "  TSI: " + tsi;
        }

        if (!byla.equals("")){
            bodybuffer.append("\r" + byla);
        }
        //BYLA-TSI-~
        //TVR
        String tvr= activity.TVR();
        if (!tvr.equals("")){
            tvr ="TVR: " + tvr;
        }else{
            tvr="";
        }
        if (!tvr.equals("")){
            bodybuffer.append("\r" + tvr);
        }
        //TVR~
        //TC
        String tc= activity.TC();
        if (!tc.equals("")){
            tc ="TC: " + tc;
        }else{
            tc="";
        }
        if (!tc.equals("")){
            bodybuffer.append("\r" + tc);
        }
        //TC~
        //AID
        String aid= activity.AplicationId();
        if (!aid.equals("")){
            aid ="AID: " + aid;
            bodybuffer.append("\r" + aid);
        }

        //~AID
        //APP LABEL
        String app= activity.ApplicationLabel();
        if (!app.equals("")){
            app ="APP: " + app;
            bodybuffer.append("\r" + app);
        }
        //~APP LABEL
        //ISSUER NAME
        String name= activity.IssuerName();
        bodybuffer.append("\r" + name);
        //~ISSUER NAME

        //PAN
        String pan= activity.PAN();
        bodybuffer.append("\r" + pan );
        //~PAN
        //GALIOJA IKI
        String galioja= Utils.formatExpDate(activity.ExpDate());
        if (!galioja.equals("")){
            bodybuffer.append("\rGALIOJA IKI: " + galioja);
        }

        //~GALIOJA IKI
        bodybuffer.append("\r\r\r" + Utils.alignCenter("PARDAVIMAS"));
        //Transaction Amount
        float amount= Float.parseFloat(activity.TransactionAmount());
        DecimalFormat df = new DecimalFormat("#####0.00");
        String currency =Utils.getCurrencyByCode(activity.CurrencyCode());
        // The amount line is built exactly as in the PIN variant: "12345" prints as "123.45" in a
        // locale using a point, followed by a space and the currency text.
        bodybuffer.append("\r\rSUMA:" + Utils.padLeft(df.format(amount/100f)+ " " + currency,22));
        //~Transaction Amount

        bodybuffer.append("\r" + Utils.alignCenter("Patvirtinta mok\u0117tojo"));
        // The device lines take the place of the PIN lines. The closing block follows them
        // directly, with no signature area.
        bodybuffer.append("\r" + Utils.alignCenter("\u012frenginyje"));
        bodybuffer.append("\r\r" + Utils.alignCenter("PATVIRTINTA"));
        bodybuffer.append("\r" + Utils.alignCenter("I\u0160SAUGOKITE \u010cEK\u012e, KAD"));
        bodybuffer.append("\r" + Utils.alignCenter("GAL\u0116TUM\u0116TE"));
        bodybuffer.append("\r" + Utils.alignCenter("PATIKRINTI S\u0104SKAITOS I\u0160RA\u0160\u0104"));

        // original receipt, then the copy after the "$copystart$" marker
        return docppbuffer.append(bodybuffer).append("\r\r\r\r\r\r").append("$copystart$")
                .append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()+ " (Kopija)")).append(bodybuffer)
                .append("\r\r\r\r\r\r").toString();
    }

    /**
     * Convenience overload that asks for the full slip by passing isFull as true.
     */
    public static String SignatureVerifiedtoString(EcrAuthorizationResultRequest activity) {
        return SignatureVerifiedtoString(activity, true);
    }

    /**
     * Builds the signature variant. It prints no AID or application label lines, and its sale
     * title goes through Utils.padLeft with width argument 16 rather than alignCenter. With isFull
     * false, the closing block is missing from both the original and the copy, since both come
     * from the same body.
     */
    public static String SignatureVerifiedtoString(EcrAuthorizationResultRequest activity, boolean isFull) {
        StringBuffer headerbuffer = new StringBuffer();
        StringBuffer bodybuffer = new StringBuffer();

        StringBuffer docppbuffer = headerbuffer.append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()));
        bodybuffer.append("\r\r" + XBTConfig.MERCHANT_NAME);
        bodybuffer.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        bodybuffer.append("\rPREKYBININKO NR.: " + activity.MerchantNumber());
        bodybuffer.append("\rTERMINALO NR.: " + activity.TerminalId());
        bodybuffer.append("\rDATA: " + Utils.formatDate(activity.Date(),"YYYY.MM.DD"));
        bodybuffer.append("\rLAIKAS: " + Utils.formatTime(activity.Time(),':'));
        //AUT.K.
        String aut_kodas= activity.AuthorizationId();
        if (!aut_kodas .equals("")) {
            aut_kodas = "AUT. K.: " + aut_kodas;
        }else{
            aut_kodas= "";
        }
        if (!aut_kodas.equals("")){
            bodybuffer.append("\r" + aut_kodas);
        }
        //AUT.K.~
        //RRN
        String rrn=activity.RRN();
        if (!rrn.equals("")){
            rrn ="RRN: " + rrn;
        }else{
            rrn="";
        }
        if (!rrn.equals("")){
            bodybuffer.append("\r" + rrn);
        }
        //RRN~
        //BYLA-TSI
        String byla= activity.BatchNo();
        if (!byla .equals("")) {
            byla = "BYLA: " + byla;
        }else{
            byla= "";
        }

        String tsi = activity.TSI();
        if (!tsi.equals("")){
            byla=byla + "  TSI: " + tsi;
        }

        if (!byla.equals("")){
            bodybuffer.append("\r" + byla);
        }
        //BYLA-TSI-~
        //TVR
        String tvr= activity.TVR();
        if (!tvr.equals("")){
            tvr ="TVR: " + tvr;
        }else{
            tvr="";
        }
        if (!tvr.equals("")){
            bodybuffer.append("\r" + tvr);
        }
        //TVR~
        //TC
        String tc= activity.TC();
        if (!tc.equals("")){
            tc ="TC: " + tc;
        }else{
            tc="";
        }
        if (!tc.equals("")){
            bodybuffer.append("\r" + tc);
        }
        //TC~
        //ISSUER NAME
        String name= activity.IssuerName();
        // Without the AID and label block, the issuer name follows the last printed line among
        // authorization id, RRN, batch/TSI, TVR and TC. If all of those are empty, it follows the
        // time line.
        bodybuffer.append("\r" + name);
        //~ISSUER NAME

        //PAN
        String pan= activity.PAN();
        bodybuffer.append("\r" + pan );
        //~PAN
        //GALIOJA IKI
        String galioja= Utils.formatExpDate(activity.ExpDate());
        if (!galioja.equals("")){
            bodybuffer.append("\rGALIOJA IKI: " + galioja);
        }

        //~GALIOJA IKI
        bodybuffer.append("\r\r\r" + Utils.padLeft("PARDAVIMAS", 16));
        //Transaction Amount
        float amount= Float.parseFloat(activity.TransactionAmount());
        DecimalFormat df = new DecimalFormat("#####0.00");
        String currency =Utils.getCurrencyByCode(activity.CurrencyCode());
        // The amount line is identical to the other variants, for example "SUMA:" followed by the
        // padded "123.45" and currency text for an amount of "12345".
        bodybuffer.append("\r\rSUMA:" + Utils.padLeft(df.format(amount/100f)+ " " + currency,22));
        //~Transaction Amount

        // signature line
        bodybuffer.append("\r\r\r____________________________");
        bodybuffer.append("\r           PARA\u0160AS          ");

        // isFull controls only the four closing lines. The signature area above is printed either
        // way.
        if (isFull) {
            bodybuffer.append("\r\r" + Utils.alignCenter("PATVIRTINTA"));
            bodybuffer.append("\r" + Utils.alignCenter("I\u0160SAUGOKITE \u010cEK\u012e, KAD"));
            bodybuffer.append("\r" + Utils.alignCenter("GAL\u0116TUM\u0116TE"));
            bodybuffer.append("\r" + Utils.alignCenter("PATIKRINTI S\u0104SKAITOS I\u0160RA\u0160\u0104"));
        }

        // original receipt, then the copy after the "$copystart$" marker
        return docppbuffer.append(bodybuffer).append("\r\r\r\r\r\r").append("$copystart$")
                .append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()+ " (Kopija)")).append(bodybuffer)
                .append("\r\r\r\r\r\r").toString();
    }

    /**
     * Convenience overload passing isFull as true, like the signature overload.
     */
    public static String CombinedVerifiedtoString(EcrAuthorizationResultRequest activity) {
        return CombinedVerifiedtoString(activity, true);
    }

    /**
     * Builds the variant that prints the two centred PIN lines and then the signature area. It
     * keeps the AID and label lines of the PIN variant. Its sale title, as in
     * SignatureVerifiedtoString, goes through padLeft with width argument 16 instead of being
     * centred.
     */
    public static String CombinedVerifiedtoString(EcrAuthorizationResultRequest activity, boolean isFull) {
        StringBuffer headerbuffer = new StringBuffer();
        StringBuffer bodybuffer = new StringBuffer();

        StringBuffer docppbuffer = headerbuffer.append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()));
        bodybuffer.append("\r\r" + XBTConfig.MERCHANT_NAME);
        bodybuffer.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        bodybuffer.append("\rPREKYBININKO NR.: " + activity.MerchantNumber());
        bodybuffer.append("\rTERMINALO NR.: " + activity.TerminalId());
        bodybuffer.append("\rDATA: " + Utils.formatDate(activity.Date(),"YYYY.MM.DD"));
        bodybuffer.append("\rLAIKAS: " + Utils.formatTime(activity.Time(),':'));
        //AUT.K.
        String aut_kodas= activity.AuthorizationId();
        if (!aut_kodas .equals("")) {
            aut_kodas = "AUT. K.: " + aut_kodas;
        }else{
            aut_kodas= "";
        }
        if (!aut_kodas.equals("")){
            bodybuffer.append("\r" + aut_kodas);
        }
        //AUT.K.~
        //RRN
        String rrn=activity.RRN();
        if (!rrn.equals("")){
            rrn ="RRN: " + rrn;
        }else{
            rrn="";
        }
        if (!rrn.equals("")){
            bodybuffer.append("\r" + rrn);
        }
        //RRN~
        //BYLA-TSI
        String byla= activity.BatchNo();
        if (!byla .equals("")) {
            byla = "BYLA: " + byla;
        }else{
            byla= "";
        }

        String tsi = activity.TSI();
        if (!tsi.equals("")){
            // The same batch and TSI rule as above applies: either value alone still yields a
            // line, and both empty yield none.
            byla=byla + "  TSI: " + tsi;
        }

        if (!byla.equals("")){
            bodybuffer.append("\r" + byla);
        }
        //BYLA-TSI-~
        //TVR
        String tvr= activity.TVR();
        if (!tvr.equals("")){
            tvr ="TVR: " + tvr;
        }else{
            tvr="";
        }
        if (!tvr.equals("")){
            bodybuffer.append("\r" + tvr);
        }
        //TVR~
        //TC
        String tc= activity.TC();
        if (!tc.equals("")){
            tc ="TC: " + tc;
        }else{
            tc="";
        }
        if (!tc.equals("")){
            bodybuffer.append("\r" + tc);
        }
        //TC~
        //AID
        String aid= activity.AplicationId();
        if (!aid.equals("")){
            aid ="AID: " + aid;
            bodybuffer.append("\r" + aid);
        }

        //~AID
        //APP LABEL
        String app= activity.ApplicationLabel();
        if (!app.equals("")){
            app ="APP: " + app;
            bodybuffer.append("\r" + app);
        }
        //~APP LABEL
        //ISSUER NAME
        String name= activity.IssuerName();
        // Issuer name and PAN lines are again unconditional, so empty values leave blank lines and
        // nulls print as "null".
        bodybuffer.append("\r" + name);
        //~ISSUER NAME

        //PAN
        String pan= activity.PAN();
        bodybuffer.append("\r" + pan );
        //~PAN
        //GALIOJA IKI
        String galioja= Utils.formatExpDate(activity.ExpDate());
        if (!galioja.equals("")){
            bodybuffer.append("\rGALIOJA IKI: " + galioja);
        }

        //~GALIOJA IKI
        bodybuffer.append("\r\r\r" + Utils.padLeft("PARDAVIMAS", 16));
        //Transaction Amount
        float amount= Float.parseFloat(activity.TransactionAmount());
        DecimalFormat df = new DecimalFormat("#####0.00");
        String currency =Utils.getCurrencyByCode(activity.CurrencyCode());
        bodybuffer.append("\r\rSUMA:" + Utils.padLeft(df.format(amount/100f)+ " " + currency,22));
        //~Transaction Amount
        bodybuffer.append("\r" + Utils.alignCenter("PIN KODAS \u012eVESTAS"));
        // In the PIN variant these lines are followed by the closing block. Here the signature
        // area comes between them.
        bodybuffer.append("\r" + Utils.alignCenter("TEISINGAI"));

        // signature line
        bodybuffer.append("\r\r\r____________________________");
        // The caption under the underline is printed for both isFull values, in the original and
        // in the copy.
        bodybuffer.append("\r           PARA\u0160AS          ");

        // Same rule as the signature variant: false drops only the closing block, from the
        // original and the copy alike.
        if (isFull) {
            bodybuffer.append("\r\r" + Utils.alignCenter("PATVIRTINTA"));
            bodybuffer.append("\r" + Utils.alignCenter("I\u0160SAUGOKITE \u010cEK\u012e, KAD"));
            bodybuffer.append("\r" + Utils.alignCenter("GAL\u0116TUM\u0116TE"));
            bodybuffer.append("\r" + Utils.alignCenter("PATIKRINTI S\u0104SKAITOS I\u0160RA\u0160\u0104"));
        }

        // original receipt, then the copy after the "$copystart$" marker
        return docppbuffer.append(bodybuffer).append("\r\r\r\r\r\r").append("$copystart$")
                .append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()+ " (Kopija)")).append(bodybuffer)
                .append("\r\r\r\r\r\r").toString();
    }

    /**
     * Builds the variant with nothing between the amount and the closing block: no PIN lines,
     * device lines or signature area. It has no isFull overload, so the closing block is printed
     * on every call. Field handling, the centred sale title and the copy layout match
     * PinVerifiedtoString.
     */
    public static String NoVerificationToString(EcrAuthorizationResultRequest activity) {
        StringBuffer headerbuffer = new StringBuffer();
        StringBuffer bodybuffer = new StringBuffer();

        StringBuffer docppbuffer = headerbuffer.append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()));
        bodybuffer.append("\r\r" + XBTConfig.MERCHANT_NAME);
        bodybuffer.append("\r" + XBTConfig.MERCHANT_ADDRESS);
        bodybuffer.append("\rPREKYBININKO NR.: " + activity.MerchantNumber());
        bodybuffer.append("\rTERMINALO NR.: " + activity.TerminalId());
        bodybuffer.append("\rDATA: " + Utils.formatDate(activity.Date(),"YYYY.MM.DD"));
        bodybuffer.append("\rLAIKAS: " + Utils.formatTime(activity.Time(),':'));
        //AUT.K.
        String aut_kodas= activity.AuthorizationId();
        if (!aut_kodas .equals("")) {
            aut_kodas = "AUT. K.: " + aut_kodas;
        }else{
            aut_kodas= "";
        }
        if (!aut_kodas.equals("")){
            bodybuffer.append("\r" + aut_kodas);
        }
        //AUT.K.~
        //RRN
        String rrn=activity.RRN();
        if (!rrn.equals("")){
            rrn ="RRN: " + rrn;
        }else{
            rrn="";
        }
        if (!rrn.equals("")){
            bodybuffer.append("\r" + rrn);
        }
        //RRN~
        //BYLA-TSI
        String byla= activity.BatchNo();
        if (!byla .equals("")) {
            byla = "BYLA: " + byla;
        }else{
            byla= "";
        }

        String tsi = activity.TSI();
        if (!tsi.equals("")){
            byla=byla + "  TSI: " + tsi;
        }

        if (!byla.equals("")){
            bodybuffer.append("\r" + byla);
        }
        //BYLA-TSI-~
        //TVR
        String tvr= activity.TVR();
        if (!tvr.equals("")){
            tvr ="TVR: " + tvr;
        }else{
            tvr="";
        }
        if (!tvr.equals("")){
            bodybuffer.append("\r" + tvr);
        }
        //TVR~
        //TC
        String tc= activity.TC();
        if (!tc.equals("")){
            tc ="TC: " + tc;
        }else{
            tc="";
        }
        if (!tc.equals("")){
            bodybuffer.append("\r" + tc);
        }
        //TC~
        //AID
        String aid= activity.AplicationId();
        if (!aid.equals("")){
            aid ="AID: " + aid;
            bodybuffer.append("\r" + aid);
        }

        //~AID
        //APP LABEL
        String app= activity.ApplicationLabel();
        if (!app.equals("")){
            app ="APP: " + app;
            bodybuffer.append("\r" + app);
        }
        //~APP LABEL
        //ISSUER NAME
        String name= activity.IssuerName();
        bodybuffer.append("\r" + name);
        //~ISSUER NAME

        //PAN
        String pan= activity.PAN();
        bodybuffer.append("\r" + pan );
        //~PAN
        //GALIOJA IKI
        String galioja= Utils.formatExpDate(activity.ExpDate());
        // The expiry line is the last card line before the centred sale title. As in the other
        // variants, it is skipped when formatExpDate returns an empty string.
        if (!galioja.equals("")){
            bodybuffer.append("\rGALIOJA IKI: " + galioja);
        }

        //~GALIOJA IKI
        bodybuffer.append("\r\r\r" + Utils.alignCenter("PARDAVIMAS"));
        //Transaction Amount
        float amount= Float.parseFloat(activity.TransactionAmount());
        DecimalFormat df = new DecimalFormat("#####0.00");
        String currency =Utils.getCurrencyByCode(activity.CurrencyCode());
        // An amount string that cannot be parsed throws here, before any of the slip is returned,
        // so a caller gets either the whole text or an exception.
        bodybuffer.append("\r\rSUMA:" + Utils.padLeft(df.format(amount/100f)+ " " + currency,22));
        //~Transaction Amount

        bodybuffer.append("\r\r" + Utils.alignCenter("PATVIRTINTA"));
        bodybuffer.append("\r" + Utils.alignCenter("I\u0160SAUGOKITE \u010cEK\u012e, KAD"));
        bodybuffer.append("\r" + Utils.alignCenter("GAL\u0116TUM\u0116TE"));
        // This is the last body line. The returned text then adds six carriage returns after the
        // original and six more after the copy.
        bodybuffer.append("\r" + Utils.alignCenter("PATIKRINTI S\u0104SKAITOS I\u0160RA\u0160\u0104"));

        // original receipt, then the copy after the "$copystart$" marker
        return docppbuffer.append(bodybuffer).append("\r\r\r\r\r\r").append("$copystart$")
                .append("\r" + Utils.alignCenter("KVITO NR: " + activity.InvoiceNumber()+ " (Kopija)")).append(bodybuffer)
                .append("\r\r\r\r\r\r").toString();
    }

}
