/*
 * Maps ECR error codes such as "E504" to ready-made responses, each holding one message per UI
 * language. A static initializer fills one shared HashMap when the class is first loaded.
 * getForEcrErrorCode reads that map and falls back to the E701 entry for any code it does not
 * know. Each entry is one shared instance built once, so every lookup of the same code returns the
 * same object. The map is never reloaded, so codes or texts added later must be put in the static
 * block.
 */
package lv.welronor.ecremv.lib.base.responses;

import static lv.welronor.ecremv.lib.base.UiLanguage.EN;
import static lv.welronor.ecremv.lib.base.UiLanguage.ET;
import static lv.welronor.ecremv.lib.base.UiLanguage.LT;
import static lv.welronor.ecremv.lib.base.UiLanguage.LV;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one error code and its localized rows and passes both to Response. The map below works as
 * the registry for all instances built here.
 */
public class SystemErrorResponse extends Response {
    /**
     * Keyed by the same code string that is passed to each constructor, so a key and its entry's
     * code stay equal. Because this initializer comes before the static block in the source, the
     * map exists before any put runs. The map is public and mutable, so a later put with an
     * existing key replaces that entry for every caller.
     */
    public static Map<String, SystemErrorResponse> map = new HashMap<>();

    /**
     * Always passes an empty string as the first argument to Response. The code goes second and
     * the rows last, so only the code and the texts differ between instances.
     */
    public SystemErrorResponse(String code, LocalizedStringsRow... items) {
        super("", code, items);
    }

    /**
     * Uses containsKey before get, so an unknown code never yields null from the first branch. For
     * example, "E502" returns its own entry, while "E999" or a null code returns the entry stored
     * under "E701". A null result is possible only if the E701 entry is removed from the map or a
     * key is mapped to null.
     */
    public static SystemErrorResponse getForEcrErrorCode(String errorCode) {
        return map.containsKey(errorCode) ? map.get(errorCode) : map.get("E701");
    }

    static {
        // In each row, the UiLanguage constant comes first and the text second. The remaining six
        // strings are always empty in this table. Every entry has exactly one row each for EN, LT,
        // LV and ET, in that order.
        map.put("E501", new SystemErrorResponse("E501",
                new LocalizedStringsRow(EN, "Invalid IP address", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Klaidingas IP adresas", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareiza IP adrese", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Valesti sisestatud IP aadress", "", "", "", "", "", "")));
        // E502, E503, E510 and E511 have identical rows, so changing the text for one of these
        // codes does not change the others.
        map.put("E502", new SystemErrorResponse("E502",
                new LocalizedStringsRow(EN, "TCP/IP connection failure", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "TCP/IP ryšio klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav TCP/IP savienojuma", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Ei saa ühendust terminali", "", "", "", "", "", "")));
        map.put("E503", new SystemErrorResponse("E503",
                new LocalizedStringsRow(EN, "TCP/IP connection failure", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "TCP/IP ryšio klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav TCP/IP savienojuma", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Ei saa ühendust terminali", "", "", "", "", "", "")));
        // E504 through E507 share the same four texts. A caller that needs to tell these codes
        // apart has to read the code, not the message.
        map.put("E504", new SystemErrorResponse("E504",
                new LocalizedStringsRow(EN, "Cannot connect to terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nėra ryšio su terminalu", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav savienojuma ar terminālu", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Puudub ühendus terminaliga", "", "", "", "", "", "")));
        map.put("E505", new SystemErrorResponse("E505",
                new LocalizedStringsRow(EN, "Cannot connect to terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nėra ryšio su terminalu", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav savienojuma ar terminālu", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Puudub ühendus terminaliga", "", "", "", "", "", "")));
        map.put("E506", new SystemErrorResponse("E506",
                new LocalizedStringsRow(EN, "Cannot connect to terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nėra ryšio su terminalu", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav savienojuma ar terminālu", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Puudub ühendus terminaliga", "", "", "", "", "", "")));
        map.put("E507", new SystemErrorResponse("E507",
                new LocalizedStringsRow(EN, "Cannot connect to terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nėra ryšio su terminalu", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav savienojuma ar terminālu", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Puudub ühendus terminaliga", "", "", "", "", "", "")));
        // E508 and E509 use the same EN, LT and LV texts as the fallback E701, but their ET text
        // differs. The message shown for these codes therefore depends on the language.
        map.put("E508", new SystemErrorResponse("E508",
                new LocalizedStringsRow(EN, "Cannot get response from terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Terminalas neatsako", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav atbildes no termināla", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Võimalik võrguühenduse viga", "", "", "", "", "", "")));
        map.put("E509", new SystemErrorResponse("E509",
                new LocalizedStringsRow(EN, "Cannot get response from terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Terminalas neatsako", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav atbildes no termināla", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Võimalik võrguühenduse viga", "", "", "", "", "", "")));
        map.put("E510", new SystemErrorResponse("E510",
                new LocalizedStringsRow(EN, "TCP/IP connection failure", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "TCP/IP ryšio klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav TCP/IP savienojuma", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Ei saa ühendust terminali", "", "", "", "", "", "")));
        map.put("E511", new SystemErrorResponse("E511",
                new LocalizedStringsRow(EN, "TCP/IP connection failure", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "TCP/IP ryšio klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav TCP/IP savienojuma", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Ei saa ühendust terminali", "", "", "", "", "", "")));
        // Codes in the E6xx group share EN and LT texts in pairs or groups, but most of their ET
        // texts are unique to each code.
        map.put("E601", new SystemErrorResponse("E601",
                new LocalizedStringsRow(EN, "Invalid ECR message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Protokolo klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs pieprasījuma ziņojums", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Parameetri sisestuse viga", "", "", "", "", "", "")));
        map.put("E602", new SystemErrorResponse("E602",
                new LocalizedStringsRow(EN, "Cannot read terminal message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nepavyko perskaityti terminalo pranešimo", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs atbildes ziņojums", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Parameetri väljastuse viga", "", "", "", "", "", "")));
        map.put("E603", new SystemErrorResponse("E603",
                new LocalizedStringsRow(EN, "Invalid ECR message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Protokolo klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs pieprasījuma ziņojums", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Päringu tüübi viga", "", "", "", "", "", "")));
        map.put("E604", new SystemErrorResponse("E604",
                new LocalizedStringsRow(EN, "Cannot read terminal message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nepavyko perskaityti terminalo pranešimo", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs atbildes ziņojums", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Päringu vastuse tüübi viga", "", "", "", "", "", "")));
        map.put("E605", new SystemErrorResponse("E605",
                new LocalizedStringsRow(EN, "Cannot read terminal message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nepavyko perskaityti terminalo pranešimo", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs atbildes ziņojums", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Päringu vastuse viga", "", "", "", "", "", "")));
        map.put("E606", new SystemErrorResponse("E606",
                new LocalizedStringsRow(EN, "Cannot read terminal message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nepavyko perskaityti terminalo pranešimo", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs atbildes ziņojums", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Vale päringu ID", "", "", "", "", "", "")));
        // This is the fallback entry that getForEcrErrorCode returns for any code it does not
        // find. If it is removed or renamed, lookups of unknown codes return null instead of a
        // response.
        map.put("E701", new SystemErrorResponse("E701",
                new LocalizedStringsRow(EN, "Cannot get response from terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Terminalas neatsako", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav atbildes no termināla", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Puudub ühendus terminaliga", "", "", "", "", "", "")));
        // E702 has the same rows as E701. Looking up "E702" returns its own separate instance, not
        // the fallback object.
        map.put("E702", new SystemErrorResponse("E702",
                new LocalizedStringsRow(EN, "Cannot get response from terminal", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Terminalas neatsako", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nav atbildes no termināla", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Puudub ühendus terminaliga", "", "", "", "", "", "")));
        // Entries of the E8xx group. Because HashMap keys are unordered, the order of the put
        // calls has no effect on lookups.
        map.put("E801", new SystemErrorResponse("E801",
                new LocalizedStringsRow(EN, "Invalid ECR message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Protokolo klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs kvīts numurs", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Vale kviitungi nr", "", "", "", "", "", "")));
        map.put("E802", new SystemErrorResponse("E802",
                new LocalizedStringsRow(EN, "Cannot read terminal message", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nepavyko perskaityti terminalo pranešimo", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs atbildes ziņojums", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Puudulik vastus", "", "", "", "", "", "")));
        map.put("E803", new SystemErrorResponse("E803",
                new LocalizedStringsRow(EN, "Message displaying failure", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Pranešimo atvaizdavimo klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Nepareizs formāts", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Vale formaat", "", "", "", "", "", "")));
        // E900 and E917 are separate keys. A code such as "E901" does not map to either of them
        // and falls back to E701.
        map.put("E900", new SystemErrorResponse("E900",
                new LocalizedStringsRow(EN, "Unknown Error", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Nežinoma klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Termināla kļūda", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Tundmatu viga", "", "", "", "", "", "")));
        map.put("E917", new SystemErrorResponse("E917",
                new LocalizedStringsRow(EN, "Terminal error", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Terminalo klaida", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Termināla kļūda", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Klaviatuuri viga", "", "", "", "", "", "")));
        // Although E101 and E102 are put last, lookups do not depend on insertion order. The map
        // holds 26 distinct keys, so no put in this block overwrites an earlier one.
        map.put("E101", new SystemErrorResponse("E101",
                new LocalizedStringsRow(EN, "Incorrect card. Suspected fraud", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Netinkama kortelė, įtariamas sukčiavimas", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Maksājuma veids kartei nav atļauts", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Kaardi viga, pettusekahtlus", "", "", "", "", "", "")));
        // This is the last entry in the block. Any new code must be put here, inside the static
        // initializer, so that it exists before the first call to getForEcrErrorCode.
        map.put("E102", new SystemErrorResponse("E102",
                new LocalizedStringsRow(EN, "Incorrect card", "", "", "", "", "", ""),
                new LocalizedStringsRow(LT, "Netinkama kortelė", "", "", "", "", "", ""),
                new LocalizedStringsRow(LV, "Maksājuma veids kartei nav atļauts", "", "", "", "", "", ""),
                new LocalizedStringsRow(ET, "Kaardi viga", "", "", "", "", "", "")));
    }
}
