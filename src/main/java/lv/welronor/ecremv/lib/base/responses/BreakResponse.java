/*
 * Holds a fixed table of break responses, each pairing an ECR error code with short messages in
 * English, Lithuanian, Latvian and Estonian. The static block fills a shared map once when the
 * class loads. Response.getForMessage looks a break request up in it first by text id and then by
 * text message, and builds a response with the second constructor when neither matches. Entries in
 * the table set only the message for each language; their other display and receipt fields hold
 * empty strings.
 */
package lv.welronor.ecremv.lib.base.responses;

import java.util.HashMap;
import java.util.Map;

import lv.welronor.ecremv.lib.base.UiLanguage;

public class BreakResponse extends Response {
    /**
     * Lookups hand out the stored instances themselves rather than new ones, so every caller
     * asking for the same code shares one response object.
     */
    public static Map<String, BreakResponse> map = new HashMap<>();

    static {
        // Keys here are three-character codes, and each error code is the key with a B prefix,
        // here B010. Every row lists language, message, two terminal display lines, status line,
        // visual response and two receipt bottom lines; only the message is filled, so the other
        // fields return empty strings for these four languages and the missing-language
        // placeholder for any other.
        map.put("010", new BreakResponse("B010",
                new LocalizedStringsRow(UiLanguage.EN, "Card error", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kortelės klaida","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes lasīšanas kļūda","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Kaardi viga","","","","","", "")));

        map.put("011", new BreakResponse("B011",
                new LocalizedStringsRow(UiLanguage.EN, "Card not allowed", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Neleistina kortelė","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums kartei nav atļauts","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Kaarditehing ei ole lubatud","","","","","", "")));

        map.put("012", new BreakResponse("B012",
                new LocalizedStringsRow(UiLanguage.EN, "Card application not supported", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nepalaikoma kortelė","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes kļūda, nav atbilstošas aplikācijas","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Keelatud rakendus","","","","","", "")));

        map.put("013", new BreakResponse("B013",
                new LocalizedStringsRow(UiLanguage.EN, "Transaction blocked", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Operacija blokuota","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Bloķēta operācija","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Tehing blokeeritud","","","","","", "")));

        map.put("014", new BreakResponse("B014",
                new LocalizedStringsRow(UiLanguage.EN, "Transaction not found", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Operacija nerasta","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Darījums nav atrasts","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Tehingut ei leitud","","","","","", "")));

        map.put("015", new BreakResponse("B015",
                new LocalizedStringsRow(UiLanguage.EN, "Unknown error", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Nežinoma klaida","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Sistēmas kļūda","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Tundmatu viga","","","","","", "")));

        map.put("016", new BreakResponse("B016",
                new LocalizedStringsRow(UiLanguage.EN, "Timeout", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Baigėsi operacijai skirtas laikas","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Laika limits","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Sessioon aegunud","","","","","", "")));

        // All four languages carry the same English text for this code.
        map.put("017", new BreakResponse("B017",
                new LocalizedStringsRow(UiLanguage.EN, "Fallback. Chip reading error","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Fallback. Chip reading error","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Fallback. Chip reading error","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Fallback. Chip reading error","","","","","", "")));

        map.put("018", new BreakResponse("B018",
                new LocalizedStringsRow(UiLanguage.EN, "Business day closure is required", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Atlikite bankinės dienos uždarymą","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Atkārtot biznesa dienas slēgšanu","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Aruanne on nõutav","","","","","", "")));

        map.put("019", new BreakResponse("B019",
                new LocalizedStringsRow(UiLanguage.EN, "Duplicated receipt number","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Dubliuojasi kvito numeris","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kvīts numurs atkārtojas","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Korduv kviitungi number","","","","","", "")));

        // Codes are strings, and the last character may be a letter, so the keys are not purely
        // numeric.
        map.put("01A", new BreakResponse("B01A",
                new LocalizedStringsRow(UiLanguage.EN, "Card encryption error","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Kortelės šifravimo klaida","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Kartes kriptēšanas kļūda","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Kaardi krüpteerimise viga","","","","","", "")));

        // These keys already carry the B prefix, so the error code equals the key instead of
        // gaining another B.
        map.put("B701", new BreakResponse("B701",
                new LocalizedStringsRow(UiLanguage.EN, "Cannot get response from terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Terminalas neatsako","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Nav atbildes no termināla","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Terminaliga puudub ühendus", "", "", "", "", "", "")));

        map.put("B702", new BreakResponse("B702",
                new LocalizedStringsRow(UiLanguage.EN, "Dialogs not handled", "", "", "", "", "", ""),
                new LocalizedStringsRow(UiLanguage.LT, "Dialogai nėra valdomi","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.LV, "Dialogi netiek rādīti","","","","","", ""),
                new LocalizedStringsRow(UiLanguage.ET, "Ei käsitle dialooge", "", "", "", "", "", "")));
    }

    /**
     * Passes an empty rc to Response, which spreads each row's fields into per-language strings.
     */
    public BreakResponse(String ecrErrorCode, LocalizedStringsRow... rows) {
        super("", ecrErrorCode, rows);
    }

    /**
     * Response.getForMessage uses this for break requests not found in the map: the error code
     * becomes B plus textId, for example B123 from 123, and the given LocalizedString replaces the
     * message. The other fields get no rows, so they return the missing-language placeholder for
     * every language.
     */
    public BreakResponse(String textId, LocalizedString message) {
        super("", "B" + textId);
        this.message = message;
    }
}
