/*
 * Holds the fixed translations of the labels printed on card payment receipts and returns them by
 * label key and language. A static initializer fills one two-level map once, when the class is
 * first initialized. The outer level is keyed by an upper-case key string such as "TERMINAL_ID",
 * and the inner level by UiLanguage. getLabel is the only way to read the map and never changes
 * it, so every caller sees the same table. Each key carries text for EN, LT, LV and ET, and no key
 * has an RU entry.
 */
package lv.welronor.ecremv.lib.base;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and nothing here needs an instance. The key strings registered below are
 * what callers of getLabel must match exactly, including case.
 */
public class ReceiptLabels {
    /**
     * Outer map from label key to a per-language map of printable text. It is private and written
     * only inside the static block, so its contents are fixed once the class is initialized. A
     * lookup for a key not put here makes getLabel return null rather than throw.
     */
    private static Map<String, Map<UiLanguage, String>> labelMap = new HashMap<String, Map<UiLanguage, String>>();

    static {
        // Every block follows the same pattern: build a fresh inner map, put one text per
        // language, then register it under its key. A new map per key matters, because reusing one
        // map would make two keys share, and overwrite, each other's texts. Text is stored exactly
        // as it should print, so punctuation is part of the value and can differ by language:
        // SIGNATURE gives "SIGNATURE:" for EN but "Parašas", without a colon, for LT.
        Map<UiLanguage, String> signatureLabel = new HashMap<UiLanguage, String>();
        signatureLabel.put(UiLanguage.EN, "SIGNATURE:");
        signatureLabel.put(UiLanguage.LT, "Parašas");
        signatureLabel.put(UiLanguage.LV, "Paraksts:");
        signatureLabel.put(UiLanguage.ET, "Allkiri:");
        labelMap.put("SIGNATURE", signatureLabel);

        Map<UiLanguage, String> documentLabel = new HashMap<UiLanguage, String>();
        documentLabel.put(UiLanguage.EN, "DOCUMENT:");
        documentLabel.put(UiLanguage.LT, "Dokumentas");
        documentLabel.put(UiLanguage.LV, "Dokuments:");
        documentLabel.put(UiLanguage.ET, "Dokument:");
        labelMap.put("DOCUMENT", documentLabel);

        // Registered under "FIRST_4", which differs from the variable name, so callers must pass
        // that exact string.
        Map<UiLanguage, String> first4Label = new HashMap<UiLanguage, String>();
        first4Label.put(UiLanguage.EN, "FIRST 4 PAN DIGITS:");
        first4Label.put(UiLanguage.LT, "Pirmi 4 kortelės skaitmenys");
        first4Label.put(UiLanguage.LV, "Pirmie 4 cipari:");
        first4Label.put(UiLanguage.ET, "Esimesed 4 kaardi nr:");
        labelMap.put("FIRST_4", first4Label);

        Map<UiLanguage, String> cashierLabel = new HashMap<UiLanguage, String>();
        cashierLabel.put(UiLanguage.EN, "CASHIER:");
        cashierLabel.put(UiLanguage.LT, "Kasininkas");
        cashierLabel.put(UiLanguage.LV, "Operators:");
        cashierLabel.put(UiLanguage.ET, "Operaator:");
        labelMap.put("CASHIER", cashierLabel);

        Map<UiLanguage, String> contactlessReceiptLabel = new HashMap<UiLanguage, String>();
        contactlessReceiptLabel.put(UiLanguage.EN, "Contactless Payment Receipt");
        contactlessReceiptLabel.put(UiLanguage.LT, "Bekontaktis atsiskaitymas");
        contactlessReceiptLabel.put(UiLanguage.LV, "Kartes apmaksas kvīts");
        contactlessReceiptLabel.put(UiLanguage.ET, "Kontaktivaba kaardimakse kviitung");
        labelMap.put("CONTACTLESS_RECEIPT", contactlessReceiptLabel);

        Map<UiLanguage, String> paymentReceiptLabel = new HashMap<UiLanguage, String>();
        paymentReceiptLabel.put(UiLanguage.EN, "Card Payment Receipt");
        paymentReceiptLabel.put(UiLanguage.LT, "Mokėjimo kortele kvitas");
        paymentReceiptLabel.put(UiLanguage.LV, "Kartes apmaksas kvīts");
        paymentReceiptLabel.put(UiLanguage.ET, "Kaardimakse kviitung");
        labelMap.put("PAYMENT_RECEIPT", paymentReceiptLabel);

        Map<UiLanguage, String> terminalIdLabel = new HashMap<UiLanguage, String>();
        terminalIdLabel.put(UiLanguage.EN, "TERMINAL ID:");
        terminalIdLabel.put(UiLanguage.LT, "TERMINALO NR.");
        terminalIdLabel.put(UiLanguage.LV, "TERMINĀLA ID:");
        terminalIdLabel.put(UiLanguage.ET, "TERMINALI ID:");
        labelMap.put("TERMINAL_ID", terminalIdLabel);

        // The texts are not word-for-word translations of one another; for ET this key prints only
        // "REG:".
        Map<UiLanguage, String> merchantIdLabel = new HashMap<UiLanguage, String>();
        merchantIdLabel.put(UiLanguage.EN, "MERCHANT ID:");
        merchantIdLabel.put(UiLanguage.LT, "PREKYBININKO NR.");
        merchantIdLabel.put(UiLanguage.LV, "KLIENTA ID:");
        merchantIdLabel.put(UiLanguage.ET, "REG:");
        labelMap.put("MERCHANT_ID", merchantIdLabel);

        // This is a separate key from CONTACTLESS_RECEIPT. Its LT text is the same as that key's
        // LT text, and its LV text is the upper-case "CONTACTLESS".
        Map<UiLanguage, String> contactlessLabel = new HashMap<UiLanguage, String>();
        contactlessLabel.put(UiLanguage.EN, "Contactless");
        contactlessLabel.put(UiLanguage.LT, "Bekontaktis atsiskaitymas");
        contactlessLabel.put(UiLanguage.LV, "CONTACTLESS");
        contactlessLabel.put(UiLanguage.ET, "Contactless");
        labelMap.put("CONTACTLESS", contactlessLabel);

        Map<UiLanguage, String> expDateLabel = new HashMap<UiLanguage, String>();
        expDateLabel.put(UiLanguage.EN, "EXP.DATE:");
        expDateLabel.put(UiLanguage.LT, "GALIOJA IKI");
        expDateLabel.put(UiLanguage.LV, "DERĪGA LĪDZ:");
        expDateLabel.put(UiLanguage.ET, "KEHTIB KUNI:");
        labelMap.put("EXP_DATE", expDateLabel);

        Map<UiLanguage, String> batchLabel = new HashMap<UiLanguage, String>();
        batchLabel.put(UiLanguage.EN, "BATCH:");
        batchLabel.put(UiLanguage.LT, "BYLA");
        batchLabel.put(UiLanguage.LV, "ATSKAITE:");
        batchLabel.put(UiLanguage.ET, "FAIL:");
        labelMap.put("BATCH", batchLabel);

        Map<UiLanguage, String> receiptLabel = new HashMap<UiLanguage, String>();
        receiptLabel.put(UiLanguage.EN, "RECEIPT:");
        receiptLabel.put(UiLanguage.LT, "KVITO NR.");
        receiptLabel.put(UiLanguage.LV, "KVĪTS NR:");
        receiptLabel.put(UiLanguage.ET, "KVIITUNG:");
        labelMap.put("RECEIPT", receiptLabel);

        Map<UiLanguage, String> dateLabel = new HashMap<UiLanguage, String>();
        dateLabel.put(UiLanguage.EN, "DATE:");
        dateLabel.put(UiLanguage.LT, "DATA");
        dateLabel.put(UiLanguage.LV, "DATUMS:");
        dateLabel.put(UiLanguage.ET, "KUUPÄEV:");
        labelMap.put("DATE", dateLabel);

        Map<UiLanguage, String> timeLabel = new HashMap<UiLanguage, String>();
        timeLabel.put(UiLanguage.EN, "TIME:");
        timeLabel.put(UiLanguage.LT, "LAIKAS");
        timeLabel.put(UiLanguage.LV, "LAIKS:");
        timeLabel.put(UiLanguage.ET, "KELLAAEG:");
        labelMap.put("TIME", timeLabel);

        // RRN and the code-style keys after it (T, AID, CVMR, TC, CID, TSI, TVR) keep the same
        // letters in every language. Only the punctuation changes: LT has no trailing colon, for
        // example "RRN" against "RRN:".
        Map<UiLanguage, String> rrnLabel = new HashMap<UiLanguage, String>();
        rrnLabel.put(UiLanguage.EN, "RRN:");
        rrnLabel.put(UiLanguage.LT, "RRN");
        rrnLabel.put(UiLanguage.LV, "RRN:");
        rrnLabel.put(UiLanguage.ET, "RRN:");
        labelMap.put("RRN", rrnLabel);

        // Although all four texts are identical, each language still needs its own entry, because
        // getLabel looks up the exact language and has no fallback.
        Map<UiLanguage, String> tLabel = new HashMap<UiLanguage, String>();
        tLabel.put(UiLanguage.EN, "T:");
        tLabel.put(UiLanguage.LT, "T:");
        tLabel.put(UiLanguage.LV, "T:");
        tLabel.put(UiLanguage.ET, "T:");
        labelMap.put("T", tLabel);

        // Transaction id
        Map<UiLanguage, String> transactionIdLabel = new HashMap<UiLanguage, String>();
        transactionIdLabel.put(UiLanguage.EN, "Transaction id:");
        transactionIdLabel.put(UiLanguage.LT, "TRANSAKCIJOS ID");
        transactionIdLabel.put(UiLanguage.LV, "DARĪJUMA ID:");
        transactionIdLabel.put(UiLanguage.ET, "TEHINGU ID:");
        labelMap.put("TRANSACTION_ID", transactionIdLabel);

        Map<UiLanguage, String> aidLabel = new HashMap<UiLanguage, String>();
        aidLabel.put(UiLanguage.EN, "AID:");
        aidLabel.put(UiLanguage.LT, "AID");
        aidLabel.put(UiLanguage.LV, "AID:");
        aidLabel.put(UiLanguage.ET, "AID:");
        labelMap.put("AID", aidLabel);

        Map<UiLanguage, String> cvmrLabel = new HashMap<UiLanguage, String>();
        cvmrLabel.put(UiLanguage.EN, "CVMR:");
        cvmrLabel.put(UiLanguage.LT, "CVMR");
        cvmrLabel.put(UiLanguage.LV, "CVMR:");
        cvmrLabel.put(UiLanguage.ET, "CVMR:");
        labelMap.put("CVMR", cvmrLabel);

        Map<UiLanguage, String> tcLabel = new HashMap<UiLanguage, String>();
        tcLabel.put(UiLanguage.EN, "TC:");
        tcLabel.put(UiLanguage.LT, "TC");
        tcLabel.put(UiLanguage.LV, "TC:");
        tcLabel.put(UiLanguage.ET, "TC:");
        labelMap.put("TC", tcLabel);

        Map<UiLanguage, String> cidLabel = new HashMap<UiLanguage, String>();
        cidLabel.put(UiLanguage.EN, "CID:");
        cidLabel.put(UiLanguage.LT, "CID");
        cidLabel.put(UiLanguage.LV, "CID:");
        cidLabel.put(UiLanguage.ET, "CID:");
        labelMap.put("CID", cidLabel);

        Map<UiLanguage, String> tsiLabel = new HashMap<UiLanguage, String>();
        tsiLabel.put(UiLanguage.EN, "TSI:");
        tsiLabel.put(UiLanguage.LT, "TSI");
        tsiLabel.put(UiLanguage.LV, "TSI:");
        tsiLabel.put(UiLanguage.ET, "TSI:");
        labelMap.put("TSI", tsiLabel);

        Map<UiLanguage, String> tvrLabel = new HashMap<UiLanguage, String>();
        tvrLabel.put(UiLanguage.EN, "TVR:");
        tvrLabel.put(UiLanguage.LT, "TVR");
        tvrLabel.put(UiLanguage.LV, "TVR:");
        tvrLabel.put(UiLanguage.ET, "TVR:");
        labelMap.put("TVR", tvrLabel);

        // A key of its own; the combined label is not built from the SALE and CASHBACK texts, so
        // changing those two leaves this one untouched.
        Map<UiLanguage, String> saleCashbackLabel = new HashMap<UiLanguage, String>();
        saleCashbackLabel.put(UiLanguage.EN, "Sale & Cash Back");
        saleCashbackLabel.put(UiLanguage.LT, "Pardavimas & Grynieji pinigai");
        saleCashbackLabel.put(UiLanguage.LV, "Pirkums & Atlikums");
        saleCashbackLabel.put(UiLanguage.ET, "Müük & Raha tagastus");
        labelMap.put("SALE_CASHBACK", saleCashbackLabel);

        Map<UiLanguage, String> saleLabel = new HashMap<UiLanguage, String>();
        saleLabel.put(UiLanguage.EN, "Sale");
        saleLabel.put(UiLanguage.LT, "Pardavimas");
        saleLabel.put(UiLanguage.LV, "Pirkums");
        saleLabel.put(UiLanguage.ET, "Müük");
        labelMap.put("SALE", saleLabel);

        Map<UiLanguage, String> refundLabel = new HashMap<UiLanguage, String>();
        refundLabel.put(UiLanguage.EN, "Refund");
        refundLabel.put(UiLanguage.LT, "Grąžinimas");
        refundLabel.put(UiLanguage.LV, "Atgriezts darījums");
        refundLabel.put(UiLanguage.ET, "Hüvitamine");
        labelMap.put("REFUND", refundLabel);

        Map<UiLanguage, String> voidLabel = new HashMap<UiLanguage, String>();
        voidLabel.put(UiLanguage.EN, "Void");
        voidLabel.put(UiLanguage.LT, "Pardav. Anuliavimas");
        voidLabel.put(UiLanguage.LV, "Atcelts darījums");
        voidLabel.put(UiLanguage.ET, "Tühistatud");
        labelMap.put("VOID", voidLabel);

        Map<UiLanguage, String> amountLabel = new HashMap<UiLanguage, String>();
        amountLabel.put(UiLanguage.EN, "Amount");
        amountLabel.put(UiLanguage.LT, "suma");
        amountLabel.put(UiLanguage.LV, "summa:");
        amountLabel.put(UiLanguage.ET, "summa:");
        labelMap.put("AMOUNT", amountLabel);

        Map<UiLanguage, String> cashbackLabel = new HashMap<UiLanguage, String>();
        cashbackLabel.put(UiLanguage.EN, "Cashback");
        cashbackLabel.put(UiLanguage.LT, "Grynieji pinigai");
        cashbackLabel.put(UiLanguage.LV, "Atlikums");
        cashbackLabel.put(UiLanguage.ET, "Raha tagastus");
        labelMap.put("CASHBACK", cashbackLabel);

        Map<UiLanguage, String> totalLabel = new HashMap<UiLanguage, String>();
        totalLabel.put(UiLanguage.EN, "Total");
        totalLabel.put(UiLanguage.LT, "Iš viso");
        totalLabel.put(UiLanguage.LV, "Kopsumma:");
        totalLabel.put(UiLanguage.ET, "Kokku:");
        labelMap.put("TOTAL", totalLabel);

        // The asterisk framing is stored inside the value, so the returned string is already the
        // full banner line.
        Map<UiLanguage, String> adjustedLabel = new HashMap<UiLanguage, String>();
        adjustedLabel.put(UiLanguage.EN, "*** Adjusted ***");
        adjustedLabel.put(UiLanguage.LT, "*** Suma pakoreguota ***");
        adjustedLabel.put(UiLanguage.LV, "*** Labota pirkuma summa ***");
        adjustedLabel.put(UiLanguage.ET, "*** Kohandatud ***");
        labelMap.put("ADJUSTED", adjustedLabel);

        Map<UiLanguage, String> exchangeOnlyLabel = new HashMap<UiLanguage, String>();
        exchangeOnlyLabel.put(UiLanguage.EN, "*** Exchange Only ***");
        exchangeOnlyLabel.put(UiLanguage.LT, "*** Tik keistis ***");
        exchangeOnlyLabel.put(UiLanguage.LV, "*** Tikai apmaiņa ***");
        exchangeOnlyLabel.put(UiLanguage.ET, "*** Ainult vahetus ***");
        labelMap.put("EXCHANGE_ONLY", exchangeOnlyLabel);

        Map<UiLanguage, String> confirmedPinLabel = new HashMap<UiLanguage, String>();
        confirmedPinLabel.put(UiLanguage.EN, "PIN VERIFIED");
        confirmedPinLabel.put(UiLanguage.LT, "PIN įvestas teisingai");
        confirmedPinLabel.put(UiLanguage.LV, "Apstiprināts ar PIN");
        confirmedPinLabel.put(UiLanguage.ET, "Kinnitatud PIN-ga");
        labelMap.put("CONFIRMED_PIN", confirmedPinLabel);

        // Stored under "VERIFIED_DEVICE", not under the variable's longer name, just as the block
        // above uses "CONFIRMED_PIN".
        Map<UiLanguage, String> verifiedWithDeviceLabel = new HashMap<UiLanguage, String>();
        verifiedWithDeviceLabel.put(UiLanguage.EN, "VERIFIED BY DEVICE");
        verifiedWithDeviceLabel.put(UiLanguage.LT, "Patikrinimas sėkmingas");
        verifiedWithDeviceLabel.put(UiLanguage.LV, "Autentifikācija veiksmīga");
        verifiedWithDeviceLabel.put(UiLanguage.ET, "Autentimine õnnestus");
        labelMap.put("VERIFIED_DEVICE", verifiedWithDeviceLabel);

        Map<UiLanguage, String> declinedLabel = new HashMap<UiLanguage, String>();
        declinedLabel.put(UiLanguage.EN, "DECLINED");
        declinedLabel.put(UiLanguage.LT, "Neaptarnauti");
        declinedLabel.put(UiLanguage.LV, "Atteikt!");
        declinedLabel.put(UiLanguage.ET, "Tagasilükatud");
        labelMap.put("DECLINED", declinedLabel);

        Map<UiLanguage, String> approvedLabel = new HashMap<UiLanguage, String>();
        approvedLabel.put(UiLanguage.EN, "APPROVED");
        approvedLabel.put(UiLanguage.LT, "Patvirtinta");
        approvedLabel.put(UiLanguage.LV, "Apstiprināts");
        approvedLabel.put(UiLanguage.ET, "Kinnitatud");
        labelMap.put("APPROVED", approvedLabel);

        Map<UiLanguage, String> authorizationNoLabel = new HashMap<UiLanguage, String>();
        authorizationNoLabel.put(UiLanguage.EN, "Authorization No");
        authorizationNoLabel.put(UiLanguage.LT, "Autorizacijos kodas:");
        authorizationNoLabel.put(UiLanguage.LV, "Autorizācijas kods:");
        authorizationNoLabel.put(UiLanguage.ET, "Autoris. nr:");
        labelMap.put("AUTHORIZATION_NO", authorizationNoLabel);

        // Its text is the first half of a sentence whose second half is stored under
        // ACCOUNT_STATEMENT: for EN, "Save receipt to verify" then "account statement". The two
        // keys only read correctly when both are printed, in that order.
        Map<UiLanguage, String> saveReceiptLabel = new HashMap<UiLanguage, String>();
        saveReceiptLabel.put(UiLanguage.EN, "Save receipt to verify");
        saveReceiptLabel.put(UiLanguage.LT, "Išsaugokite čekį, kad galėtumėte");
        saveReceiptLabel.put(UiLanguage.LV, "Saglabājiet kvīti un salīdziniet");
        saveReceiptLabel.put(UiLanguage.ET, "Säilitage kviitung");
        labelMap.put("SAVE_RECEIPT", saveReceiptLabel);

        Map<UiLanguage, String> accountStatementLabel = new HashMap<UiLanguage, String>();
        accountStatementLabel.put(UiLanguage.EN, "account statement");
        accountStatementLabel.put(UiLanguage.LT, "patikrinti sąskaitos išrašą");
        accountStatementLabel.put(UiLanguage.LV, "ar konta izrakstu");
        accountStatementLabel.put(UiLanguage.ET, "väljavõtte kontrolliks!");
        labelMap.put("ACCOUNT_STATEMENT", accountStatementLabel);

        Map<UiLanguage, String> businessDayClosedLabel = new HashMap<UiLanguage, String>();
        businessDayClosedLabel.put(UiLanguage.EN, "Business day closed");
        businessDayClosedLabel.put(UiLanguage.LT, "Duomenys išsiųsti");
        businessDayClosedLabel.put(UiLanguage.LV, "Dati nosūtīti");
        businessDayClosedLabel.put(UiLanguage.ET, "Andmed edastatud");
        labelMap.put("BUSINESS_DAY_CLOSED", businessDayClosedLabel);

        Map<UiLanguage, String> debitLabel = new HashMap<UiLanguage, String>();
        debitLabel.put(UiLanguage.EN, "DEBIT");
        debitLabel.put(UiLanguage.LT, "Debetas");
        debitLabel.put(UiLanguage.LV, "Debets");
        debitLabel.put(UiLanguage.ET, "Deebet");
        labelMap.put("DEBIT", debitLabel);

        // This is the last entry. A new label needs its own block with all four languages;
        // otherwise getLabel returns null for any language left out.
        Map<UiLanguage, String> creditLabel = new HashMap<UiLanguage, String>();
        creditLabel.put(UiLanguage.EN, "CREDIT");
        creditLabel.put(UiLanguage.LT, "Kreditas");
        creditLabel.put(UiLanguage.LV, "Kredīts");
        creditLabel.put(UiLanguage.ET, "Krediit");
        labelMap.put("CREDIT", creditLabel);
    }

    /**
     * Returns the text for key in uiLanguage, or null when either one is absent. For example,
     * getLabel("TOTAL", UiLanguage.LV) finds the TOTAL map, finds LV in it and returns
     * "Kopsumma:". getLabel("TOTAL", UiLanguage.RU) finds the map but no RU entry, so it returns
     * null, as does any unregistered or differently cased key such as "total".
     */
    public static String getLabel(String key, UiLanguage uiLanguage) {
        // Both containsKey checks must come before the nested get. labelMap.get on an unknown key
        // returns null, and calling containsKey on that null would throw a NullPointerException. A
        // null key or null language is reported by HashMap.containsKey as absent, so it also ends
        // in null rather than an exception.
        if (labelMap.containsKey(key) && labelMap.get(key).containsKey(uiLanguage)) {
            return labelMap.get(key).get(uiLanguage);
        }

        // Callers receive null, not a default text or another language's text, so they must handle
        // it before printing.
        return null;
    }
}
