/*
 * Builds a fixed lookup table from two-character host response codes to localized message sets,
 * held in one static map that any caller can read by code. Class initialization first creates the
 * empty map and then runs one static block that builds and stores one TwoDigitResponse per code.
 * Each entry gets its key, a mapped code, and exactly four LocalizedStringsRow values in the order
 * EN, LT, LV, ET, each holding seven strings. The constructor only forwards these values to
 * Response, so what the mapped code and the seven strings do is decided by Response and its
 * callers. Reading the map needs no setup call, because the first touch of the class fills it.
 */
package lv.welronor.ecremv.lib.base.responses;

import java.util.HashMap;

import lv.welronor.ecremv.lib.base.UiLanguage;

/**
 * Adds no fields or behaviour of its own beyond the shared table and a pass-through constructor.
 * Each instance is one row of that table, and its key is repeated as the first constructor
 * argument so the entry can report its own code without the map.
 */
public class TwoDigitResponse extends Response {

    /**
     * Keyed by the exact code string, case-sensitive and two characters long, so "00" is found but
     * "0" or "ce" are not; HashMap.get returns null for any code not put below, so callers must
     * handle a missing entry themselves. The field initializer runs before the static block,
     * because Java runs static initializers in textual order; this is why the map already exists
     * when the puts start. HashMap keeps no insertion order, so iterating it does not follow the
     * order of the puts.
     */
    public static HashMap<String, TwoDigitResponse> map = new HashMap<String, TwoDigitResponse>();

    
    static {


        // The static block runs once, during class initialization, and reading
        // TwoDigitResponse.map triggers that initialization first, so no caller sees a half-filled
        // table unless it reads from inside the block. If any constructor threw here,
        // initialization would fail with ExceptionInInitializerError and the class could not be
        // used. The mapped code is "P0" followed by the key, so "00" gives "P000". This approval
        // entry leaves its EN second and third strings empty and puts "APPROVED" in the fourth,
        // with no extra lines after the coded text.
        map.put("00", new TwoDigitResponse("00", "P000",
                new LocalizedStringsRow(UiLanguage.EN, "Approved", "", "", "APPROVED", "00 - Approved", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Patvirtinta", "", "", "PATVIRTINTA", "00 - Patvirtinta", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Apstiprināts", "", "", "APSTIPRINĀTS", "00 - Apstiprināts", "", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Kinnitatud", "", "", "KINNITATUD", "00 - Kinnitatud", "", "")
        ));

        // The mapped code follows the "P0" plus key rule: "01" gives "P001". The LT row splits its
        // uppercase text across the second and third strings, while EN keeps it in the second and
        // leaves the third empty. Only the LV row fills the seventh string; the other rows leave
        // both trailing strings empty.
        map.put("01", new TwoDigitResponse("01", "P001",
                new LocalizedStringsRow(UiLanguage.EN, "Refer to card issuer", "REFER TO CARD ISSUER", "", "DECLINE !", "01 - Refer to card issuer", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kreipkitės į kortelės leidėją", "KREIPKITĖS Į", "KORTELĖS LEIDĖJĄ", "NEAPTARNAUTI !", "01 - Kreipkitės į kortelės leidėją", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Zvanīt izdevējbankai", "ZVANĪT IZDEVĒJBANKAI", "", "ATTEIKT!", "01 - Zvanīt izdevējbankai", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke ühendust pangaga", "HELISTAGE PANKA", "", "TAGASI LÜKATUD", "01 - Võtke ühendust pangaga", "", "")
        ));

        // Same texts as entry 01 apart from the key, the coded fifth strings and the mapped code
        // "P002". Changing the wording of one of these two entries will not change the other, so
        // both must be edited together.
        map.put("02", new TwoDigitResponse("02", "P002",
                new LocalizedStringsRow(UiLanguage.EN, "Refer to card issuer", "REFER TO CARD ISSUER", "", "DECLINE !", "02 - Refer to card issuer", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kreipkitės į kortelės leidėją", "KREIPKITĖS Į", "KORTELĖS LEIDĖJĄ", "NEAPTARNAUTI !", "02 - Kreipkitės į kortelės leidėją", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Zvanīt izdevējbankai", "ZVANĪT IZDEVĒJBANKAI", "", "ATTEIKT!", "02 - Zvanīt izdevējbankai", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke ühendust pangaga", "HELISTAGE PANKA", "", "TAGASI LÜKATUD", "02 - Võtke ühendust pangaga", "", "")
        ));

        // Mapped code "P003". Unlike 01 and 02, every row here carries helpline text in the sixth
        // string. The LT row also has a contact number in the seventh string, the LV row has its
        // fixed seventh string, and the EN row leaves the seventh empty.
        map.put("03", new TwoDigitResponse("03", "P003",
                new LocalizedStringsRow(UiLanguage.EN, "Invalid merchant", "INVALID MERCHANT", "", "DECLINE !", "03 - Invalid merchant", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteisingas prekybininko nr.", "NETEISINGAS", "PREKYBININKO NR.", "NEAPTARNAUTI !", "03 - Neteisingas prekybininko nr.", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareizs ID", "NEPAREIZS ID", "", "ATTEIKT!", "03 - Nepareizs ID", "ZVANĪT FIRST DATA, TEL.: 67092539", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Kehtetu klient", "KEHTETU TEHING", "", "TAGASI LÜKATUD", "03 - Kehtetu klient", "Helistage First Datasse", "")
        ));

        // Mapped code "P004". The EN row leaves the sixth string empty, but LV and ET carry
        // helpline text there; ET also puts a number in the seventh string. Its wording is
        // repeated word for word in entries 07, 33–38, 41, 43 and 67.
        map.put("04", new TwoDigitResponse("04", "P004",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "04 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "04 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "04 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "04 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P005". No row has helpline text. The ET second string reads differently
        // from the ET first string, so the two strings can carry different wording for the same
        // code. The LV row keeps the fixed seventh string seen on the other LV declines.
        map.put("05", new TwoDigitResponse("05", "P005",
                new LocalizedStringsRow(UiLanguage.EN, "Do not honour", "DO NOT HONOUR", "", "DECLINE !", "05 - Do not honour", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "05 - Neaptarnauti", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atteikt", "ATTEIKT", "", "ATTEIKT!", "05 - Atteikt", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "05 - Tagasi lükatud", "", "")
        ));

        // Mapped code "P006". All four rows have helpline text, and the LT and ET rows add a
        // contact number in the seventh string. The LV wording differs from the EN generic error
        // wording, so the text is not a literal translation from row to row.
        map.put("06", new TwoDigitResponse("06", "P006",
                new LocalizedStringsRow(UiLanguage.EN, "Error", "ERROR", "", "DECLINE !", "06 - Error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Klaida", "KLAIDA", "", "NEAPTARNAUTI !", "06 - Klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Formāta kļūda", "FORMĀTA KĻŪDA", "", "ATTEIKT!", "06 - Formāta kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Viga", "VIGA", "", "TAGASI LÜKATUD", "06 - Viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Identical to entry 04 except for the key, the coded fifth strings and mapped code
        // "P007", so a wording change made only in 04 would leave this entry on the old text.
        map.put("07", new TwoDigitResponse("07", "P007",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "07 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "07 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "07 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "07 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // One of the entries whose mapped code breaks the "P0" plus key rule: "08" maps to "P000",
        // the same as approval 00, so a caller that looks only at the mapped code treats it as
        // approved. Its sixth and seventh strings hold a blank line to fill in and boxes to tick
        // for a document type, in place of helpline text, and each row's fourth string is that
        // language's approval word.
        map.put("08", new TwoDigitResponse("08", "P000",
                new LocalizedStringsRow(UiLanguage.EN, "Check cardholder's document", "VERIFY CUSTOMER ID", "", "APPROVED", "08 - Check cardholder's document", "Document No: ___________________________", "Passp. ( ) ID-Card ( ) Driving lic. ( )"),
                new LocalizedStringsRow(UiLanguage.LT, "Patikrinkite dokumentus", "PATIKRINKITE", "DOKUMENTUS", "PATVIRTINTA", "08 - Patikrinkite dokumentus", "Dokumento numeris: _____________________", "Pasas ( ) ID-Kort. ( ) Vairuot. paž. ( )"),
                new LocalizedStringsRow(UiLanguage.LV, "Pārbaudīt dokumentus", "PĀRBAUDĪT DOKUMENTUS", "", "APSTIPRINĀTS", "08 - Pārbaudīt dokumentus", "Dokumenta numurs:_______________________", "Pase ( ) eID karte ( ) Vad.apliecība ( )"),
                new LocalizedStringsRow(UiLanguage.ET, "Kinnitage kliendi dokument", "KINNITAGE KLIENDI", "DOKUMENT", "KINNITATUD", "08 - Kinnitage kliendi dokument", "Dokumendi nr: ___________________________", "Pass ( )   ID-kaart ( )   Juhiluba ( )")
        ));

        // Mapped code "P009". The EN and LT rows carry helpline text, but the LV and ET rows leave
        // the sixth string empty. The LV row splits its uppercase text over the second and third
        // strings, while the other rows use only the second.
        map.put("09", new TwoDigitResponse("09", "P009",
                new LocalizedStringsRow(UiLanguage.EN, "Request in progress", "REQUEST IN PROGRESS", "", "DECLINE !", "09 - Request in progress", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Užklausa vykdoma", "UŽKLAUSA VYKDOMA", "", "NEAPTARNAUTI !", "09 - Užklausa vykdoma", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Pieprasījums tiek apstrādāts", "PIEPRASĪJUMS", "TIEK APSTRĀDĀTS", "ATTEIKT!", "09 - Pieprasījums tiek apstrādāts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Teostan päringut", "TEOSTAN PÄRINGUT", "", "TAGASI LÜKATUD", "09 - Teostan päringut", "", "")
        ));

        // Mapped code "P000", as for 00, so the mapped code cannot tell a partial approval from a
        // full one; only the key and the texts can. The fourth strings name a partial approval in
        // every row, and the LV row leaves its second and third strings empty, like the 00
        // approval.
        map.put("10", new TwoDigitResponse("10", "P000",
                new LocalizedStringsRow(UiLanguage.EN, "Approved for partial amount", "APPROVED FOR", "PARTIAL AMOUNT", "APPROVED PARTIALLY!", "10 - Approved for partial amount", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Patvirtinta ne visa suma", "PATVIRTINTA", "NE VISA SUMA", "PATVIRTINTA DALINAI!", "10 - Patvirtinta ne visa suma", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Apstiprināta daļa no summas", "", "", "APSTIPRINĀTS DAĻĒJI", "10 - Apstiprināta daļa no summas", "", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Osaliselt heaks kiidetud", "HEAKS KIIDETUD", "OSALINE SUMMA", "OSALISELT KINNITATUD", "10 - Osaliselt heaks kiidetud", "", "")
        ));

        // Also maps to "P000" and reads as an approval in every row. The LV row again leaves the
        // second and third strings empty, while EN, LT and ET fill the second. No row has trailing
        // text.
        map.put("11", new TwoDigitResponse("11", "P000",
                new LocalizedStringsRow(UiLanguage.EN, "V.I.P. approval", "V.I.P. APPROVAL", "", "APPROVED", "11 - V.I.P. approval", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "V.I.P. patvirtinimas", "V.I.P. PATVIRTINIMAS", "", "PATVIRTINTA", "11 - V.I.P. patvirtinimas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Apstiprināts VIP", "", "", "APSTIPRINĀTS", "11 - Apstiprināts VIP", "", ""),
                new LocalizedStringsRow(UiLanguage.ET, "V.I.P. luba", "V.I.P. LUBA", "", "KINNITATUD", "11 - V.I.P. luba", "", "")
        ));

        // Mapped code "P012". EN and LT carry helpline text in the sixth string; LV and ET do not.
        // The LV wording here matches entries 39, 40, 42, 44, 52, 53 and 93, so changing that
        // shared phrase means editing each of them.
        map.put("12", new TwoDigitResponse("12", "P012",
                new LocalizedStringsRow(UiLanguage.EN, "Invalid transaction", "INVALID TRANSACTION", "", "DECLINE !", "12 - Invalid transaction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Negalima operacija", "NEGALIMA OPERACIJA", "", "NEAPTARNAUTI !", "12 - Negalima operacija", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "12 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Kehtetu tehing", "KEHTETU TEHING", "", "TAGASI LÜKATUD", "12 - Kehtetu tehing", "", "")
        ));

        // Mapped code "P013". No row has helpline text, and the LV row carries only its fixed
        // seventh string. Entry 64 repeats this wording under a different key and mapped code.
        map.put("13", new TwoDigitResponse("13", "P013",
                new LocalizedStringsRow(UiLanguage.EN, "Invalid amount", "INVALID AMOUNT", "", "DECLINE !", "13 - Invalid amount", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Negalima suma", "NEGALIMA SUMA", "", "NEAPTARNAUTI !", "13 - Negalima suma", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareiza summa", "NEPAREIZA SUMMA", "", "ATTEIKT!", "13 - Nepareiza summa", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale summa", "VALE SUMMA", "", "TAGASI LÜKATUD", "13 - Vale summa", "", "")
        ));

        // Mapped code "P014". EN and LT have helpline text, while LV and ET do not. The LT row
        // splits its uppercase wording over the second and third strings.
        map.put("14", new TwoDigitResponse("14", "P014",
                new LocalizedStringsRow(UiLanguage.EN, "Invalid card number", "INVALID CARD NUMBER", "", "DECLINE !", "14 - Invalid card number", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteisingas kortelės numeris", "NETEISINGAS", "KORTELĖS NUMERIS", "NEAPTARNAUTI !", "14 - Neteisingas kortelės numeris", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nederīga karte", "NEDERĪGA KARTE", "", "ATTEIKT!", "14 - Nederīga karte", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale kaardi NR", "VALE KAARDI NR", "", "TAGASI LÜKATUD", "14 - Vale kaardi NR", "", "")
        ));

        // Mapped code "P015". Every row has helpline text, but the LV helpline string carries a
        // different number from the one used by most LV decline entries. The same LV number
        // appears in entries 31, 91, 92, 96 and 97, so a number change has to touch all of them.
        map.put("15", new TwoDigitResponse("15", "P015",
                new LocalizedStringsRow(UiLanguage.EN, "No such issuer", "NO SUCH ISSUER", "", "DECLINE !", "15 - No such issuer", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nėra tokio kortelės leidėjo", "NĖRA TOKIO", "KORTELĖS LEIDĖJO", "NEAPTARNAUTI !", "15 - Nėra tokio kortelės leidėjo", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "15 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale väljastaja", "VALE VÄLJASTAJA", "", "TAGASI LÜKATUD", "15 - Vale väljastaja", "Helistage First Datasse", "+372 626 4777")
        ));

        // Maps to "P000" and every row's fourth string is an approval word, even though the first
        // strings tell the user to update the card. The LV row leaves the second and third strings
        // empty.
        map.put("16", new TwoDigitResponse("16", "P000",
                new LocalizedStringsRow(UiLanguage.EN, "Update the card", "UPDATE THE CARD", "", "APPROVED", "16 - Update the card", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Reikia atnaujinti kortelę", "ATNAUJINKITE", "KORTELĘ", "PATVIRTINTA", "16 - Reikia atnaujinti kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atjaunojiet karti", "", "", "APSTIPRINĀTS", "16 - Atjaunojiet karti", "", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Uuendage kaart", "UUENDAGE KAART", "", "KINNITATUD", "16 - Uuendage kaart", "", "")
        ));

        // Mapped code "P017". This is the generic malfunction pattern that many entries reuse:
        // helpline text in all four rows, a contact number in the LT and ET seventh strings, and
        // the fixed LV seventh string. Entries 18, 20, 32, 45–50, 68–72, 84, 87, 95–97 and others
        // copy it with only the key changed.
        map.put("17", new TwoDigitResponse("17", "P017",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "17 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "17 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "17 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "17 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Same texts as 17 apart from the key and the coded fifth strings; the mapped code is
        // "P018".
        map.put("18", new TwoDigitResponse("18", "P018",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "18 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "18 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "18 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "18 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P019". No row has helpline text. The LT row splits its uppercase text over
        // two strings, and the LV row keeps its fixed seventh string.
        map.put("19", new TwoDigitResponse("19", "P019",
                new LocalizedStringsRow(UiLanguage.EN, "Re-enter transaction", "RE-ENTER TRANSACTION", "", "DECLINE !", "19 - Re-enter transaction", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Pakartokite operaciją", "PAKARTOKITE", "OPERACIJĄ", "NEAPTARNAUTI !", "19 - Pakartokite operaciją", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atkārtot operāciju", "ATKĀRTOT OPERĀCIJU", "", "ATTEIKT!", "19 - Atkārtot operāciju", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Korrake tehingut", "KORRAKE TEHINGUT", "", "TAGASI LÜKATUD", "19 - Korrake tehingut", "", "")
        ));

        // Another copy of the malfunction pattern from entry 17, here with mapped code "P020".
        map.put("20", new TwoDigitResponse("20", "P020",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "20 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "20 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "20 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "20 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P021". The English meaning differs from the generic malfunction, but the LV
        // row still uses the generic system-error wording, and helpline text appears in all four
        // rows.
        map.put("21", new TwoDigitResponse("21", "P021",
                new LocalizedStringsRow(UiLanguage.EN, "No action taken", "NO ACTION TAKEN", "", "DECLINE !", "21 - No action taken", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Jokių veiksmų neatlikta", "JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI !", "21 - Jokių veiksmų neatlikta", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "21 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tehingut ei toimunud", "TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD", "21 - Tehingut ei toimunud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P022". Unlike entry 17, the EN and LT rows here carry no helpline text,
        // while LV and ET do. Keep this difference in mind before merging it with the other
        // malfunction entries.
        map.put("22", new TwoDigitResponse("22", "P022",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "22 - System malfunction", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "22 - Sistemos klaida", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "22 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "22 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P023". EN and LT have no helpline text, while LV and ET do. EN, LT and ET
        // split their uppercase wording over the second and third strings, while LV uses a single
        // string.
        map.put("23", new TwoDigitResponse("23", "P023",
                new LocalizedStringsRow(UiLanguage.EN, "Operation can not be performed", "OPERATION", "CAN NOT BE PERFORMED", "DECLINE !", "23 - Operation can not be performed", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Operacija negali būti atlikta", "OPERACIJA", "NEGALI BŪTI ATLIKTA", "NEAPTARNAUTI !", "23 - Operacija negali būti atlikta", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "23 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tehingut ei toimunud", "TEHING", "EI SAA TEOSTADA", "TAGASI LÜKATUD", "23 - Tehingut ei toimunud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P024". Every row has helpline text, and the EN, LT and ET rows split their
        // uppercase text over two strings. The LV row falls back to the generic system-error
        // wording.
        map.put("24", new TwoDigitResponse("24", "P024",
                new LocalizedStringsRow(UiLanguage.EN, "Not supported by receiver", "NOT SUPPORTED", "BY RECEIVER", "DECLINE !", "24 - Not supported by receiver", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Failas nepalaikomas gavėjo", "FAILAS", "NEPALAIKOMAS GAVĖJO", "NEAPTARNAUTI !", "24 - Failas nepalaikomas gavėjo", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "24 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Saaja ei toeta", "EI TOETA", "VASTUVÕTJA", "TAGASI LÜKATUD", "24 - Saaja ei toeta", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P025". Same layout as 24: split uppercase text in EN, LT and ET, generic LV
        // wording, and helpline text in all four rows.
        map.put("25", new TwoDigitResponse("25", "P025",
                new LocalizedStringsRow(UiLanguage.EN, "Unable to locate record in file", "UNABLE TO LOCATE", "RECORD IN FILE", "DECLINE !", "25 - Unable to locate record in file", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepavyko rasti įrašo faile", "NEPAVYKO RASTI", "ĮRAŠO FAILE", "NEAPTARNAUTI !", "25 - Nepavyko rasti įrašo faile", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "25 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ei leia salvestatud faili", "EI TUVASTA", "FAILI SALVESTAMINE", "TAGASI LÜKATUD", "25 - Ei leia salvestatud faili", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P026". Every row has helpline text; EN, LT and ET keep their uppercase
        // wording in one string, and the LV row uses the generic system-error text.
        map.put("26", new TwoDigitResponse("26", "P026",
                new LocalizedStringsRow(UiLanguage.EN, "Dublicate error", "DUBLICATE ERROR", "", "DECLINE !", "26 - Dublicate error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Dubliuojasi įrašas", "DUBLIUOJASI ĮRAŠAS", "", "NEAPTARNAUTI !", "26 - Dubliuojasi įrašas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "26 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Topeltviga", "TOPELTVIGA", "", "TAGASI LÜKATUD", "26 - Topeltviga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P027". The split uppercase wording in EN, LT and ET and the generic LV text
        // follow the layout of 24 and 25.
        map.put("27", new TwoDigitResponse("27", "P027",
                new LocalizedStringsRow(UiLanguage.EN, "File record field edit error", "FILE RECORD", "FIELD EDIT ERROR", "DECLINE !", "27 - File record field edit error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Failo įrašo redagavimo klaida", "FAILO ĮRAŠO", "REDAGAVIMO KLAIDA", "NEAPTARNAUTI !", "27 - Failo įrašo redagavimo klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "27 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Faili lisamise viga", "FAILI SALVESTUS", "REDIGEERIMISVIGA", "TAGASI LÜKATUD", "27 - Faili lisamise viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P028". Same four-row layout as 27, with helpline text throughout and the
        // contact numbers in the LT and ET seventh strings.
        map.put("28", new TwoDigitResponse("28", "P028",
                new LocalizedStringsRow(UiLanguage.EN, "File is temporarily unavailable", "FILE IS TEMPORARILY", "UNAVAILABLE", "DECLINE !", "28 - File is temporarily unavailable", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Failas laikinai neprieinamas", "FAILAS LAIKINAI", "NEPRIEINAMAS", "NEAPTARNAUTI !", "28 - Failas laikinai neprieinamas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "28 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Fail ei ole kättesaadav", "AJUTINE FAIL", "MITTE SAADAVAL", "TAGASI LÜKATUD", "28 - Fail ei ole kättesaadav", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P029". The LT row here keeps its uppercase text in one string, while EN and
        // ET split theirs over two strings.
        map.put("29", new TwoDigitResponse("29", "P029",
                new LocalizedStringsRow(UiLanguage.EN, "File action not successful", "FILE ACTION", "NOT SUCCESSFUL", "DECLINE !", "29 - File action not successful", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Failo įrašymo klaida", "FAILO ĮRAŠYMO KLAIDA", "", "NEAPTARNAUTI !", "29 - Failo įrašymo klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "29 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Faili viga", "FAILI TEGEVUS", "EBAÕNNESTUS", "TAGASI LÜKATUD", "29 - Faili viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P030". The LV row uses the format-error wording shared with entry 06, not
        // the generic system error, and all four rows carry helpline text.
        map.put("30", new TwoDigitResponse("30", "P030",
                new LocalizedStringsRow(UiLanguage.EN, "File data format error", "FILE DATA", "FORMAT ERROR", "DECLINE !", "30 - File data format error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Failo įrašymo klaida", "FAILO ĮRAŠYMO KLAIDA", "", "NEAPTARNAUTI !", "30 - Failo įrašymo klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Formāta kļūda", "FORMĀTA KĻŪDA", "", "ATTEIKT!", "30 - Formāta kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Faili viga", "FAILI ANDMED", "VORMINGUVIGA", "TAGASI LÜKATUD", "30 - Faili viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P031". Its LV helpline string carries the less common number also used by
        // 15, 91, 92, 96 and 97, so it is not a plain copy of the generic malfunction pattern.
        map.put("31", new TwoDigitResponse("31", "P031",
                new LocalizedStringsRow(UiLanguage.EN, "Acquirer not supported", "ACQUIRER", "NOT SUPPORTED", "DECLINE !", "31 - Acquirer not supported", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kortelės priėmėjo klaida", "KORTELĖS PRIĖMĖJO", "KLAIDA", "NEAPTARNAUTI !", "31 - Kortelės priėmėjo klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "31 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Omanikku ei tuvastatud", "OMANIK", "EI TOETA", "TAGASI LÜKATUD", "31 - Omanikku ei tuvastatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Another copy of the malfunction pattern from 17, with mapped code "P032".
        map.put("32", new TwoDigitResponse("32", "P032",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "32 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "32 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "32 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "32 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P033". The wording is the same as the card-retention entry 04, repeated
        // under a new key.
        map.put("33", new TwoDigitResponse("33", "P033",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "33 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "33 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "33 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "33 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P034"; another copy of the card-retention wording from 04.
        map.put("34", new TwoDigitResponse("34", "P034",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "34 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "34 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "34 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "34 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P035"; card-retention wording copied from 04.
        map.put("35", new TwoDigitResponse("35", "P035",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "35 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "35 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "35 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "35 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P036"; card-retention wording copied from 04.
        map.put("36", new TwoDigitResponse("36", "P036",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "36 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "36 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "36 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "36 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P037"; card-retention wording copied from 04.
        map.put("37", new TwoDigitResponse("37", "P037",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "37 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "37 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "37 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "37 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P038"; card-retention wording copied from 04.
        map.put("38", new TwoDigitResponse("38", "P038",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "38 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "38 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "38 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "38 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P039". EN and LT carry helpline text, while LV and ET leave the sixth and
        // seventh strings empty apart from the LV fixed seventh string. Its wording is repeated in
        // 42, 44, 52 and 53.
        map.put("39", new TwoDigitResponse("39", "P039",
                new LocalizedStringsRow(UiLanguage.EN, "No account of type requested", "NO ACCOUNT", "OF TYPE REQUESTED", "DECLINE !", "39 - No account of type requested", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nenurodytas sąskaitos tipas", "NENURODYTAS", "SĄSKAITOS TIPAS", "NEAPTARNAUTI !", "39 - Nenurodytas sąskaitos tipas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "39 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Päringut ei tuvastatud", "KONTO PUUDUB", "LIIK NÕUTUD", "TAGASI LÜKATUD", "39 - Päringut ei tuvastatud", "", "")
        ));

        // Mapped code "P040". The ET first string uses generic system-error wording while its
        // second and third strings carry a different split phrase, so the ET first string and the
        // ET uppercase strings do not match here.
        map.put("40", new TwoDigitResponse("40", "P040",
                new LocalizedStringsRow(UiLanguage.EN, "Function not supported", "FUNCTION", "NOT SUPPORTED", "DECLINE !", "40 - Function not supported", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Funkcija nepalaikoma", "FUNKCIJA NEPALAIKOMA", "", "NEAPTARNAUTI !", "40 - Funkcija nepalaikoma", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "40 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "FUNKTSIOON", "EI TOETA", "TAGASI LÜKATUD", "40 - Süsteemi viga", "", "")
        ));

        // Mapped code "P041"; card-retention wording copied from 04.
        map.put("41", new TwoDigitResponse("41", "P041",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "41 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "41 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "41 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "41 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P042"; same texts as 39 apart from the key.
        map.put("42", new TwoDigitResponse("42", "P042",
                new LocalizedStringsRow(UiLanguage.EN, "No account of type requested", "NO ACCOUNT", "OF TYPE REQUESTED", "DECLINE !", "42 - No account of type requested", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nenurodytas sąskaitos tipas", "NENURODYTAS", "SĄSKAITOS TIPAS", "NEAPTARNAUTI !", "42 - Nenurodytas sąskaitos tipas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "42 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Päringut ei tuvastatud", "KONTO PUUDUB", "LIIK NÕUTUD", "TAGASI LÜKATUD", "42 - Päringut ei tuvastatud", "", "")
        ));

        // Mapped code "P043"; card-retention wording copied from 04.
        map.put("43", new TwoDigitResponse("43", "P043",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "43 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "43 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "43 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "43 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P044"; same texts as 39 apart from the key.
        map.put("44", new TwoDigitResponse("44", "P044",
                new LocalizedStringsRow(UiLanguage.EN, "No account of type requested", "NO ACCOUNT", "OF TYPE REQUESTED", "DECLINE !", "44 - No account of type requested", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nenurodytas sąskaitos tipas", "NENURODYTAS", "SĄSKAITOS TIPAS", "NEAPTARNAUTI !", "44 - Nenurodytas sąskaitos tipas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "44 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Päringut ei tuvastatud", "KONTO PUUDUB", "LIIK NÕUTUD", "TAGASI LÜKATUD", "44 - Päringut ei tuvastatud", "", "")
        ));

        // Mapped code "P045"; a copy of the malfunction pattern from 17.
        map.put("45", new TwoDigitResponse("45", "P045",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "45 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "45 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "45 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "45 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P046"; a copy of the malfunction pattern from 17.
        map.put("46", new TwoDigitResponse("46", "P046",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "46 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "46 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "46 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "46 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P047"; a copy of the malfunction pattern from 17.
        map.put("47", new TwoDigitResponse("47", "P047",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "47 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "47 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "47 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "47 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P048"; a copy of the malfunction pattern from 17.
        map.put("48", new TwoDigitResponse("48", "P048",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "48 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "48 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "48 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "48 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P049"; a copy of the malfunction pattern from 17.
        map.put("49", new TwoDigitResponse("49", "P049",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "49 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "49 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "49 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "49 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P050"; a copy of the malfunction pattern from 17.
        map.put("50", new TwoDigitResponse("50", "P050",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "50 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "50 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "50 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "50 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P051". No row carries helpline text, so for this decline only the LV fixed
        // seventh string appears after the coded fifth string.
        map.put("51", new TwoDigitResponse("51", "P051",
                new LocalizedStringsRow(UiLanguage.EN, "Insufficient funds", "INSUFFICIENT FUNDS", "", "DECLINE !", "51 - Insufficient funds", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepakanka lėšų", "NEPAKANKA LĖŠŲ", "", "NEAPTARNAUTI !", "51 - Nepakanka lėšų", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Nepietiek līdzekļu", "NEPIETIEK LĪDZEKĻU", "", "ATTEIKT!", "51 - Nepietiek līdzekļu", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Kontol pole piisavalt raha", "EBAPIISAV SUMMA", "", "TAGASI LÜKATUD", "51 - Kontol pole piisavalt raha", "", "")
        ));

        // Mapped code "P052"; same texts as 39 apart from the key.
        map.put("52", new TwoDigitResponse("52", "P052",
                new LocalizedStringsRow(UiLanguage.EN, "No account of type requested", "NO ACCOUNT", "OF TYPE REQUESTED", "DECLINE !", "52 - No account of type requested", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nenurodytas sąskaitos tipas", "NENURODYTAS", "SĄSKAITOS TIPAS", "NEAPTARNAUTI !", "52 - Nenurodytas sąskaitos tipas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "52 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Päringut ei tuvastatud", "KONTO PUUDUB", "LIIK NÕUTUD", "TAGASI LÜKATUD", "52 - Päringut ei tuvastatud", "", "")
        ));

        // Mapped code "P053"; same texts as 39 apart from the key.
        map.put("53", new TwoDigitResponse("53", "P053",
                new LocalizedStringsRow(UiLanguage.EN, "No account of type requested", "NO ACCOUNT", "OF TYPE REQUESTED", "DECLINE !", "53 - No account of type requested", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nenurodytas sąskaitos tipas", "NENURODYTAS", "SĄSKAITOS TIPAS", "NEAPTARNAUTI !", "53 - Nenurodytas sąskaitos tipas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "53 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Päringut ei tuvastatud", "KONTO PUUDUB", "LIIK NÕUTUD", "TAGASI LÜKATUD", "53 - Päringut ei tuvastatud", "", "")
        ));

        // Mapped code "P054". The LV row reuses the wording from entry 14, not a separate expiry
        // message, and no row has helpline text.
        map.put("54", new TwoDigitResponse("54", "P054",
                new LocalizedStringsRow(UiLanguage.EN, "Expired card", "EXPIRED CARD", "", "DECLINE !", "54 - Expired card", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Baigėsi kortelės galiojimas", "BAIGĖSI", "KORTELĖS GALIOJIMAS", "NEAPTARNAUTI !", "54 - Baigėsi kortelės galiojimas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Nederīga karte", "NEDERĪGA KARTE", "", "ATTEIKT!", "54 - Nederīga karte", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Aegunud kaart", "AEGUNUD KAART", "", "TAGASI LÜKATUD", "54 - Aegunud kaart", "", "")
        ));

        // Mapped code "P055". No row has helpline text. Each row keeps its uppercase wording in
        // the second string and leaves the third empty.
        map.put("55", new TwoDigitResponse("55", "P055",
                new LocalizedStringsRow(UiLanguage.EN, "Incorrect PIN", "INCORRECT PIN", "", "DECLINE !", "55 - Incorrect PIN", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteingas PIN kodas", "NETEINGAS PIN KODAS", "", "NEAPTARNAUTI !", "55 - Neteingas PIN kodas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareizs PIN", "NEPAREIZS PIN", "", "ATTEIKT!", "55 - Nepareizs PIN", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale PIN", "VALE PIN", "", "TAGASI LÜKATUD", "55 - Vale PIN", "", "")
        ));

        // Mapped code "P056". EN and LT have helpline text, while LV and ET do not. The LV row
        // reuses the wording from 01.
        map.put("56", new TwoDigitResponse("56", "P056",
                new LocalizedStringsRow(UiLanguage.EN, "No card record", "NO CARD RECORD", "", "DECLINE !", "56 - No card record", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nežinoma kortelė", "NEŽINOMA KORTELĖ", "", "NEAPTARNAUTI !", "56 - Nežinoma kortelė", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Zvanīt izdevējbankai", "ZVANĪT IZDEVĒJBANKAI", "", "ATTEIKT!", "56 - Zvanīt izdevējbankai", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Kaarti ei salvestatud", "KAARDIVIGA", "", "TAGASI LÜKATUD", "56 - Kaarti ei salvestatud", "", "")
        ));

        // Mapped code "P057". EN, LT, LV and ET all split their uppercase wording over the second
        // and third strings; EN and LT add helpline text.
        map.put("57", new TwoDigitResponse("57", "P057",
                new LocalizedStringsRow(UiLanguage.EN, "Not permitted to cardholder", "NOT PERMITTED", "TO CARDHOLDER", "DECLINE !", "57 - Not permitted to cardholder", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kortelei operacija neleistina", "KORTELEI", "OPERACIJA NELEISTINA", "NEAPTARNAUTI !", "57 - Kortelei operacija neleistina", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums kartei nav atļauts", "DARĪJUMS KARTEI", "NAV ATĻAUTS", "ATTEIKT!", "57 - Darījums kartei nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Keelatud kaardiomanikule", "POLE LUBATUD", "KAARDIOMANIKULE", "TAGASI LÜKATUD", "57 - Keelatud kaardiomanikule", "", "")
        ));

        // Mapped code "P058". Same layout as 57: split uppercase text in every row, and helpline
        // text only in EN and LT.
        map.put("58", new TwoDigitResponse("58", "P058",
                new LocalizedStringsRow(UiLanguage.EN, "Not allowed at terminal", "NOT ALLOWED", "AT TERMINAL", "DECLINE !", "58 - Not allowed at terminal", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Terminalui operacija neleistina", "TERMINALUI", "OPERACIJA NELEISTINA", "NEAPTARNAUTI !", "58 - Terminalui operacija neleistina", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nav līguma par kartes pieņemšanu", "NAV LĪGUMA PAR", "KARTES PIEŅEMŠANU", "ATTEIKT!", "58 - Nav līguma par kartes pieņemšanu", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Terminalis keelatud", "POLE LUBATUD", "TERMINALIS", "TAGASI LÜKATUD", "58 - Terminalis keelatud", "", "")
        ));

        // Mapped code "P059". EN and LT have no helpline text, while LV and ET do, the reverse of
        // entries like 57.
        map.put("59", new TwoDigitResponse("59", "P059",
                new LocalizedStringsRow(UiLanguage.EN, "Suspected fraud", "SUSPECTED FRAUD", "", "DECLINE !", "59 - Suspected fraud", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Įtariama klastotė", "ĮTARIAMA KLASTOTĖ", "", "NEAPTARNAUTI !", "59 - Įtariama klastotė", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes kļūda", "KARTES KĻŪDA", "", "ATTEIKT!", "59 - Kartes kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Kahtlane kaart", "PETTUSEKAHTLUS", "", "TAGASI LÜKATUD", "59 - Kahtlane kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P060". The EN text matches entry 23, while the LT text matches entry 66;
        // helpline text appears only in LV and ET.
        map.put("60", new TwoDigitResponse("60", "P060",
                new LocalizedStringsRow(UiLanguage.EN, "Operation can not be performed", "OPERATION", "CAN NOT BE PERFORMED", "DECLINE !", "60 - Operation can not be performed", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Susisiekite su priėmėju", "SUSISIEKITE SU", "PRIĖMĖJU", "NEAPTARNAUTI !", "60 - Susisiekite su priėmėju", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes kļūda", "KARTES KĻŪDA", "", "ATTEIKT!", "60 - Kartes kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tehingut ei toimunud", "TOIMING", "EI SAA TEOSTADA", "TAGASI LÜKATUD", "60 - Tehingut ei toimunud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P061". No row has helpline text; EN, LT and ET split their uppercase
        // wording over two strings, and LV uses one.
        map.put("61", new TwoDigitResponse("61", "P061",
                new LocalizedStringsRow(UiLanguage.EN, "Exceeds withdrawal limit", "EXCEEDS", "WITHDRAWAL LIMIT", "DECLINE !", "61 - Exceeds withdrawal limit", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Išnaudotas atsiskaitymo limitas", "IŠNAUDOTAS", "ATSISKAITYMO LIMITAS", "NEAPTARNAUTI !", "61 - Išnaudotas atsiskaitymo limitas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Pārsniegts limits", "PĀRSNIEGTS LIMITS", "", "ATTEIKT!", "61 - Pārsniegts limits", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ületab limiiti", "ÜLETAB", "VÄLJAVÕTU LIMIIT", "TAGASI LÜKATUD", "61 - Ületab limiiti", "", "")
        ));

        // Mapped code "P062". No helpline text. The ET first string matches entry 54's ET wording,
        // while its second string gives a different phrase, so the two ET strings are not a single
        // translation here.
        map.put("62", new TwoDigitResponse("62", "P062",
                new LocalizedStringsRow(UiLanguage.EN, "Restricted card", "RESTRICTED CARD", "", "DECLINE !", "62 - Restricted card", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Riboto naudojimo kortelė", "RIBOTO", "NAUDOJIMO KORTELĖ", "NEAPTARNAUTI !", "62 - Riboto naudojimo kortelė", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Karte ar ierobežojumiem", "KARTE AR", "IEROBEŽOJUMIEM", "ATTEIKT!", "62 - Karte ar ierobežojumiem", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Aegunud kaart", "PIIRATUD KAART", "", "TAGASI LÜKATUD", "62 - Aegunud kaart", "", "")
        ));

        // Mapped code "P063". Helpline text appears only in the LV and ET rows, and LV reuses the
        // card-error wording shared with 59, 60 and 66.
        map.put("63", new TwoDigitResponse("63", "P063",
                new LocalizedStringsRow(UiLanguage.EN, "Security violation", "SECURITY VIOLATION", "", "DECLINE !", "63 - Security violation", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Saugumo pažeidimas", "SAUGUMO PAŽEIDIMAS", "", "NEAPTARNAUTI !", "63 - Saugumo pažeidimas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes kļūda", "KARTES KĻŪDA", "", "ATTEIKT!", "63 - Kartes kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Turvarisk", "TURVARISK", "", "TAGASI LÜKATUD", "63 - Turvarisk", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P064"; the same meaning as 13, with slightly different LT wording and the
        // same empty trailing strings.
        map.put("64", new TwoDigitResponse("64", "P064",
                new LocalizedStringsRow(UiLanguage.EN, "Invalid amount", "INVALID AMOUNT", "", "DECLINE !", "64 - Invalid amount", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteisinga suma", "NETEISINGA SUMA", "", "NEAPTARNAUTI !", "64 - Neteisinga suma", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareiza summa", "NEPAREIZA SUMMA", "", "ATTEIKT!", "64 - Nepareiza summa", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale summa", "VALE SUMMA", "", "TAGASI LÜKATUD", "64 - Vale summa", "", "")
        ));

        // Mapped code "P065". No row has helpline text; the LV row reuses the limit wording from
        // 61.
        map.put("65", new TwoDigitResponse("65", "P065",
                new LocalizedStringsRow(UiLanguage.EN, "Activity count limit exceeded", "ACTIVITY COUNT", "LIMIT EXCEEDED", "DECLINE !", "65 - Activity count limit exceeded", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Išnaudotas operacijų limitas", "IŠNAUDOTAS", "OPERACIJŲ LIMITAS", "NEAPTARNAUTI !", "65 - Išnaudotas operacijų limitas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Pārsniegts limits", "PĀRSNIEGTS LIMITS", "", "ATTEIKT!", "65 - Pārsniegts limits", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Arvelimiit ületatud", "TEGEVUSE ARVUTAMINE", "LIMIIT ÜLETATUD", "TAGASI LÜKATUD", "65 - Arvelimiit ületatud", "", "")
        ));

        // Mapped code "P066". Helpline text appears only in LV and ET; EN, LT and ET split their
        // uppercase wording over two strings.
        map.put("66", new TwoDigitResponse("66", "P066",
                new LocalizedStringsRow(UiLanguage.EN, "Call acquirer's security", "CALL", "ACQUIRER'S SECURITY", "DECLINE !", "66 - Call acquirer's security", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Susisiekite su priėmėju", "SUSISIEKITE", "SU PRIĖMĖJU", "NEAPTARNAUTI !", "66 - Susisiekite su priėmėju", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes kļūda", "KARTES KĻŪDA", "", "ATTEIKT!", "66 - Kartes kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Helistage politseisse", "HELISTA", "PANGA TURVALISUS", "TAGASI LÜKATUD", "66 - Helistage politseisse", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P067"; card-retention wording copied from 04.
        map.put("67", new TwoDigitResponse("67", "P067",
                new LocalizedStringsRow(UiLanguage.EN, "Pick-up card !", "PICK-UP CARD !", "", "DECLINE !", "67 - Pick-up card !", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sulaikykite kortelę", "SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI !", "67 - Sulaikykite kortelę", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atņemt karti", "ATŅEMT KARTI", "", "ATTEIKT!", "67 - Atņemt karti", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Võtke kaart", "VÕTKE KAART", "", "TAGASI LÜKATUD", "67 - Võtke kaart", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P068"; a copy of the malfunction pattern from 17.
        map.put("68", new TwoDigitResponse("68", "P068",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "68 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "68 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "68 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "68 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P069"; a copy of the malfunction pattern from 17.
        map.put("69", new TwoDigitResponse("69", "P069",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "69 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "69 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "69 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "69 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P070"; a copy of the malfunction pattern from 17.
        map.put("70", new TwoDigitResponse("70", "P070",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "70 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "70 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "70 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "70 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P071"; a copy of the malfunction pattern from 17.
        map.put("71", new TwoDigitResponse("71", "P071",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "71 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "71 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "71 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "71 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P072"; a copy of the malfunction pattern from 17.
        map.put("72", new TwoDigitResponse("72", "P072",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "72 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "72 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "72 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "72 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P073". EN and LT follow the malfunction pattern, but the LV row has its own
        // wording and no helpline text, and ET has none either.
        map.put("73", new TwoDigitResponse("73", "P073",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "73 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "73 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Beidzies nomināls", "BEIDZIES NOMINĀLS", "", "ATTEIKT!", "73 - Beidzies nomināls", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "73 - Süsteemi viga", "", "")
        ));

        // Mapped code "P074". Same layout as 73: generic EN and LT rows with helpline text, a
        // specific LV message without it, and an ET row with empty trailing strings.
        map.put("74", new TwoDigitResponse("74", "P074",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "74 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "74 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nav apmaksāts rēķins", "NAV APMAKSĀTS RĒĶINS", "", "ATTEIKT!", "74 - Nav apmaksāts rēķins", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "74 - Süsteemi viga", "", "")
        ));

        // Mapped code "P075". No row has helpline text. Entry N2 carries the same EN and LT
        // wording under a different key and mapped code.
        map.put("75", new TwoDigitResponse("75", "P075",
                new LocalizedStringsRow(UiLanguage.EN, "PIN tries exceeded", "PIN TRIES EXCEEDED", "", "DECLINE !", "75 - PIN tries exceeded", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Viršytas PIN įvedimo limitas", "VIRŠYTAS", "PIN ĮVEDIMO LIMITAS", "NEAPTARNAUTI !", "75 - Viršytas PIN įvedimo limitas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Bloķēts PIN", "BLOĶĒTS PIN", "", "ATTEIKT!", "75 - Bloķēts PIN", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Lubatud PIN limiit ületatud", "PIN LIMIIT ÜLETATUD", "", "TAGASI LÜKATUD", "75 - Lubatud PIN limiit ületatud", "", "")
        ));

        // Mapped code "P076". EN and LT carry helpline text, while LV and ET do not. The LV row
        // reuses the wording from 55.
        map.put("76", new TwoDigitResponse("76", "P076",
                new LocalizedStringsRow(UiLanguage.EN, "Unable to locate message", "UNABLE", "TO LOCATE MESSAGE", "DECLINE !", "76 - Unable to locate message", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepavyksta rasti operacijos", "NEPAVYKSTA", "RASTI OPERACIJOS", "NEAPTARNAUTI !", "76 - Nepavyksta rasti operacijos", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareizs PIN", "NEPAREIZS PIN", "", "ATTEIKT!", "76 - Nepareizs PIN", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ei tuvasta teadet", "TEOSTAMATU", "LEIDA TEADE", "TAGASI LÜKATUD", "76 - Ei tuvasta teadet", "", "")
        ));

        // Mapped code "P077". All four rows have helpline text, and EN, LT and ET split their
        // uppercase wording over two strings.
        map.put("77", new TwoDigitResponse("77", "P077",
                new LocalizedStringsRow(UiLanguage.EN, "Repeat or reversal data are", "REPEAT OR REVERSAL", "DATA ARE", "DECLINE !", "77 - Repeat or reversal data are", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kartojama ar atšaukiama operacija", "KARTOJAMA AR", "ATŠAUKIAMA OPERACIJA", "NEAPTARNAUTI !", "77 - Kartojama ar atšaukiama operacija", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "77 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Korda või tühista tehing", "KORDA VÕI TÜHISTA", "ANDMED", "TAGASI LÜKATUD", "77 - Korda või tühista tehing", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P078". All rows have helpline text. The LT row uses the same wording as
        // entry 05's LT row, and LV uses the generic system-error text.
        map.put("78", new TwoDigitResponse("78", "P078",
                new LocalizedStringsRow(UiLanguage.EN, "Blocked, first used", "BLOCKED, FIRST USED", "", "DECLINE !", "78 - Blocked, first used", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "78 - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "78 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Blokeeritud", "BLOKEERITUD", "", "TAGASI LÜKATUD", "78 - Blokeeritud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P079". All rows have helpline text; the LT row splits its uppercase
        // wording, and LV uses the generic system-error text.
        map.put("79", new TwoDigitResponse("79", "P079",
                new LocalizedStringsRow(UiLanguage.EN, "Incorrect CVV2", "INCORRECT CVV2", "", "DECLINE !", "79 - Incorrect CVV2", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteisingas CVV2 kodas", "NETEISINGAS", "CVV2 KODAS", "NEAPTARNAUTI !", "79 - Neteisingas CVV2 kodas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "79 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale CVV2", "VALE CVV2", "", "TAGASI LÜKATUD", "79 - Vale CVV2", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P080". It follows the malfunction layout, but the LT row uses
        // authorization-error wording shared with 82, 85 and B1 in place of the generic LT system
        // error.
        map.put("80", new TwoDigitResponse("80", "P080",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "80 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Autorizacijos klaida", "AUTORIZACIJOS KLAIDA", "", "NEAPTARNAUTI !", "80 - Autorizacijos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "80 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "80 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P081". All rows carry helpline text; EN, LT and ET split their uppercase
        // wording over two strings.
        map.put("81", new TwoDigitResponse("81", "P081",
                new LocalizedStringsRow(UiLanguage.EN, "PIN cryptographic error", "PIN CRYPTOGRAPHIC", "ERROR", "DECLINE !", "81 - PIN cryptographic error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "PIN kodo šifravimo klaida", "PIN KODO", "ŠIFRAVIMO KLAIDA", "NEAPTARNAUTI !", "81 - PIN kodo šifravimo klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "81 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "PIN viga", "PIN VIGA", "VIGA", "TAGASI LÜKATUD", "81 - PIN viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P082"; the same texts as 80 apart from the key.
        map.put("82", new TwoDigitResponse("82", "P082",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "82 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Autorizacijos klaida", "AUTORIZACIJOS KLAIDA", "", "NEAPTARNAUTI !", "82 - Autorizacijos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "82 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "82 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P083". All rows have helpline text; LT splits its uppercase wording over
        // two strings, and ET reuses the wording from 55.
        map.put("83", new TwoDigitResponse("83", "P083",
                new LocalizedStringsRow(UiLanguage.EN, "Unable to verify PIN", "UNABLE TO VERIFY PIN", "", "DECLINE !", "83 - Unable to verify PIN", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Negalima patikrinti PIN kodo", "NEGALIMA", "PATIKRINTI PIN KODO", "NEAPTARNAUTI !", "83 - Negalima patikrinti PIN kodo", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "83 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale PIN", "VALE PIN", "", "TAGASI LÜKATUD", "83 - Vale PIN", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P084"; a copy of the malfunction pattern from 17.
        map.put("84", new TwoDigitResponse("84", "P084",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "84 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "84 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "84 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "84 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P085". Despite its English meaning, every row's fourth string is a decline
        // word, so whatever shows the fourth string will show a decline for this code.
        map.put("85", new TwoDigitResponse("85", "P085",
                new LocalizedStringsRow(UiLanguage.EN, "No reason to decline", "NO REASON TO DECLINE", "", "DECLINE !", "85 - No reason to decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Autorizacijos klaida", "AUTORIZACIJOS KLAIDA", "", "NEAPTARNAUTI !", "85 - Autorizacijos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "85 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Pole põhjust keelduda", "ÄRA KEELDU", "", "TAGASI LÜKATUD", "85 - Pole põhjust keelduda", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P086". All rows have helpline text, and EN, LT and ET split their uppercase
        // wording; the LV wording is shared with 88.
        map.put("86", new TwoDigitResponse("86", "P086",
                new LocalizedStringsRow(UiLanguage.EN, "PIN validation is not possible", "PIN VALIDATION", "IS NOT POSSIBLE", "DECLINE !", "86 - PIN validation is not possible", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "PIN kodo patikrinti negalima", "PIN KODO", "PATIKRINTI NEGALIMA", "NEAPTARNAUTI !", "86 - PIN kodo patikrinti negalima", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Šifrēšanas kļūda", "ŠIFRĒŠANAS KĻŪDA", "", "ATTEIKT!", "86 - Šifrēšanas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "PIN viga", "PIN VIGA", "EI OLE VÕIMALIK", "TAGASI LÜKATUD", "86 - PIN viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P087"; a copy of the malfunction pattern from 17.
        map.put("87", new TwoDigitResponse("87", "P087",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "87 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "87 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "87 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "87 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P088". The LT row reuses the wording from 81 and the LV row the wording
        // from 86, with helpline text in all four rows.
        map.put("88", new TwoDigitResponse("88", "P088",
                new LocalizedStringsRow(UiLanguage.EN, "Coding error", "CODING ERROR", "", "DECLINE !", "88 - Coding error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "PIN kodo šifravimo klaida", "PIN KODO", "ŠIFRAVIMO KLAIDA", "NEAPTARNAUTI !", "88 - PIN kodo šifravimo klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Šifrēšanas kļūda", "ŠIFRĒŠANAS KĻŪDA", "", "ATTEIKT!", "88 - Šifrēšanas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Kodeerimisviga", "KODEERIMISVIGA", "", "TAGASI LÜKATUD", "88 - Kodeerimisviga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P089". In the EN and ET rows the second string and the helpline sixth
        // string carry the same kind of instruction, and the ET second string is not uppercase,
        // unlike most second strings.
        map.put("89", new TwoDigitResponse("89", "P089",
                new LocalizedStringsRow(UiLanguage.EN, "Call to first data", "CALL TO FIRST DATA", "", "DECLINE !", "89 - Call to first data", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "89 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "89 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Helistage first data", "Helistage First Data", "", "TAGASI LÜKATUD", "89 - Helistage first data", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P090". It has the malfunction layout, except that the LV row reuses the
        // wording from 19 while keeping the helpline text.
        map.put("90", new TwoDigitResponse("90", "P090",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "90 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "90 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Atkārtot operāciju", "ATKĀRTOT OPERĀCIJU", "", "ATTEIKT!", "90 - Atkārtot operāciju", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "90 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P091". Its LV helpline string uses the less common number shared with 15
        // and 31; EN, LT and LV split their uppercase wording.
        map.put("91", new TwoDigitResponse("91", "P091",
                new LocalizedStringsRow(UiLanguage.EN, "Issuer unavailable", "ISSUER UNAVAILABLE", "", "DECLINE !", "91 - Issuer unavailable", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kortelės leidėjas nepasiekiamas", "KORTELĖS LEIDĖJAS", "NEPASIEKIAMAS", "NEAPTARNAUTI !", "91 - Kortelės leidėjas nepasiekiamas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes izdevējs nav sasniedzams", "KARTES IZDEVĒJS", "NAV SASNIEDZAMS", "ATTEIKT!", "91 - Kartes izdevējs nav sasniedzams", "ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Pank ei ole kättesaadav", "PANK EI SAA ÜHENDUST", "", "TAGASI LÜKATUD", "91 - Pank ei ole kättesaadav", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P092". The LT and LV rows are the same as in 91, while EN and ET have their
        // own wording.
        map.put("92", new TwoDigitResponse("92", "P092",
                new LocalizedStringsRow(UiLanguage.EN, "Destination cannot be found", "DESTINATION", "CANNOT BE FOUND", "DECLINE !", "92 - Destination cannot be found", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kortelės leidėjas nepasiekiamas", "KORTELĖS LEIDĖJAS", "NEPASIEKIAMAS", "NEAPTARNAUTI !", "92 - Kortelės leidėjas nepasiekiamas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes izdevējs nav sasniedzams", "KARTES IZDEVĒJS", "NAV SASNIEDZAMS", "ATTEIKT!", "92 - Kartes izdevējs nav sasniedzams", "ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Sihtkohta ei leitud", "SIHTKOHT", "EI LEIA", "TAGASI LÜKATUD", "92 - Sihtkohta ei leitud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P093". All rows carry helpline text, and all four split their uppercase
        // wording over the second and third strings.
        map.put("93", new TwoDigitResponse("93", "P093",
                new LocalizedStringsRow(UiLanguage.EN, "Transaction cannot be completed", "TRANSACTION", "CANNOT BE COMPLETED", "DECLINE !", "93 - Transaction cannot be completed", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Operacija negali būti baigta", "OPERACIJA", "NEGALI BŪTI BAIGTA", "NEAPTARNAUTI !", "93 - Operacija negali būti baigta", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "93 - Darījums nav atļauts", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tehing lõpetamata", "TEHING", "LÕPETAMATA", "TAGASI LÜKATUD", "93 - Tehing lõpetamata", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P094". All four rows split their uppercase wording, helpline text appears
        // throughout, and LV uses the generic system-error text.
        map.put("94", new TwoDigitResponse("94", "P094",
                new LocalizedStringsRow(UiLanguage.EN, "Duplicate transmission", "DUPLICATE", "TRANSMISSION", "DECLINE !", "94 - Duplicate transmission", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Dubliuojasi perdavimas", "DUBLIUOJASI", "PERDAVIMAS", "NEAPTARNAUTI !", "94 - Dubliuojasi perdavimas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "94 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Duplikaadi edastamine", "DUPLIKAAT", "EDASTUS", "TAGASI LÜKATUD", "94 - Duplikaadi edastamine", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P095". EN, LT and ET follow the malfunction pattern, while the LV row
        // carries its own wording and leaves its fourth string empty, unlike the other LV rows in
        // this table.
        map.put("95", new TwoDigitResponse("95", "P095",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "95 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "95 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Ārpus bilances", "ĀRPUS BILANCES", "", "", "95 - Ārpus bilances", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "95 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P096"; the malfunction pattern, but with the less common LV helpline number
        // also used by 15 and 97.
        map.put("96", new TwoDigitResponse("96", "P096",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "96 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "96 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "96 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "96 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P097"; the same texts as 96 apart from the key.
        map.put("97", new TwoDigitResponse("97", "P097",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "97 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "97 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "97 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "97 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P098". The malfunction layout, with LV-specific wording in the first,
        // second and fifth strings.
        map.put("98", new TwoDigitResponse("98", "P098",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "98 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "98 - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Autorizēt", "AUTORIZĒT", "", "ATTEIKT!", "98 - Autorizēt", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "98 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P099". All rows carry helpline text, and each keeps its uppercase wording
        // in a single string.
        map.put("99", new TwoDigitResponse("99", "P099",
                new LocalizedStringsRow(UiLanguage.EN, "PIN data required", "PIN DATA REQUIRED", "", "DECLINE !", "99 - PIN data required", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Trūksta PIN duomenų", "TRŪKSTA PIN DUOMENŲ", "", "NEAPTARNAUTI !", "99 - Trūksta PIN duomenų", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nav PIN datu", "NAV PIN DATU", "", "ATTEIKT!", "99 - Nav PIN datu", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Sisesta PIN", "SISESTA PIN", "", "TAGASI LÜKATUD", "99 - Sisesta PIN", "Helistage First Datasse", "+372 626 4777")
        ));

        // The first key made of letters; the rule still holds, so "CE" maps to "P0CE". The LV
        // sixth string gives an instruction to check the line in place of a helpline, while LT and
        // ET keep helpline text and a number.
        map.put("CE", new TwoDigitResponse("CE", "P0CE",
                new LocalizedStringsRow(UiLanguage.EN, "Communication error", "COMMUNICATION ERROR", "", "DECLINE !", "CE - Communication error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepavyko užmegzti ryšio", "NEPAVYKO", "UŽMEGZTI RYŠIO", "NEAPTARNAUTI !", "CE - Nepavyko užmegzti ryšio", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Komunikāciju kļūda", "KOMUNIKĀCIJU KĻŪDA", "", "ATTEIKT!", "CE - Komunikāciju kļūda", "PĀRBAUDIET SAKARU LĪNIJAS DARBĪBU", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ühenduse viga", "ÜHENDUSE VIGA", "", "TAGASI LÜKATUD", "CE - Ühenduse viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0LC". EN, LT and ET match CE apart from the key; only the LV sixth string
        // differs.
        map.put("LC", new TwoDigitResponse("LC", "P0LC",
                new LocalizedStringsRow(UiLanguage.EN, "Communication error", "COMMUNICATION ERROR", "", "DECLINE !", "LC - Communication error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepavyko užmegzti ryšio", "NEPAVYKO", "UŽMEGZTI RYŠIO", "NEAPTARNAUTI !", "LC - Nepavyko užmegzti ryšio", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Komunikāciju kļūda", "KOMUNIKĀCIJU KĻŪDA", "", "ATTEIKT!", "LC - Komunikāciju kļūda", "NAV NESĒJSIGNĀLA", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ühenduse viga", "ÜHENDUSE VIGA", "", "TAGASI LÜKATUD", "LC - Ühenduse viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0ND". Another communication-error entry that differs from CE only in the
        // key and the LV sixth string.
        map.put("ND", new TwoDigitResponse("ND", "P0ND",
                new LocalizedStringsRow(UiLanguage.EN, "Communication error", "COMMUNICATION ERROR", "", "DECLINE !", "ND - Communication error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepavyko užmegzti ryšio", "NEPAVYKO", "UŽMEGZTI RYŠIO", "NEAPTARNAUTI !", "ND - Nepavyko užmegzti ryšio", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Komunikāciju kļūda", "KOMUNIKĀCIJU KĻŪDA", "", "ATTEIKT!", "ND - Komunikāciju kļūda", "NAV ATBILDES UZ PIEPRASĪJUMU", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ühenduse viga", "ÜHENDUSE VIGA", "", "TAGASI LÜKATUD", "ND - Ühenduse viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0TO". The same communication-error texts as CE, with another LV-specific
        // sixth string.
        map.put("TO", new TwoDigitResponse("TO", "P0TO",
                new LocalizedStringsRow(UiLanguage.EN, "Communication error", "COMMUNICATION ERROR", "", "DECLINE !", "TO - Communication error", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepavyko užmegzti ryšio", "NEPAVYKO", "UŽMEGZTI RYŠIO", "NEAPTARNAUTI !", "TO - Nepavyko užmegzti ryšio", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Komunikāciju kļūda", "KOMUNIKĀCIJU KĻŪDA", "", "ATTEIKT!", "TO - Komunikāciju kļūda", "NAV SAGAIDĪTA ATBILDE", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ühenduse viga", "ÜHENDUSE VIGA", "", "TAGASI LÜKATUD", "TO - Ühenduse viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0JF". No row has helpline text. EN, LT and LV split their uppercase
        // wording, while ET keeps it in one string.
        map.put("JF", new TwoDigitResponse("JF", "P0JF",
                new LocalizedStringsRow(UiLanguage.EN, "Batch needs settled", "BATCH NEEDS SETTLED", "", "DECLINE !", "JF - Batch needs settled", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Pakartokit bankinės dienos uždarymą", "PAKARTOKIT BANKINĖS", "DIENOS UŽDARYMĄ", "NEAPTARNAUTI !", "JF - Pakartokit bankinės dienos uždarymą", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Noslēgt biznesa dienu", "NOSLĒGT", "BIZNESA DIENU", "ATTEIKT!", "JF - Noslēgt biznesa dienu", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Korrigeeri tehingut", "KORRAKE TEHINGUT", "", "TAGASI LÜKATUD", "JF - Korrigeeri tehingut", "", "")
        ));

        // Mapped code "P0B1". The LT row uses the authorization-error wording from 80, while the
        // ET second string uses communication-error wording, unlike its first string.
        map.put("B1", new TwoDigitResponse("B1", "P0B1",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "B1 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Autorizacijos klaida", "AUTORIZACIJOS KLAIDA", "", "NEAPTARNAUTI !", "B1 - Autorizacijos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Autorizācijas kļūda", "AUTORIZĀCIJAS KĻŪDA", "", "ATTEIKT!", "B1 - Autorizācijas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "ÜHENDUSE VIGA", "", "TAGASI LÜKATUD", "B1 - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0BH". The LV helpline string carries the same number as entry 03, not the
        // common one; all rows have helpline text.
        map.put("BH", new TwoDigitResponse("BH", "P0BH",
                new LocalizedStringsRow(UiLanguage.EN, "Bad host", "BAD HOST", "", "DECLINE !", "BH - Bad host", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "BH - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Kļūda konfigurācijā", "KĻŪDA KONFIGURĀCIJĀ", "", "ATTEIKT!", "BH - Kļūda konfigurācijā", "ZVANĪT FIRST DATA, TEL.: 67092539", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Puudub ühendus serveriga", "SERVERI VIGA", "", "TAGASI LÜKATUD", "BH - Puudub ühendus serveriga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0XX". Apart from the key, this entry matches the malfunction pattern of
        // 17, except that the ET second string uses communication-error wording.
        map.put("XX", new TwoDigitResponse("XX", "P0XX",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "XX - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "XX - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "XX - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "ÜHENDUSE VIGA", "", "TAGASI LÜKATUD", "XX - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0UN"; the same texts as XX apart from the key.
        map.put("UN", new TwoDigitResponse("UN", "P0UN",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "UN - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sistemos klaida", "SISTEMOS KLAIDA", "", "NEAPTARNAUTI !", "UN - Sistemos klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "UN - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "ÜHENDUSE VIGA", "", "TAGASI LÜKATUD", "UN - Süsteemi viga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0N0". EN and LT carry helpline text, while LV and ET do not; LV uses
        // card-refusal wording shared with NX and Z1.
        map.put("N0", new TwoDigitResponse("N0", "P0N0",
                new LocalizedStringsRow(UiLanguage.EN, "Force STIP", "FORCE STIP", "", "DECLINE !", "N0 - Force STIP", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Priverstinis STIP", "PRIVERSTINIS STIP", "", "NEAPTARNAUTI !", "N0 - Priverstinis STIP", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes atteikums", "KARTES ATTEIKUMS", "", "ATTEIKT!", "N0 - Kartes atteikums", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Sunnitud STIP", "SUNNITUD STIP", "", "TAGASI LÜKATUD", "N0 - Sunnitud STIP", "", "")
        ));

        // Mapped code "P0N1". EN and LT have helpline text. The LT row reuses the wording from 23
        // and the LV row the wording from 12.
        map.put("N1", new TwoDigitResponse("N1", "P0N1",
                new LocalizedStringsRow(UiLanguage.EN, "Service not allowed", "SERVICE NOT ALLOWED", "", "DECLINE !", "N1 - Service not allowed", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Operacija negali būti atlikta", "OPERACIJA", "NEGALI BŪTI ATLIKTA", "NEAPTARNAUTI !", "N1 - Operacija negali būti atlikta", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atļauts", "DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "N1 - Darījums nav atļauts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Teenus ei ole kättesaadav", "KÄTTESAAMATU TEENUS", "", "TAGASI LÜKATUD", "N1 - Teenus ei ole kättesaadav", "", "")
        ));

        // Mapped code "P0N2". No row has helpline text; EN and LT match entry 75, while LV and ET
        // use their own wording.
        map.put("N2", new TwoDigitResponse("N2", "P0N2",
                new LocalizedStringsRow(UiLanguage.EN, "PIN tries exceeded", "PIN TRIES EXCEEDED", "", "DECLINE !", "N2 - PIN tries exceeded", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Viršytas PIN įvedimo limitas", "VIRŠYTAS", "PIN ĮVEDIMO LIMITAS", "NEAPTARNAUTI !", "N2 - Viršytas PIN įvedimo limitas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Pārsniegts PIN ievades limits", "PĀRSNIEGTS PIN", "IEVADES LIMITS", "ATTEIKT!", "N2 - Pārsniegts PIN ievades limits", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "PIN limiit ületatud", "PIN LIMIIT ÜLETATUD", "", "TAGASI LÜKATUD", "N2 - PIN limiit ületatud", "", "")
        ));

        // Mapped code "P0N3". EN, LT and ET split their uppercase wording, and helpline text
        // appears only in LV and ET.
        map.put("N3", new TwoDigitResponse("N3", "P0N3",
                new LocalizedStringsRow(UiLanguage.EN, "Cash service not available", "CASH SERVICE", "NOT AVAILABLE", "DECLINE !", "N3 - Cash service not available", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Grynųjų pinigų išmokėti negalima", "GRYNŲJŲ PINIGŲ", "IŠMOKĖTI NEGALIMA", "NEAPTARNAUTI !", "N3 - Grynųjų pinigų išmokėti negalima", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "N3 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Teenus pole kättesaadav", "RAHATEENUS", "EI OLE SAADAVAL", "TAGASI LÜKATUD", "N3 - Teenus pole kättesaadav", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0N4". All rows split their uppercase wording over two strings, and no row
        // has helpline text.
        map.put("N4", new TwoDigitResponse("N4", "P0N4",
                new LocalizedStringsRow(UiLanguage.EN, "Cash back exceeds issuer limit", "CASH BACK EXCEEDS", "ISSUER LIMIT", "DECLINE !", "N4 - Cash back exceeds issuer limit", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Viršijamas grynųjų pinigų limitas", "VIRŠIJAMAS GRYNŲJŲ", "PINIGŲ LIMITAS", "NEAPTARNAUTI !", "N4 - Viršijamas grynųjų pinigų limitas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Izmaksas summa par lielu", "IZMAKSAS SUMMA", "IR  PAR LIELU", "ATTEIKT!", "N4 - Izmaksas summa par lielu", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Summa ületab limiiti", "ÜLETAB LIMIITI", "KLIENDI LIMIIT", "TAGASI LÜKATUD", "N4 - Summa ületab limiiti", "", "")
        ));

        // Mapped code "P0N7". EN and LT carry helpline text; the ET first string uses generic
        // system-error wording, while its third string holds a separate word.
        map.put("N7", new TwoDigitResponse("N7", "P0N7",
                new LocalizedStringsRow(UiLanguage.EN, "Decline for CVV2 failure", "DECLINE FOR CVV2", "FAILURE", "DECLINE !", "N7 - Decline for CVV2 failure", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "CVV2 klaida", "CVV2 KLAIDA", "", "NEAPTARNAUTI !", "N7 - CVV2 klaida", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "CVV2 kļūda", "CVV2 KĻŪDA", "", "ATTEIKT!", "N7 - CVV2 kļūda", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "EBAÕNNESTUS", "TAGASI LÜKATUD", "N7 - Süsteemi viga", "", "")
        ));

        // Mapped code "P0N8". EN and LT have helpline text, while LV and ET leave the sixth string
        // empty.
        map.put("N8", new TwoDigitResponse("N8", "P0N8",
                new LocalizedStringsRow(UiLanguage.EN, "CVV not verfied", "CVV NOT VERFIED", "", "DECLINE !", "N8 - CVV not verfied", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepatikrintas CVV kodas", "NEPATIKRINTAS", "CVV KODAS", "NEAPTARNAUTI !", "N8 - Nepatikrintas CVV kodas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "CVV nav pārbaudīts", "CVV NAV PĀRBAUDĪTS", "", "ATTEIKT!", "N8 - CVV nav pārbaudīts", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Cvv kinnitamata", "CVV KINNITAMATA", "", "TAGASI LÜKATUD", "N8 - Cvv kinnitamata", "", "")
        ));

        // Mapped code "P0N9". EN and LT have helpline text; the ET second string names a different
        // check from its first string.
        map.put("N9", new TwoDigitResponse("N9", "P0N9",
                new LocalizedStringsRow(UiLanguage.EN, "Incorrect CVV", "INCORRECT CVV", "", "DECLINE !", "N9 - Incorrect CVV", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteisingas CVV kodas", "NETEISINGAS", "CVV KODAS", "NEAPTARNAUTI !", "N9 - Neteisingas CVV kodas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareiza CVV vērtība", "NEPAREIZA CVV", "VĒRTĪBA", "ATTEIKT!", "N9 - Nepareiza CVV vērtība", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale CVV", "VALE CVV2", "", "TAGASI LÜKATUD", "N9 - Vale CVV", "", "")
        ));

        // Mapped code "P0NX". No row has helpline text; LV reuses the card-refusal wording from
        // N0.
        map.put("NX", new TwoDigitResponse("NX", "P0NX",
                new LocalizedStringsRow(UiLanguage.EN, "Declined by ICC", "DECLINED BY ICC", "", "DECLINE !", "NX - Declined by ICC", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Atsisakyta kortelės sprendimu", "ATSISAKYTA", "KORTELĖS SPRENDIMU", "NEAPTARNAUTI !", "NX - Atsisakyta kortelės sprendimu", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes atteikums", "KARTES ATTEIKUMS", "", "ATTEIKT!", "NX - Kartes atteikums", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Keeldutud icc poolt", "KEELDUTUD ICC POOLT", "", "TAGASI LÜKATUD", "NX - Keeldutud icc poolt", "", "")
        ));

        // Mapped code "P0P2". All rows split their uppercase wording; helpline text appears only
        // in EN and LT.
        map.put("P2", new TwoDigitResponse("P2", "P0P2",
                new LocalizedStringsRow(UiLanguage.EN, "Invalid biller information", "INVALID BILLER", "INFORMATION", "DECLINE !", "P2 - Invalid biller information", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteisinga sąsk. informacija", "NETEISINGA SĄSK.", "INFORMACIJA", "NEAPTARNAUTI !", "P2 - Neteisinga sąsk. informacija", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareiza billera informācija", "NEPAREIZA BILLERA", "INFORMĀCIJA", "ATTEIKT!", "P2 - Nepareiza billera informācija", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale informatsioon", "VALE ARVELDAJA", "INFORMATSIOON", "TAGASI LÜKATUD", "P2 - Vale informatsioon", "", "")
        ));

        // Mapped code "P0P5". Helpline text only in EN and LT. The ET third string repeats the ET
        // decline word also used in its fourth string.
        map.put("P5", new TwoDigitResponse("P5", "P0P5",
                new LocalizedStringsRow(UiLanguage.EN, "PIN change/unblock declined", "PIN CHANGE/UNBLOCK", "DECLINED", "DECLINE !", "P5 - PIN change/unblock declined", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "PIN keisti / atblokuoti negalima", "PIN KEISTI /", "ATBLOKUOTI NEGALIMA", "NEAPTARNAUTI !", "P5 - PIN keisti / atblokuoti negalima", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "PIN maiņa atteikta", "PIN MAIŅA ATTEIKTA", "", "ATTEIKT!", "P5 - PIN maiņa atteikta", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Muutke PIN, blokeering maas", "MUUTKE PIN", "TAGASI LÜKATUD", "TAGASI LÜKATUD", "P5 - Muutke PIN, blokeering maas", "", "")
        ));

        // Mapped code "P0P6". Helpline text only in EN and LT, and every row keeps its uppercase
        // wording in one string.
        map.put("P6", new TwoDigitResponse("P6", "P0P6",
                new LocalizedStringsRow(UiLanguage.EN, "Unsafe PIN", "UNSAFE PIN", "", "DECLINE !", "P6 - Unsafe PIN", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nesaugus PIN kodas", "NESAUGUS PIN KODAS", "", "NEAPTARNAUTI !", "P6 - Nesaugus PIN kodas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "PIN nav drošs", "PIN NAV DROŠS", "", "ATTEIKT!", "P6 - PIN nav drošs", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ebaturvaline PIN", "EBATURVALINE PIN", "", "TAGASI LÜKATUD", "P6 - Ebaturvaline PIN", "", "")
        ));

        // Mapped code "P0Q1". All rows split their uppercase wording over two strings; helpline
        // text appears only in EN and LT.
        map.put("Q1", new TwoDigitResponse("Q1", "P0Q1",
                new LocalizedStringsRow(UiLanguage.EN, "Card authentication failed", "CARD AUTHENTICATION", "FAILED", "DECLINE !", "Q1 - Card authentication failed", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kortelės patikrinti nepavyko", "KORTELĖS PATIKRINTI", "NEPAVYKO", "NEAPTARNAUTI !", "Q1 - Kortelės patikrinti nepavyko", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Neveiksmīga kartes autentifikācija", "NEVEIKSMĪGA KARTES", "AUTENTIFIKĀCIJA", "ATTEIKT!", "Q1 - Neveiksmīga kartes autentifikācija", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Kaardituvastus nurjus", "KAARDI TUVASTAMINE", "EBAÕNNESTUS", "TAGASI LÜKATUD", "Q1 - Kaardituvastus nurjus", "", "")
        ));

        // Mapped code "P0R0". All rows carry helpline text, and LV uses the generic system-error
        // wording.
        map.put("R0", new TwoDigitResponse("R0", "P0R0",
                new LocalizedStringsRow(UiLanguage.EN, "Stop payment order", "STOP PAYMENT ORDER", "", "DECLINE !", "R0 - Stop payment order", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Sustabdyti mokėjimą", "SUSTABDYTI MOKĖJIMĄ", "", "NEAPTARNAUTI !", "R0 - Sustabdyti mokėjimą", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "R0 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Peata makse", "PEATA MAKSE", "", "TAGASI LÜKATUD", "R0 - Peata makse", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0R1". All rows have helpline text; EN, LT and ET split their uppercase
        // wording, and LV keeps it in one string.
        map.put("R1", new TwoDigitResponse("R1", "P0R1",
                new LocalizedStringsRow(UiLanguage.EN, "Revocation of authorization", "REVOCATION OF", "AUTHORIZATION", "DECLINE !", "R1 - Revocation of authorization", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Operacijos atšaukimas", "OPERACIJOS", "ATŠAUKIMAS", "NEAPTARNAUTI !", "R1 - Operacijos atšaukimas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījuma atsaukums", "DARĪJUMA ATSAUKUMS", "", "ATTEIKT!", "R1 - Darījuma atsaukums", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Autoriseerimisviga", "AUTORISEERIMISVIGA", "AUTORISEERIMINE", "TAGASI LÜKATUD", "R1 - Autoriseerimisviga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0R3". EN, LV and ET match R1; only the LT wording and the key differ.
        map.put("R3", new TwoDigitResponse("R3", "P0R3",
                new LocalizedStringsRow(UiLanguage.EN, "Revocation of authorization", "REVOCATION OF", "AUTHORIZATION", "DECLINE !", "R3 - Revocation of authorization", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Visų operacijų atšaukimas", "VISŲ OPERACIJŲ", "ATŠAUKIMAS", "NEAPTARNAUTI !", "R3 - Visų operacijų atšaukimas", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Darījuma atsaukums", "DARĪJUMA ATSAUKUMS", "", "ATTEIKT!", "R3 - Darījuma atsaukums", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Autoriseerimisviga", "AUTORISEERIMISVIGA", "AUTORISEERIMINE", "TAGASI LÜKATUD", "R3 - Autoriseerimisviga", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0XA". All rows have helpline text, and LT splits its uppercase wording
        // over two strings.
        map.put("XA", new TwoDigitResponse("XA", "P0XA",
                new LocalizedStringsRow(UiLanguage.EN, "Forward to issuer", "FORWARD TO ISSUER", "", "DECLINE !", "XA - Forward to issuer", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Persiųsta kortelės leidėjui", "PERSIŲSTA", "KORTELĖS LEIDĖJUI", "NEAPTARNAUTI !", "XA - Persiųsta kortelės leidėjui", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "XA - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Suuna edasi pangale", "SUUNA PANKA", "", "TAGASI LÜKATUD", "XA - Suuna edasi pangale", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0XD"; the same texts as XA apart from the key.
        map.put("XD", new TwoDigitResponse("XD", "P0XD",
                new LocalizedStringsRow(UiLanguage.EN, "Forward to issuer", "FORWARD TO ISSUER", "", "DECLINE !", "XD - Forward to issuer", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Persiųsta kortelės leidėjui", "PERSIŲSTA", "KORTELĖS LEIDĖJUI", "NEAPTARNAUTI !", "XD - Persiųsta kortelės leidėjui", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "XD - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Suuna edasi pangale", "SUUNA PANKA", "", "TAGASI LÜKATUD", "XD - Suuna edasi pangale", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0Z1". EN and LT carry helpline text, LV reuses the card-refusal wording
        // from N0, and ET has empty trailing strings.
        map.put("Z1", new TwoDigitResponse("Z1", "P0Z1",
                new LocalizedStringsRow(UiLanguage.EN, "System malfunction", "SYSTEM MALFUNCTION", "", "DECLINE !", "Z1 - System malfunction", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "Z1 - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes atteikums", "KARTES ATTEIKUMS", "", "ATTEIKT!", "Z1 - Kartes atteikums", "", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Süsteemi viga", "SÜSTEEMI VIGA", "", "TAGASI LÜKATUD", "Z1 - Süsteemi viga", "", "")
        ));

        // Mapped code "P0Z3". The LV sixth string matches the CE entry's line-check instruction,
        // and the other rows keep helpline text.
        map.put("Z3", new TwoDigitResponse("Z3", "P0Z3",
                new LocalizedStringsRow(UiLanguage.EN, "Unable to go online", "UNABLE TO GO ONLINE", "", "DECLINE !", "Z3 - Unable to go online", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepavyko užmegzti ryšio", "NEPAVYKO", "UŽMEGZTI RYŠIO", "NEAPTARNAUTI !", "Z3 - Nepavyko užmegzti ryšio", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Komunikāciju kļūda", "KOMUNIKĀCIJU KĻŪDA", "", "ATTEIKT!", "Z3 - Komunikāciju kļūda", "PĀRBAUDIET SAKARU LĪNIJAS DARBĪBU", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Ei saa ühendust", "EI SAA ÜHENDUST", "", "TAGASI LÜKATUD", "Z3 - Ei saa ühendust", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0BB". It starts a run of plain decline entries, BB through ZZ, that share
        // EN, LT and ET wording and differ mainly in the key and the LV text.
        map.put("BB", new TwoDigitResponse("BB", "P0BB",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "BB - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "BB - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "BB - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "BB - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0BD"; the same texts as BB apart from the key.
        map.put("BD", new TwoDigitResponse("BD", "P0BD",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "BD - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "BD - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "BD - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "BD - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0DT". It matches BB except for LV-specific wording in the first, second
        // and fifth strings.
        map.put("DT", new TwoDigitResponse("DT", "P0DT",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "DT - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "DT - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Dubulta trn", "DUBULTA TRN", "", "ATTEIKT!", "DT - Dubulta trn", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "DT - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0IA". All rows carry helpline text; this is one of the entries outside the
        // BB run, with amount wording like entry 13 but with helplines added.
        map.put("IA", new TwoDigitResponse("IA", "P0IA",
                new LocalizedStringsRow(UiLanguage.EN, "Invalid amount", "INVALID AMOUNT", "", "DECLINE !", "IA - Invalid amount", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neteisinga operacijos suma", "NETEISINGA", "OPERACIJOS SUMA", "NEAPTARNAUTI !", "IA - Neteisinga operacijos suma", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareiza summa", "NEPAREIZA SUMMA", "", "ATTEIKT!", "IA - Nepareiza summa", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Vale summa", "VALE SUMMA", "", "TAGASI LÜKATUD", "IA - Vale summa", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0ID"; the same texts as BB apart from the key.
        map.put("ID", new TwoDigitResponse("ID", "P0ID",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "ID - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "ID - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "ID - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "ID - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0IM". It matches BB except for its LV-specific wording.
        map.put("IM", new TwoDigitResponse("IM", "P0IM",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "IM - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "IM - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Kļūdains mac", "KĻŪDAINS MAC", "", "ATTEIKT!", "IM - Kļūdains mac", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "IM - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0IR". It matches BB except for its LV-specific wording.
        map.put("IR", new TwoDigitResponse("IR", "P0IR",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "IR - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "IR - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Nepareiza atbilde", "NEPAREIZA ATBILDE", "", "ATTEIKT!", "IR - Nepareiza atbilde", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "IR - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0NB"; the same texts as BB apart from the key.
        map.put("NB", new TwoDigitResponse("NB", "P0NB",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "NB - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "NB - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "NB - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "NB - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0NC"; the same texts as BB apart from the key.
        map.put("NC", new TwoDigitResponse("NC", "P0NC",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "NC - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "NC - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "NC - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "NC - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0NR"; the same texts as BB apart from the key.
        map.put("NR", new TwoDigitResponse("NR", "P0NR",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "NR - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "NR - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "NR - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "NR - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0OR"; the same texts as BB apart from the key.
        map.put("OR", new TwoDigitResponse("OR", "P0OR",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "OR - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "OR - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "OR - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "OR - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0RE". It matches BB, except that LV reuses the wording from 19.
        map.put("RE", new TwoDigitResponse("RE", "P0RE",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "RE - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "RE - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Atkārtot operāciju", "ATKĀRTOT OPERĀCIJU", "", "ATTEIKT!", "RE - Atkārtot operāciju", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "RE - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0T1"; the same texts as BB apart from the key.
        map.put("T1", new TwoDigitResponse("T1", "P0T1",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "T1 - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "T1 - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda", "SISTĒMAS KĻŪDA", "", "ATTEIKT!", "T1 - Sistēmas kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "T1 - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0ZZ". It matches BB except for its LV-specific wording.
        map.put("ZZ", new TwoDigitResponse("ZZ", "P0ZZ",
                new LocalizedStringsRow(UiLanguage.EN, "Decline", "DECLINE", "", "DECLINE !", "ZZ - Decline", "CALL TO FIRST DATA", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neaptarnauti", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "ZZ - Neaptarnauti", "Skambinkite į First Data", "+370 619 90000"),
                new LocalizedStringsRow(UiLanguage.LV, "Termināla kļūda", "TERMINĀLA KĻŪDA", "", "ATTEIKT!", "ZZ - Termināla kļūda", "ZVANĪT FIRST DATA, TEL.: 67092555", "DARĪJUMS NAV NOTICIS"),
                new LocalizedStringsRow(UiLanguage.ET, "Tagasi lükatud", "TAGASI LÜKATUD", "", "TAGASI LÜKATUD", "ZZ - Tagasi lükatud", "Helistage First Datasse", "+372 626 4777")
        ));

        // Mapped code "P0WS". No row has any trailing text, not even the LV seventh string that
        // the other LV decline rows carry. The LT second string is a generic decline word, not the
        // wording of its first string.
        map.put("WS", new TwoDigitResponse("WS", "P0WS",
                new LocalizedStringsRow(UiLanguage.EN, "Wrong signature", "WRONG SIGNATURE", "", "DECLINE !", "WS - Wrong Signature", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Netinkamas parašas", "NEAPTARNAUTI", "", "NEAPTARNAUTI !", "WS - Netinkamas parašas", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Paraksts nesakrīt", "PARAKSTS NESAKRĪT", "", "ATTEIKT!", "WS - Paraksts nesakrīt", "", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Vale allkiri", "VALE ALLKIRI", "", "TAGASI LÜKATUD", "WS - Vale allkiri", "", "")
        ));

        // Another exception to the "P0" plus key rule: "Y1" maps to "P000", like 00, so the mapped
        // code treats it as an ordinary approval. The ET row leaves its second string empty while
        // the other rows fill it.
        map.put("Y1", new TwoDigitResponse("Y1", "P000",
                new LocalizedStringsRow(UiLanguage.EN, "Approved offline", "APPROVED", "", "APPROVED", "Y1 - Approved offline", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Patvirtinta neprisijungus", "PATVIRTINTA", "", "PATVIRTINTA", "Y1 - Patvirtinta neprisijungus", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Apstiprināts offline", "APSTIPRINĀTS", "", "APSTIPRINĀTS", "Y1 - Apstiprināts offline", "", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Kinnitatud offlines", "", "", "KINNITATUD", "Y1 - Kinnitatud offlines", "", "")
        ));

        // Same texts as Y1 apart from the key and the coded fifth strings, and also mapped to
        // "P000".
        map.put("Y3", new TwoDigitResponse("Y3", "P000",
                new LocalizedStringsRow(UiLanguage.EN, "Approved offline", "APPROVED", "", "APPROVED", "Y3 - Approved offline", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Patvirtinta neprisijungus", "PATVIRTINTA", "", "PATVIRTINTA", "Y3 - Patvirtinta neprisijungus", "", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Apstiprināts offline", "APSTIPRINĀTS", "", "APSTIPRINĀTS", "Y3 - Apstiprināts offline", "", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Kinnitatud offlines", "", "", "KINNITATUD", "Y3 - Kinnitatud offlines", "", "")
        ));
    }

    /**
     * The varargs parameter lets each entry pass its four rows inline; the array is handed
     * unchanged to the Response constructor, which decides how remSide, mappedCode and the rows
     * are stored and checked. Nothing here enforces the EN, LT, LV, ET order or the row count;
     * only the entries above keep that convention.
     */
    public TwoDigitResponse(String remSide, String mappedCode, LocalizedStringsRow... response) {
        super(remSide, mappedCode, response);
    }

}
