/*
 * Maps indication code strings to display texts in four UI languages (EN, LT, LV, ET), all built
 * once in the static initializer. The outer map is keyed by code, the inner map by UiLanguage.
 * getMessageForCodeAndLanguage returns the text or null. Most keys are three-digit codes, but one
 * joins "060" with English text after a '+'. A "\n" inside a text splits it into separate display
 * lines.
 */
package lv.welronor.ecremv.lib.base;

import java.util.HashMap;
import java.util.Map;

public class IndicationCodes {

	/**
	 * Filled only during class initialization; nothing in this class changes it afterwards.
	 */
	private static Map<String, Map<UiLanguage, String>> indicationCodeMessageMap = new HashMap<String, Map<UiLanguage, String>>();

	static {
		// Each block builds one inner map, then registers it under its key; putting a key a second
		// time would replace the earlier map.
		Map<UiLanguage, String> message_000 = new HashMap<UiLanguage, String>();
		message_000.put(UiLanguage.EN, "PLEASE WAIT");
		message_000.put(UiLanguage.LT, "PRAŠOME PALAUKTI");
		message_000.put(UiLanguage.LV, "LŪDZU UZGAIDIET");
		message_000.put(UiLanguage.ET, "PALUN OODAKE");
		indicationCodeMessageMap.put("000", message_000);

		Map<UiLanguage, String> message_001 = new HashMap<UiLanguage, String>();
		message_001.put(UiLanguage.EN, "INSERT CARD");
		message_001.put(UiLanguage.LT, "ĮDĖKITE KORTELĘ");
		message_001.put(UiLanguage.LV, "IEVIETOJIET KARTI");
		message_001.put(UiLanguage.ET, "SISESTAGE KAART");
		indicationCodeMessageMap.put("001", message_001);

		Map<UiLanguage, String> message_002 = new HashMap<UiLanguage, String>();
		// The embedded "\n" is returned as is, so callers receive multi-line text and must split
		// or render it themselves.
		message_002.put(UiLanguage.EN, "CHIP CARD ERROR\nINSERT CARD AGAIN");
		message_002.put(UiLanguage.LT, "LUSTINĖS KORTELĖS KLAIDA\nĮDĖKITE KORTELĘ DAR KARTĄ");
		message_002.put(UiLanguage.LV, "KARTES LASĪŠANAS KĻŪDA\nIEVIETOJIET KARTI ATKĀRTOTI");
		message_002.put(UiLanguage.ET, "KAARDI KIIBI VIGA\nPALUN SISESTAGE KAART UUESTI");
		indicationCodeMessageMap.put("002", message_002);

		Map<UiLanguage, String> message_003 = new HashMap<UiLanguage, String>();
		message_003.put(UiLanguage.EN, "WAITING FOR CARD");
		message_003.put(UiLanguage.LT, "LAUKIAMA KORTELĖS");
		message_003.put(UiLanguage.LV, "VEICIET MAKSĀJUMU");
		message_003.put(UiLanguage.ET, "OOTAN KAARTI");
		indicationCodeMessageMap.put("003", message_003);

		Map<UiLanguage, String> message_004 = new HashMap<UiLanguage, String>();
		message_004.put(UiLanguage.EN, "CARDHOLDER ENTERS PIN CODE");
		message_004.put(UiLanguage.LT, "ĮVEDAMAS PIN KODAS\nPALAUKITE...");
		message_004.put(UiLanguage.LV, "KARTES LIETOTĀJAM JĀIEVADA PIN\nLŪDZU UZGAIDIET...");
		message_004.put(UiLanguage.ET, "KLIENT SISESTAB PIN KOODI\nPALUN OODAKE...");
		indicationCodeMessageMap.put("004", message_004);

		Map<UiLanguage, String> message_005 = new HashMap<UiLanguage, String>();
		message_005.put(UiLanguage.EN, "CARDHOLDER SELECTING APPLICATION");
		message_005.put(UiLanguage.LT,
				"KORTELĖS TURĖTOJAS\nRENKASI KORTELĖS APLIKACIJĄ\nPALAUKITE...");
		message_005.put(UiLanguage.LV, "KLIENTAM JĀIZVĒLAS APLIKĀCIJA\nLŪDZU UZGAIDIET...");
		message_005.put(UiLanguage.ET, "KLIENT VALIB RAKENDUSE\nPALUN OODAKE...");
		indicationCodeMessageMap.put("005", message_005);

		// This key is the full composite string, so only an exact match finds it; looking up plain
		// "060" returns null.
		Map<UiLanguage, String> message_060_02_AMOUNT = new HashMap<UiLanguage, String>();
		message_060_02_AMOUNT.put(UiLanguage.EN, "WAITING FOR CASH AMOUNT CONFIRMATION");
		message_060_02_AMOUNT.put(UiLanguage.LT, "LAUKIAMA GRYNŲJŲ SUMOS PATVIRTINIMO");
		message_060_02_AMOUNT.put(UiLanguage.LV, "KARTES LIETOTĀJAM JĀAPSTIPRINA SUMMA");
		message_060_02_AMOUNT.put(UiLanguage.ET, "KINNITA SULARAHASUMMA");
		indicationCodeMessageMap.put("060+WAITING FOR CASH AMOUNT CONFIRMATION",
				message_060_02_AMOUNT);

		// Codes run 000–005, then 007–010; there is no entry for "006", so looking it up returns
		// null.
		Map<UiLanguage, String> message_007 = new HashMap<UiLanguage, String>();
		message_007.put(UiLanguage.EN, "CARD BALANCE IS SHOWN\nON PINPAD SCREEN");
		message_007.put(UiLanguage.LT, "KORTELĖS LIKUTIS RODOMAS\nTERMINALO EKRANE");
		message_007.put(UiLanguage.LV, "KARTES BILANCE REDZAMA\nUZ PIN PAD EKRĀNA");
		message_007.put(UiLanguage.ET, "KONTO JÄÄK KLAVIATUURI EKRAANIL");
		indicationCodeMessageMap.put("007", message_007);

		Map<UiLanguage, String> message_008 = new HashMap<UiLanguage, String>();
		message_008.put(UiLanguage.EN, "AUTHORISING");
		message_008.put(UiLanguage.LT, "AUTORIZUOJAMA\nPALAUKITE...");
		message_008.put(UiLanguage.LV, "AUTORIZĀCIJA.\nLŪDZU UZGAIDIET...");
		message_008.put(UiLanguage.ET, "AUTORISEERIN\nPALUN OODAKE...");
		indicationCodeMessageMap.put("008", message_008);

		Map<UiLanguage, String> message_009 = new HashMap<UiLanguage, String>();
		message_009.put(UiLanguage.EN, "REMOVE CARD");
		message_009.put(UiLanguage.LT, "IŠIMKITE KORTELĘ");
		message_009.put(UiLanguage.LV, "LŪDZU IZŅEMIET KARTI");
		message_009.put(UiLanguage.ET, "PALUN EEMALDAGE KAART");
		indicationCodeMessageMap.put("009", message_009);

		Map<UiLanguage, String> message_010 = new HashMap<UiLanguage, String>();
		message_010.put(UiLanguage.EN, "SWIPE CARD");
		message_010.put(UiLanguage.LT, "BRAUKITE KORTELĘ");
		message_010.put(UiLanguage.LV, "NOVELCIET KARTI");
		message_010.put(UiLanguage.ET, "KASUTAGE MAGNETRIBA");
		indicationCodeMessageMap.put("010", message_010);
	}

	/**
	 * Both containsKey checks guard against unknown codes and languages. For example, ("001", LV)
	 * gives "IEVIETOJIET KARTI" and ("006", EN) gives null. Null code or language also gives null,
	 * because HashMap.containsKey(null) is false when no null key was stored.
	 */
	public static String getMessageForCodeAndLanguage(String code, UiLanguage language) {
		return indicationCodeMessageMap.containsKey(code) && indicationCodeMessageMap.get(code).containsKey(language) ? indicationCodeMessageMap.get(code).get(language) : null;
	}

}
