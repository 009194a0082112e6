/*
 * Builds a fixed lookup table that maps three-digit response codes to ThreeDigitResponse objects.
 * Each object pairs its code with a cheque code, an English description and one
 * LocalizedStringsRow per UiLanguage constant EN, LT, LV and ET. The static initializer fills the
 * shared public map once, when the class is first initialized. Callers then read entries by the
 * code string, for example map.get("116"). Each instance hands code, cheque code and rows to the
 * Response superclass and keeps only the description, which getDescription returns. Entries whose
 * rows report approval share cheque code "P000"; the rest use "P" followed by their own code.
 */
package lv.welronor.ecremv.lib.base.responses;

import java.util.HashMap;

import lv.welronor.ecremv.lib.base.UiLanguage;

/**
 * Every instance in this file is created inside the static initializer below. The constructor is
 * public, though, so other code can build further instances that do not appear in map.
 */
public class ThreeDigitResponse extends Response
{
	/**
	 * Assigned only in the constructor and never reassigned here, so an entry keeps the text it
	 * was built with. For key "101" it holds "DECLINE. EXPIRED CARD."; that text is kept apart
	 * from the per-language rows passed to the superclass.
	 */
	private String description;

	/**
	 * The varargs parameter collects the rows into an array in call order. Every entry below
	 * passes four rows, in the order EN, LT, LV, ET. Calling with no rows would hand the
	 * superclass an empty array rather than null. There is no check that the rows' language
	 * constants are distinct.
	 */
	public ThreeDigitResponse(
		final String code, String chequeCode, final String description,
		final LocalizedStringsRow...localeStrings)
	{
		// Java requires the superclass call to come first, so the description is stored only after
		// Response has received code, chequeCode and the row array. Only the description survives
		// in this class's own state.
		super(code, chequeCode, localeStrings);
		// The description is stored as given with no null or blank check. A null passed here would
		// come back unchanged from getDescription.
		this.description = description;
	}

	/**
	 * Returns the stored text without touching the localized rows. map.get("002").getDescription()
	 * and map.get("006").getDescription() both yield "APPROVED FOR PARTIAL AMOUNT.", so the
	 * description alone does not identify the code.
	 */
	public String getDescription()
	{
		// The field is a String and is returned directly, so callers cannot alter the entry
		// through the returned value.
		return description;
	}

	/**
	 * The field is declared before the static block because Java runs static initializers in
	 * textual order. If the block came first, its first put would hit a null map and class
	 * initialization would fail. The map is public and non-final, so any code can add, replace or
	 * remove entries. get on an absent key such as "999" returns null, so lookups need a null
	 * check.
	 */
	public static HashMap<String, ThreeDigitResponse> map = new HashMap<String, ThreeDigitResponse>();

	/**
	 * Runs once, when the class is initialized, before any caller can read map. A put with an
	 * existing key replaces the earlier value. The keys listed here are all distinct, so every
	 * entry survives. HashMap does not keep insertion order, so iterating map will not follow this
	 * listing.
	 */
	static
	{
		// This is the plain approval entry: cheque code "P000", status string "APPROVED" in the EN
		// row. Every argument below is a literal and none is null. Slots without text get an empty
		// string, as in the LV row's third argument and the two trailing arguments of all four
		// rows.
		map.put(
			"000",
			new ThreeDigitResponse(
				"000", "P000", "APPROVED..",
				new LocalizedStringsRow(
					UiLanguage.EN, "Approved",
					"APPROVED", "", "APPROVED", "000 - Approved", "",""),
				new LocalizedStringsRow(
					UiLanguage.LT, "Patvirtinta",
					"PATVIRTINTA", "", "PATVIRTINTA", "000 - Patvirtinta",
					"",""),
				new LocalizedStringsRow(
					UiLanguage.LV, "Apstiprināts",
					"", "", "APSTIPRINĀTS", "000 - Apstiprināts", "",""),
				new LocalizedStringsRow(
					UiLanguage.ET, "Kinnitatud",
					"KINNITATUD", "", "KINNITATUD", "000 - Kinnitatud", "",""))
		);

		// This approval asks for a document check. In the LV and ET rows the last two strings are
		// fill-in lines with underscores and bracketed choices instead of empty strings. The LT
		// row puts its fill-in line in the eighth slot and leaves the seventh empty, so code that
		// reads these slots must not assume they are filled together.
		map.put(
				"001",
				new ThreeDigitResponse(
						"001", "P000", "APPROVED. Honour with identification.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Verify customer ID",
						"VERIFY CUSTOMER ID", "", "APPROVED", "001 - Verify customer ID", "",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patikrinkite dokumentus",
								"PATIKRINKITE", "DOKUMENTUS", "PATVIRTINTA", "001 - Patikrinkite dokumentus",
								"", "DOKUMENTAS: _____________"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Pārbaudīt dokumentus",
								"PĀRBAUDĪT DOKUMENTUS", "", "APSTIPRINĀTS",
								"001 - Pārbaudīt dokumentus", "Dokumenta numurs:_______________________",
								"Pase ( ) eID karte ( ) Vad.apliecība ( )"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitage kliendi dokument",
								"KINNITAGE KLIENDI", "DOKUMENT", "KINNITATUD",
								"001 - Kinnitage kliendi dokument","Dokumendi nr: ___________________________",
										"Pass ( )   ID-kaart ( )   Juhiluba ( )"))
		);

		// The long text is split across the third and fourth arguments in every row, for example
		// "APPROVED FOR" plus "PARTIAL AMOUNT" in EN. The EN status string is "APPROVED
		// PARTIALLY!", not plain "APPROVED", but the cheque code stays "P000" like every other
		// approval.
		map.put(
				"002",
				new ThreeDigitResponse(
						"002", "P000", "APPROVED FOR PARTIAL AMOUNT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved for partial amount",
								"APPROVED FOR", "PARTIAL AMOUNT", "APPROVED PARTIALLY!", "002 - Approved for partial amount","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta ne visa suma",
								"PATVIRTINTA", "NE VISA SUMA", "PATVIRTINTA DALINAI!", "002 - Patvirtinta ne visa suma","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināta daļa no summas",
								"APSTIPRINĀTA DAĻA", "NO SUMMAS", "APSTIPRINĀTS DAĻĒJI", "002 - Apstiprināta daļa no summas","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Osaliselt heaks kiidetud",
								"OSALISELT HEAKS", "KIIDETUD", "OSALISELT KINNITATUD", "002 - Osaliselt heaks kiidetud","",""))
		);

		// The sixth argument in each row follows the pattern key, " - ", then the second argument.
		// For EN that gives "003 - V.I.P. approval". The LV row reuses the generic approval text,
		// so only the description "APPROVED FOR VIP." marks this code as distinct for that
		// language.
		map.put(
				"003",
				new ThreeDigitResponse(
						"003", "P000", "APPROVED FOR VIP.",
						new LocalizedStringsRow(
								UiLanguage.EN, "V.I.P. approval",
								"V.I.P. APPROVAL", "", "APPROVED", "003 - V.I.P. approval", "",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "V.I.P. patvirtinimas",
								"V.I.P. PATVIRTINIMAS", "", "PATVIRTINTA", "003 - V.I.P. patvirtinimas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"", "", "APSTIPRINĀTS", "003 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "V.I.P. luba",
								"V.I.P. LUBA", "", "KINNITATUD", "003 - V.I.P. luba","",""))
		);

		// The LT row splits its text over the third and fourth arguments, while EN and ET fit in
		// the third alone. The LV row leaves the third argument empty yet still fills the second
		// and sixth.
		map.put(
				"004",
				new ThreeDigitResponse(
						"004", "P000", "APPROVED. UPDATE TRACK 3.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Update the card",
								"UPDATE THE CARD", "", "APPROVED", "004 - Update the card","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Reikia atnaujinti kortelę",
								"REIKIA", "ATNAUJINTI KORTELĘ", "PATVIRTINTA", "004 - Reikia atnaujinti kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atjaunojiet karti",
								"", "", "APSTIPRINĀTS", "004 - Atjaunojiet karti","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Uuendage kaart",
								"UUENDAGE KAART", "", "KINNITATUD", "004 - Uuendage kaart","",""))
		);

		// Apart from the "005 - " prefix in the sixth argument, the localized rows match those of
		// key "000". Only the description "APPROVED. ACCOUNT TYPE SPECIFIED BY CARD ISSUER." tells
		// the two apart, and it lives in this class, not in the rows.
		map.put(
				"005",
				new ThreeDigitResponse(
						"005", "P000", "APPROVED. ACCOUNT TYPE SPECIFIED BY CARD ISSUER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "005 - Approved", "",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "005 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"", "", "APSTIPRINĀTS", "005 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "005 - Kinnitatud","",""))
		);

		// The rows match those of "002" except for the status strings. EN here passes plain
		// "APPROVED" where "002" passes "APPROVED PARTIALLY!", so code that keys on the status
		// string treats the two partial approvals differently even though their descriptions are
		// identical.
		map.put(
				"006",
				new ThreeDigitResponse(
						"006", "P000", "APPROVED FOR PARTIAL AMOUNT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved for partial amount",
								"APPROVED FOR", "PARTIAL AMOUNT", "APPROVED", "006 - Approved for partial amount", "",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta ne visa suma",
								"PATVIRTINTA", "NE VISA SUMA", "PATVIRTINTA", "006 - Patvirtinta ne visa suma","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināta daļa no summas",
								"APSTIPRINĀTA DAĻA", "NO SUMMAS", "APSTIPRINĀTS DAĻĒJI", "006 - Apstiprināta daļa no summas","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Osaliselt heaks kiidetud",
								"OSALISELT HEAKS", "KIIDETUD", "KINNITATUD", "006 - Osaliselt heaks kiidetud","",""))
		);

		// The EN, LT and ET rows use the generic approval text. The LV row's second argument
		// matches the LV row of "004". Both codes keep cheque code "P000".
		map.put(
				"007",
				new ThreeDigitResponse(
						"007", "P000", "APPROVED. UPDATE ICC.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "007 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "007 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atjaunojiet karti",
								"", "", "APSTIPRINĀTS", "007 - Atjaunojiet karti","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "007 - Kinnitatud","",""))
		);

		// This is the first decline. Its cheque code is "P100", which is "P" followed by the key,
		// and every non-approval entry below follows that rule. The EN status string becomes
		// "DECLINED !", and the LV row begins carrying a fixed uppercase phrase as its last
		// argument. Every LV decline row below repeats that phrase.
		map.put(
				"100",
				new ThreeDigitResponse(
						"100", "P100", "DECLINE. (GENERAL, NO COMMENTS).",
						new LocalizedStringsRow(
								UiLanguage.EN, "Decline",
								"DECLINE", "", "DECLINED !", "100 - Decline", "",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Neaptarnauti",
								"NEAPTARNAUTI", "", "NEAPTARNAUTI", "100 - Neaptarnauti","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atteikt",
								"ATTEIKT", "", "ATTEIKT!", "100 - Atteikt","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "100 - Süsteemi viga","",""))
		);

		// Cheque code "P101". The LV row's second argument matches the LV rows of "111" and "125",
		// so for LV these three keys show the same text and differ only in the "NNN - " prefix of
		// the sixth argument.
		map.put(
				"101",
				new ThreeDigitResponse(
						"101", "P101", "DECLINE. EXPIRED CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Expired card",
								"EXPIRED CARD", "", "DECLINED !", "101 - Expired card", "",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Baigėsi kortelės galiojimas",
								"BAIGĖSI", "KORTELĖS GALIOJIMAS", "NEAPTARNAUTI", "101 - Baigėsi kortelės galiojimas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nederīga karte",
								"NEDERĪGA KARTE", "", "ATTEIKT!", "101 - Nederīga karte","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Aegunud kaart",
								"AEGUNUD KAART", "", "TAGASI LÜKATUD !", "101 - Aegunud kaart","",""))
		);

		// Unlike "100" and "101", the LV and ET rows fill the seventh argument with a contact
		// line. The ET row places the matching number in the eighth slot, while the LV row keeps
		// its fixed phrase there. The same layout recurs in many declines below.
		map.put(
				"102",
				new ThreeDigitResponse(
						"102", "P102", "DECLINE. SUSPECTED FRAUD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Suspected fraud",
								"SUSPECTED FRAUD", "", "DECLINED !", "102 - Suspected fraud","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Įtariama klastotė",
								"ĮTARIAMA KLASTOTĖ", "", "NEAPTARNAUTI", "102 - Įtariama klastotė","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes kļūda",
								"KARTES KĻŪDA", "", "ATTEIKT!", "102 - Kartes kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kahtlane kaart",
								"KAHTLANE KAART", "", "TAGASI LÜKATUD !", "102 - Kahtlane kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The EN text "Operation can not be performed" appears split as "OPERATION" plus "CAN NOT
		// BE PERFORMED" in the third and fourth arguments. The second and sixth arguments keep it
		// whole. map.get("103").getDescription() returns "DECLINE. CARD ACCEPTOR CONTACT
		// ACQUIRER.".
		map.put(
				"103",
				new ThreeDigitResponse(
						"103", "P103", "DECLINE. CARD ACCEPTOR CONTACT ACQUIRER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Operation can not be performed",
								"OPERATION", "CAN NOT BE PERFORMED", "DECLINED !", "103 - Operation can not be performed","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Susisiekite su priėmėju",
								"SUSISIEKITE SU", "PRIĖMĖJU", "NEAPTARNAUTI", "103 - Susisiekite su priėmėju","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes kļūda",
								"KARTES KĻŪDA", "", "ATTEIKT!", "103 - Kartes kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "103 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Cheque code "P104". The ET row's strings match those of "101" and "125", so ET output
		// for these keys differs only in the code prefix. The description is what separates a
		// restricted card from an expired one.
		map.put(
				"104",
				new ThreeDigitResponse(
						"104", "P104", "DECLINE. RESTRICTED CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Restricted card",
								"RESTRICTED CARD", "", "DECLINED !", "104 - Restricted card","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Riboto naudojimo kortelė",
								"RIBOTO", "NAUDOJIMO KORTELĖ", "NEAPTARNAUTI", "104 - Riboto naudojimo kortelė","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Karte ar ierobežojumiem",
								"KARTE AR", "IEROBEŽOJUMIEM", "ATTEIKT!", "104 - Karte ar ierobežojumiem","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Aegunud kaart",
								"AEGUNUD KAART", "", "TAGASI LÜKATUD !", "104 - Aegunud kaart","",""))
		);

		// The LT row here shares its text with "103" but splits it differently: "SUSISIEKITE" and
		// "SU PRIĖMĖJU" here against "SUSISIEKITE SU" and "PRIĖMĖJU" there. The split point is
		// chosen per entry, not derived.
		map.put(
				"105",
				new ThreeDigitResponse(
						"105", "P105", "DECLINE. CARD ACCEPTOR CALL ACQUIRER'S SECURITY DEPARTMENT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Call acquirer's security",
								"CALL", "ACQUIRER'S SECURITY", "DECLINED !", "105 - Call acquirer's security","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Susisiekite su priėmėju",
								"SUSISIEKITE", "SU PRIĖMĖJU", "NEAPTARNAUTI", "105 - Susisiekite su priėmėju","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes kļūda",
								"KARTES KĻŪDA", "", "ATTEIKT!", "105 - Kartes kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Helistage politseisse",
								"HELISTAGE", "POLITSEISSE", "TAGASI LÜKATUD !", "105 - Helistage politseisse",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Cheque code "P106". Every row leaves the seventh argument empty, and only LV fills the
		// eighth, with the fixed decline phrase. The LT row splits its text into "VIRŠYTAS" and
		// "PIN ĮVEDIMO LIMITAS".
		map.put(
				"106",
				new ThreeDigitResponse(
						"106", "P106", "DECLINE. ALLOWABLE PIN TRIES EXCEEDED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "PIN tries exceeded",
								"PIN TRIES EXCEEDED", "", "DECLINED !", "106 - PIN tries exceeded","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Viršytas PIN įvedimo limitas",
								"VIRŠYTAS","PIN ĮVEDIMO LIMITAS" , "NEAPTARNAUTI", "106 - Viršytas PIN įvedimo limitas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Bloķēts PIN",
								"BLOĶĒTS PIN", "", "ATTEIKT!", "106 - Bloķēts PIN","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Lubatud PIN limiit ületatud",
								"LUBATUD", "PIN LIMIIT ÜLETATUD", "TAGASI LÜKATUD !", "106 - Lubatud PIN limiit ületatud","",""))
		);

		// The localized rows here and in "108" differ only in the key prefix of the sixth
		// argument. map.get("107") and map.get("108") yield the cheque codes "P107" and "P108" and
		// different descriptions.
		map.put(
				"107",
				new ThreeDigitResponse(
						"107", "P107", "DECLINE. REFER TO CARD ISSUER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Refer to card issuer",
								"REFER TO CARD ISSUER", "", "DECLINED !", "107 - Refer to card issuer","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kreipkitės į kortelės leidėją",
								"KREIPKITĖS Į", "KORTELĖS LEIDĖJĄ", "NEAPTARNAUTI", "107 - Kreipkitės į kortelės leidėją","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Zvanīt izdevējbankai",
								"ZVANĪT IZDEVĒJBANKAI", "", "ATTEIKT!", "107 - Zvanīt izdevējbankai","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke ühendust pangaga",
								"VÕTKE", "ÜHENDUST PANGAGA", "TAGASI LÜKATUD !", "107 - Võtke ühendust pangaga","",""))
		);

		// Same rows as "107" apart from the "108 - " prefix. The description "DECLINE. REFER TO
		// CARD ISSUER'S SPECIAL CONDITIONS." is the only text that names the special-conditions
		// case.
		map.put(
				"108",
				new ThreeDigitResponse(
						"108", "P108", "DECLINE. REFER TO CARD ISSUER'S SPECIAL CONDITIONS.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Refer to card issuer",
								"REFER TO CARD ISSUER", "", "DECLINED !", "108 - Refer to card issuer","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kreipkitės į kortelės leidėją",
								"KREIPKITĖS Į", "KORTELĖS LEIDĖJĄ", "NEAPTARNAUTI", "108 - Kreipkitės į kortelės leidėją","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Zvanīt izdevējbankai",
								"ZVANĪT IZDEVĒJBANKAI", "", "ATTEIKT!", "108 - Zvanīt izdevējbankai","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke ühendust pangaga",
								"VÕTKE", "ÜHENDUST PANGAGA", "TAGASI LÜKATUD !", "108 - Võtke ühendust pangaga","",""))
		);

		// This entry shows how the trailing slots vary by language. EN has a contact line in the
		// seventh argument and an empty eighth. LT has a contact line plus a number. LV has a
		// contact line plus its fixed phrase. ET has a contact line plus a number. Consumers must
		// handle each combination.
		map.put(
				"109",
				new ThreeDigitResponse(
						"109", "P109", "DECLINE. INVALID MERCHANT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Invalid merchant",
								"INVALID MERCHANT", "", "DECLINED !", "109 - Invalid merchant","Call to First Data", ""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Neteisingas prekybininko nr.",
								"NETEISINGAS", "PREKYBININKO NR.", "NEAPTARNAUTI", "109 - Neteisingas prekybininko nr.","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nepareizs ID",
								"NEPAREIZS ID", "", "ATTEIKT!", "109 - Nepareizs ID",
								"ZVANĪT FIRST DATA, TEL.: 67092539", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kehtetu klient",
								"KEHTETU KLIENT", "", "TAGASI LÜKATUD !", "109 - Kehtetu klient",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// No row carries a contact line here. Only LV fills the eighth argument.
		// map.get("110").getDescription() returns "DECLINE. INVALID AMOUNT." with cheque code
		// "P110".
		map.put(
				"110",
				new ThreeDigitResponse(
						"110", "P110", "DECLINE. INVALID AMOUNT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Invalid amount",
								"INVALID AMOUNT", "", "DECLINED !", "110 - Invalid amount","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Negalima suma",
								"NEGALIMA SUMA", "", "NEAPTARNAUTI", "110 - Negalima suma","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nepareiza summa",
								"NEPAREIZA SUMMA", "", "ATTEIKT!", "110 - Nepareiza summa","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Vale summa",
								"VALE SUMMA", "", "TAGASI LÜKATUD !", "110 - Vale summa","",""))
		);

		// EN and LT carry contact lines in the seventh argument, while LV and ET leave it empty.
		// So the same key can produce a contact prompt in some languages and none in others.
		map.put(
				"111",
				new ThreeDigitResponse(
						"111", "P111", "DECLINE. INVALID CARD NUMBER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Invalid card number",
								"INVALID CARD NUMBER", "", "DECLINED !", "111 - Invalid card number","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Neteisingas kortelės numeris",
								"NETEISINGAS", "KORTELĖS NUMERIS", "NEAPTARNAUTI", "111 - Neteisingas kortelės numeris","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nederīga karte",
								"NEDERĪGA KARTE", "", "ATTEIKT!", "111 - Nederīga karte",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Vale kaardi nr",
								"VALE KAARDI NR", "", "TAGASI LÜKATUD !", "111 - Vale kaardi nr",
								"", ""))
		);

		// All four rows fill the seventh argument with a contact line. ET also uses the eighth for
		// a number, and LV uses it for its fixed phrase. Cheque code "P112".
		map.put(
				"112",
				new ThreeDigitResponse(
						"112", "P112", "DECLINE. PIN DATA REQUIRED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "PIN data required",
								"PIN DATA REQUIRED", "", "DECLINED !", "112 - PIN data required","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Trūksta PIN duomenų",
								"TRŪKSTA PIN DUOMENŲ", "", "NEAPTARNAUTI", "112 - Trūksta PIN duomenų","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nav PIN datu",
								"NAV PIN DATU", "", "ATTEIKT!", "112 - Nav PIN datu",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Sisesta PIN",
								"SISESTA PIN", "", "TAGASI LÜKATUD !", "112 - Sisesta PIN",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The LV row's second argument here matches the LV rows of several 3xx and 9xx codes. The
		// LT text is split as "OPERACIJA" plus "NEGALI BŪTI ATLIKTA".
		map.put(
				"113",
				new ThreeDigitResponse(
						"113", "P113", "DECLINE. UNACCEPTABLE FEE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Unacceptable fee",
								"UNACCEPTABLE FEE", "", "DECLINED !", "113 - Unacceptable fee","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Operacija negali būti atlikta",
								"OPERACIJA", "NEGALI BŪTI ATLIKTA", "NEAPTARNAUTI", "113 - Operacija negali būti atlikta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "113 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "113 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Cheque code "P114". The LV row shares its text with "115", "124" and "902", split as
		// "DARĪJUMS" plus "NAV ATĻAUTS". The EN row splits "NO ACCOUNT" from "OF TYPE REQUESTED".
		map.put(
				"114",
				new ThreeDigitResponse(
						"114", "P114", "DECLINE. NO ACCOUNT OF TYPE REQUESTED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No account of type requested",
								"NO ACCOUNT", "OF TYPE REQUESTED", "DECLINED !", "114 - No account of type requested","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Nenurodytas sąskaitos tipas",
								"NENURODYTAS", "SĄSKAITOS TIPAS", "NEAPTARNAUTI", "114 - Nenurodytas sąskaitos tipas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Darījums nav atļauts",
								"DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "114 - Darījums nav atļauts",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Päringut ei tuvastatud",
								"PÄRINGUT", "EI TUVASTATUD", "TAGASI LÜKATUD !", "114 - Päringut ei tuvastatud",
								"", ""))
		);

		// Same LV row text as "114", so only the "115 - " prefix differs for LV. EN and LT carry
		// contact lines. LV and ET leave the seventh argument empty.
		map.put(
				"115",
				new ThreeDigitResponse(
						"115", "P115", "DECLINE. REQUESTED FUNCTION NOT SUPPORTED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Function not supported",
								"FUNCTION", "NOT SUPPORTED", "DECLINED !", "115 - Function not supported","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Funkcija nepalaikoma",
								"FUNKCIJA NEPALAIKOMA", "", "NEAPTARNAUTI", "115 - Funkcija nepalaikoma","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Darījums nav atļauts",
								"DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "115 - Darījums nav atļauts",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "115 - Süsteemi viga",
								"", ""))
		);

		// A plain decline with no contact lines in any row. Lookup example: map.get("116") gives
		// cheque code "P116" and description "DECLINE. NOT SUFFICIENT FUNDS.". The ET text is
		// split over the third and fourth arguments.
		map.put(
				"116",
				new ThreeDigitResponse(
						"116", "P116", "DECLINE. NOT SUFFICIENT FUNDS.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Insufficient funds",
								"INSUFFICIENT FUNDS", "", "DECLINED !", "116 - Insufficient funds","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Nepakanka lėšų",
								"NEPAKANKA LĖŠŲ", "", "NEAPTARNAUTI", "116 - Nepakanka lėšų","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nepietiek līdzekļu",
								"NEPIETIEK LĪDZEKĻU", "", "ATTEIKT!", "116 - Nepietiek līdzekļu",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kontol pole piisavalt raha",
								"KONTOL POLE", "PIISAVALT RAHA", "TAGASI LÜKATUD !", "116 - Kontol pole piisavalt raha",
								"", ""))
		);

		// Same slot layout as "116": text in the second, third and sixth arguments, status in the
		// fifth, and only LV's fixed phrase in the eighth.
		map.put(
				"117",
				new ThreeDigitResponse(
						"117", "P117", "DECLINE. INCORRECT PIN.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Incorrect PIN",
								"INCORRECT PIN", "", "DECLINED !", "117 - Incorrect PIN","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Neteingas PIN kodas",
								"NETEINGAS PIN KODAS", "", "NEAPTARNAUTI", "117 - Neteingas PIN kodas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nepareizs PIN",
								"NEPAREIZS PIN", "", "ATTEIKT!", "117 - Nepareizs PIN",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Vale PIN",
								"VALE PIN", "", "TAGASI LÜKATUD !", "117 - Vale PIN",
								"", ""))
		);

		// EN and LT add contact lines. The LV row's second argument matches that of "107" and
		// "108". For LV, a missing card record therefore shows the same text as a refer-to-issuer
		// decline.
		map.put(
				"118",
				new ThreeDigitResponse(
						"118", "P118", "DECLINE. NO CARD RECORD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No card record",
								"NO CARD RECORD", "", "DECLINED !", "118 - No card record","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Nežinoma kortelė",
								"NEŽINOMA KORTELĖ", "", "NEAPTARNAUTI", "118 - Nežinoma kortelė","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Zvanīt izdevējbankai",
								"ZVANĪT IZDEVĒJBANKAI", "", "ATTEIKT!", "118 - Zvanīt izdevējbankai",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kaarti ei salvestatud",
								"KAARTI EI", "SALVESTATUD", "TAGASI LÜKATUD !", "118 - Kaarti ei salvestatud",
								"", ""))
		);

		// Both EN and LT split their text in two, for example "NOT PERMITTED" plus "TO
		// CARDHOLDER". The sixth argument keeps the unsplit second argument after the "119 - "
		// prefix.
		map.put(
				"119",
				new ThreeDigitResponse(
						"119", "P119", "DECLINE. TRANSACTION NOT PERMITTED TO CARDHOLDER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Not permitted to cardholder",
								"NOT PERMITTED", "TO CARDHOLDER", "DECLINED !", "119 - Not permitted to cardholder","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kortelei operacija neleistina",
								"KORTELEI", "OPERACIJA NELEISTINA", "NEAPTARNAUTI", "119 - Kortelei operacija neleistina","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Darījums kartei nav atļauts",
								"DARĪJUMS KARTEI", "NAV ATĻAUTS", "ATTEIKT!", "119 - Darījums kartei nav atļauts",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Keelatud kaardiomanikule",
								"KEELATUD", "KAARDIOMANIKULE", "TAGASI LÜKATUD !", "119 - Keelatud kaardiomanikule",
								"", ""))
		);

		// Cheque code "P120". The LV row carries the longest two-part split in the 1xx range: "NAV
		// LĪGUMA PAR" plus "KARTES PIEŅEMŠANU".
		map.put(
				"120",
				new ThreeDigitResponse(
						"120", "P120", "DECLINE. TRANSACTION NOT PERMITTED TO TERMINAL.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Not allowed at terminal",
								"NOT ALLOWED", "AT TERMINAL", "DECLINED !", "120 - Not allowed at terminal","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Terminalui operacija neleistina",
								"TERMINALUI", "OPERACIJA NELEISTINA", "NEAPTARNAUTI", "120 - Terminalui operacija neleistina","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nav līguma par kartes pieņemšanu",
								"NAV LĪGUMA PAR", "KARTES PIEŅEMŠANU", "ATTEIKT!", "120 - Nav līguma par kartes pieņemšanu",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Terminalis keelatud",
								"TERMINALIS KEELATUD", "", "TAGASI LÜKATUD !", "120 - Terminalis keelatud",
								"", ""))
		);

		// No contact lines. The LV row's second argument matches that of "123", so for LV the
		// amount-limit and frequency-limit declines differ only in their key prefix.
		map.put(
				"121",
				new ThreeDigitResponse(
						"121", "P121", "DECLINE. EXCEEDS WITHDRAWAL AMOUNT LIMIT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Exceeds withdrawal limit",
								"EXCEEDS", "WITHDRAWAL LIMIT", "DECLINED !", "121 - Exceeds withdrawal limit","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Išnaudotas atsiskaitymo limitas",
								"IŠNAUDOTAS", "ATSISKAITYMO LIMITAS", "NEAPTARNAUTI", "121 - Išnaudotas atsiskaitymo limitas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Pārsniegts limits",
								"PĀRSNIEGTS LIMITS", "", "ATTEIKT!", "121 - Pārsniegts limits",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Ületab limiiti",
								"ÜLETAB LIMIITI", "", "TAGASI LÜKATUD !", "121 - Ületab limiiti",
								"", ""))
		);

		// LV and ET carry contact lines here, but EN and LT do not. The seventh slot is filled per
		// language, not per code.
		map.put(
				"122",
				new ThreeDigitResponse(
						"122", "P122", "DECLINE. SECURITY VIOLATION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Security violation",
								"SECURITY VIOLATION", "", "DECLINED !", "122 - Security violation","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Saugumo pažeidimas",
								"SAUGUMO PAŽEIDIMAS", "", "NEAPTARNAUTI", "122 - Saugumo pažeidimas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes kļūda",
								"KARTES KĻŪDA", "", "ATTEIKT!", "122 - Kartes kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Turvarisk",
								"TURVARISK", "", "TAGASI LÜKATUD !", "122 - Turvarisk",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The description says frequency limit while the EN row's text reads "Activity count limit
		// exceeded". Callers that need the exact reason should read getDescription, not the
		// localized strings.
		map.put(
				"123",
				new ThreeDigitResponse(
						"123", "P123", "DECLINE. EXCEEDS WITHDRAWAL FREQUENCY LIMIT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Activity count limit exceeded",
								"ACTIVITY COUNT", "LIMIT EXCEEDED", "DECLINED !", "123 - Activity count limit exceeded","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Išnaudotas operacijų limitas",
								"IŠNAUDOTAS", "OPERACIJŲ LIMITAS", "NEAPTARNAUTI", "123 - Išnaudotas operacijų limitas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Pārsniegts limits",
								"PĀRSNIEGTS LIMITS", "", "ATTEIKT!", "123 - Pārsniegts limits",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Arvelimiit ületatud",
								"ARVELIMIIT ÜLETATUD", "", "TAGASI LÜKATUD !", "123 - Arvelimiit ületatud",
								"", ""))
		);

		// All four rows carry a contact line in the seventh argument. The description "DECLINE.
		// VIOLATION OF LAW." never appears in the localized rows, which use neutral
		// completion-failure text.
		map.put(
				"124",
				new ThreeDigitResponse(
						"124", "P124", "DECLINE. VIOLATION OF LAW.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Transaction cannot be completed",
								"TRANSACTION", "CANNOT BE COMPLETED", "DECLINED !", "124 - Transaction cannot be completed","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Operacija negali būti baigta",
								"OPERACIJA", "NEGALI BŪTI BAIGTA", "NEAPTARNAUTI", "124 - Operacija negali būti baigta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Darījums nav atļauts",
								"DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "124 - Darījums nav atļauts",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehing lõpetamata",
								"TEHING LÕPETAMATA", "", "TAGASI LÜKATUD !", "124 - Tehing lõpetamata",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The rows repeat those of "101" with the "125 - " prefix. Lookup example: map.get("125")
		// gives cheque code "P125", which keeps it distinct from "P101" even though every row
		// shows the same text.
		map.put(
				"125",
				new ThreeDigitResponse(
						"125", "P125", "DECLINE. CARD NOT EFFECTIVE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Expired card",
								"EXPIRED CARD", "", "DECLINED !", "125 - Expired card","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Baigėsi kortelės galiojimas",
								"BAIGĖSI", "KORTELĖS GALIOJIMAS", "NEAPTARNAUTI", "125 - Baigėsi kortelės galiojimas","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nederīga karte",
								"NEDERĪGA KARTE", "", "ATTEIKT!", "125 - Nederīga karte",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Aegunud kaart",
								"AEGUNUD KAART", "", "TAGASI LÜKATUD !", "125 - Aegunud kaart",
								"", ""))
		);

		// This begins a run of three PIN-block entries: "126", "127" and "128". Their LT, LV and
		// ET rows are identical apart from the key prefix. Only EN and the description name the
		// specific cause.
		map.put(
				"126",
				new ThreeDigitResponse(
						"126", "P126", "DECLINE. INVALID PIN BLOCK.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Invalid PIN block",
								"INVALID PIN BLOCK", "", "DECLINED !", "126 - Invalid PIN block","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "PIN kodo šifravimo klaida",
								"PIN KODO","ŠIFRAVIMO KLAIDA" , "NEAPTARNAUTI", "126 - PIN kodo šifravimo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Šifrēšanas kļūda",
								"ŠIFRĒŠANAS KĻŪDA", "", "ATTEIKT!", "126 - Šifrēšanas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kodeerimisviga",
								"KODEERIMISVIGA", "", "TAGASI LÜKATUD !", "126 - Kodeerimisviga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Shares the LT, LV and ET rows of "126". EN reads "PIN length error". Cheque code "P127".
		map.put(
				"127",
				new ThreeDigitResponse(
						"127", "P127", "DECLINE. PIN LENGTH ERROR.",
						new LocalizedStringsRow(
								UiLanguage.EN, "PIN length error",
								"PIN LENGTH ERROR", "", "DECLINED !", "127 - PIN length error","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "PIN kodo šifravimo klaida",
								"PIN KODO","ŠIFRAVIMO KLAIDA" , "NEAPTARNAUTI", "127 - PIN kodo šifravimo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Šifrēšanas kļūda",
								"ŠIFRĒŠANAS KĻŪDA", "", "ATTEIKT!", "127 - Šifrēšanas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kodeerimisviga",
								"KODEERIMISVIGA", "", "TAGASI LÜKATUD !", "127 - Kodeerimisviga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Third of the PIN-block run. The EN row names a key synch error, and the other languages
		// reuse the shared encryption-error text.
		map.put(
				"128",
				new ThreeDigitResponse(
						"128", "P128", "DECLINE. PIN KEY SYNCH ERROR.",
						new LocalizedStringsRow(
								UiLanguage.EN, "PIN key synch error",
								"PIN KEY SYNCH ERROR", "", "DECLINED !", "128 - PIN key synch error","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "PIN kodo šifravimo klaida",
								"PIN KODO","ŠIFRAVIMO KLAIDA" , "NEAPTARNAUTI", "128 - PIN kodo šifravimo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Šifrēšanas kļūda",
								"ŠIFRĒŠANAS KĻŪDA", "", "ATTEIKT!", "128 - Šifrēšanas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kodeerimisviga",
								"KODEERIMISVIGA", "", "TAGASI LÜKATUD !", "128 - Kodeerimisviga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The rows match those of "102" apart from the "129 - " prefix. The descriptions differ:
		// "SUSPECTED FRAUD" there, "SUSPECTED COUNTERFEIT CARD" here.
		map.put(
				"129",
				new ThreeDigitResponse(
						"129", "P129", "DECLINE. SUSPECTED COUNTERFEIT CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Suspected fraud",
								"SUSPECTED FRAUD", "", "DECLINED !", "129 - Suspected fraud","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Įtariama klastotė",
								"ĮTARIAMA KLASTOTĖ", "", "NEAPTARNAUTI", "129 - Įtariama klastotė","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes kļūda",
								"KARTES KĻŪDA", "", "ATTEIKT!", "129 - Kartes kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kahtlane kaart",
								"KAHTLANE KAART", "", "TAGASI LÜKATUD !", "129 - Kahtlane kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// This opens the 2xx pick-up range, "200" to "210". In all eleven entries the rows are
		// identical except for the "NNN - " prefix in the sixth argument. Each also has contact
		// lines for LV and ET. The description and the cheque code "P2NN" are the only per-code
		// data.
		map.put(
				"200",
				new ThreeDigitResponse(
						"200", "P200", "PICK-UP. (GENERAL NO COMMENTS).",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "200 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "200 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "200 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "200 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". map.get("201").getDescription() returns "PICK-UP. EXPIRED CARD.",
		// which is the only place the expiry reason appears for this key.
		map.put(
				"201",
				new ThreeDigitResponse(
						"201", "P201", "PICK-UP. EXPIRED CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "201 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "201 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "201 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "201 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". Cheque code "P202". The description names suspected fraud.
		map.put(
				"202",
				new ThreeDigitResponse(
						"202", "P202", "PICK-UP. SUSPECTED FRAUD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "202 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "202 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "202 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "202 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". The description "PICK-UP. CARD ACCEPTOR CONTACT CARD ACQUIRER."
		// separates it from "103", whose rows are not pick-up rows.
		map.put(
				"203",
				new ThreeDigitResponse(
						"203", "P203", "PICK-UP. CARD ACCEPTOR CONTACT CARD ACQUIRER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "203 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "203 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "203 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "203 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". The cheque code "P204" against "P104" keeps the pick-up and
		// plain-decline forms of a restricted card apart.
		map.put(
				"204",
				new ThreeDigitResponse(
						"204", "P204", "PICK-UP. RESTRICTED CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "204 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "204 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "204 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "204 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". The description repeats the security-department wording of "105"
		// with a "PICK-UP." prefix.
		map.put(
				"205",
				new ThreeDigitResponse(
						"205", "P205", "PICK-UP. CARD ACCEPTOR CALL ACQUIRER'S SECURITY DEPARTMENT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "205 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "205 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "205 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "205 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". Compare "106": the same cause as a plain decline has its own
		// PIN-specific text there, but here it shows the generic pick-up text.
		map.put(
				"206",
				new ThreeDigitResponse(
						"206", "P206", "PICK-UP. ALLOWABLE PIN TRIES EXCEEDED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "206 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "206 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "206 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "206 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". Cheque code "P207". Description "PICK-UP. SPECIAL CONDITIONS.".
		map.put(
				"207",
				new ThreeDigitResponse(
						"207", "P207", "PICK-UP. SPECIAL CONDITIONS.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "207 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "207 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "207 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "207 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". The lost-card reason exists only in the description "PICK-UP. LOST
		// CARD.".
		map.put(
				"208",
				new ThreeDigitResponse(
						"208", "P208", "PICK-UP. LOST CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "208 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "208 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "208 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "208 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "200". map.get("209") gives cheque code "P209" and description "PICK-UP.
		// STOLEN CARD.".
		map.put(
				"209",
				new ThreeDigitResponse(
						"209", "P209", "PICK-UP. STOLEN CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "209 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "209 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "209 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "209 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Last entry of the pick-up range, again with the shared rows. The closing brace below
		// ends this put; the 3xx range follows with no blank line, which has no effect on the
		// code.
		map.put(
				"210",
				new ThreeDigitResponse(
						"210", "P210", "PICK-UP. SUSPECTED COUNTERFEIT CARD.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Pick-up card !",
								"PICK-UP CARD !", "", "DECLINED !", "210 - Pick-up card !","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sulaikykite kortelę",
								"SULAIKYKITE KORTELĘ", "", "NEAPTARNAUTI", "210 - Sulaikykite kortelę","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atņemt karti",
								"ATŅEMT KARTI", "", "ATTEIKT!", "210 - Atņemt karti",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Võtke kaart",
								"VÕTKE KAART", "", "TAGASI LÜKATUD !", "210 - Võtke kaart",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// A 3xx key that is still an approval. Its cheque code is "P000" rather than "P300", and
		// every row's fifth argument is the approval status. The ET row passes an empty third
		// argument while the other rows fill it.
		map.put(
				"300",
				new ThreeDigitResponse(
						"300", "P000", "FILE ACTION SUCCESSFUL.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "300 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "300 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "300 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"", "", "KINNITATUD", "300 - Kinnitatud","",""))
		);
		// The first failing file-action entry, with cheque code "P301". All four rows carry
		// contact lines. The LV row's second argument matches the LV text used across most of the
		// 3xx and 9xx failures.
		map.put(
				"301",
				new ThreeDigitResponse(
						"301", "P301", "FILE ACTION NOT SUPPORTED BY RECEIVER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Not supported by receiver",
								"NOT SUPPORTED", "BY RECEIVER", "DECLINED !", "301 - Not supported by receiver","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failas nepalaikomas gavėjo",
								"FAILAS", "NEPALAIKOMAS GAVĖJO", "NEAPTARNAUTI", "301 - Failas nepalaikomas gavėjo","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "301 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Saaja ei toeta",
								"SAAJA EI TOETA", "", "TAGASI LÜKATUD !", "301 - Saaja ei toeta",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// The EN and LT texts are split in two, for example "UNABLE TO LOCATE" plus "RECORD IN
		// FILE". LV uses its shared single-part text.
		map.put(
				"302",
				new ThreeDigitResponse(
						"302", "P302", "UNABLE TO LOCATE RECORD ON FILE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Unable to locate record in file",
								"UNABLE TO LOCATE", "RECORD IN FILE", "DECLINED !", "302 - Unable to locate record in file","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Nepavyko rasti įrašo faile",
								"NEPAVYKO RASTI", "ĮRAŠO FAILE", "NEAPTARNAUTI", "302 - Nepavyko rasti įrašo faile","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "302 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Ei leia salvestatud faili",
								"EI LEIA", "SALVESTATUD FAILI", "TAGASI LÜKATUD !", "302 - Ei leia salvestatud faili",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// The description says the old record was replaced, yet every row reports a decline status
		// and the cheque code is "P303", not "P000". Behaviour keyed on the cheque code therefore
		// treats this as a failure.
		map.put(
				"303",
				new ThreeDigitResponse(
						"303", "P303", "DUPLICATE RECORD , OLD RECORD REPLACED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Dublicate error",
								"DUBLICATE ERROR", "", "DECLINED !", "303 - Dublicate error", "",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Dubliuojasi įrašas",
								"DUBLIUOJASI ĮRAŠAS", "", "NEAPTARNAUTI", "303 - Dubliuojasi įrašas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "303 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Topeltviga",
								"TOPELTVIGA", "", "TAGASI LÜKATUD !", "303 - Topeltviga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Cheque code "P304". The EN row splits "FILE RECORD" from "FIELD EDIT ERROR". The LV row
		// keeps the shared text with a contact line and its fixed phrase.
		map.put(
				"304",
				new ThreeDigitResponse(
						"304", "P304", "FILE RECORD FIELD EDIT ERROR.",
						new LocalizedStringsRow(
								UiLanguage.EN, "File record field edit error",
								"FILE RECORD", "FIELD EDIT ERROR", "DECLINED !", "304 - File record field edit error","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failo įrašo redagavimo klaida",
								"FAILO ĮRAŠO", "REDAGAVIMO KLAIDA", "NEAPTARNAUTI", "304 - Failo įrašo redagavimo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "304 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Faili lisamise viga",
								"FAILI LISAMISE VIGA", "", "TAGASI LÜKATUD !", "304 - Faili lisamise viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// The EN split is "FILE IS TEMPORARILY" plus "UNAVAILABLE". The description "FILE LOCKED
		// OUT." appears in no row.
		map.put(
				"305",
				new ThreeDigitResponse(
						"305", "P305", "FILE LOCKED OUT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "File is temporarily unavailable",
								"FILE IS TEMPORARILY", "UNAVAILABLE", "DECLINED !", "305 - File is temporarily unavailable","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failas laikinai neprieinamas",
								"FAILAS LAIKINAI", "NEPRIEINAMAS", "NEAPTARNAUTI", "305 - Failas laikinai neprieinamas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "305 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Fail ei ole kättesaadav",
								"FAIL EI OLE", "KÄTTESAADAV", "TAGASI LÜKATUD !", "305 - Fail ei ole kättesaadav",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// The LT and ET texts here recur in "307", "308", "309" and, for LT and ET, "904". Those
		// entries differ for those languages only in the key prefix.
		map.put(
				"306",
				new ThreeDigitResponse(
						"306", "P306", "FILE ACTION NOT SUCCESSFUL.",
						new LocalizedStringsRow(
								UiLanguage.EN, "File action not successful",
								"FILE ACTION", "NOT SUCCESSFUL", "DECLINED !", "306 - File action not successful","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failo įrašymo klaida",
								"FAILO ĮRAŠYMO KLAIDA", "", "NEAPTARNAUTI", "306 - Failo įrašymo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "306 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Faili viga",
								"FAILI VIGA", "", "TAGASI LÜKATUD !", "306 - Faili viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// The EN text matches that of "904", and the LV row uses the format-error text that "904"
		// also uses. Cheque code "P307" versus "P904" keeps the two keys apart.
		map.put(
				"307",
				new ThreeDigitResponse(
						"307", "P307", "FILE DATA FORMAT ERROR.",
						new LocalizedStringsRow(
								UiLanguage.EN, "File data format error",
								"FILE DATA", "FORMAT ERROR", "DECLINED !", "307 - File data format error","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failo įrašymo klaida",
								"FAILO ĮRAŠYMO KLAIDA", "", "NEAPTARNAUTI", "307 - Failo įrašymo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Formāta kļūda",
								"FORMĀTA KĻŪDA", "", "ATTEIKT!", "307 - Formāta kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Faili viga",
								"FAILI VIGA", "", "TAGASI LÜKATUD !", "307 - Faili viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// The rows repeat "306" with the "308 - " prefix. Only the description "DUPLICATE RECORD,
		// NEW RECORD REJECTED." names the duplicate.
		map.put(
				"308",
				new ThreeDigitResponse(
						"308", "P308", "DUPLICATE RECORD, NEW RECORD REJECTED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "File action not successful",
								"FILE ACTION", "NOT SUCCESSFUL", "DECLINED !", "308 - File action not successful","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failo įrašymo klaida",
								"FAILO ĮRAŠYMO KLAIDA", "", "NEAPTARNAUTI", "308 - Failo įrašymo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "308 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Faili viga",
								"FAILI VIGA", "", "TAGASI LÜKATUD !", "308 - Faili viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Same rows as "306" and "308" apart from the prefix. map.get("309").getDescription()
		// returns "UNKNOWN FILE.".
		map.put(
				"309",
				new ThreeDigitResponse(
						"309", "P309", "UNKNOWN FILE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "File action not successful",
								"FILE ACTION", "NOT SUCCESSFUL", "DECLINED !", "309 - File action not successful","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failo įrašymo klaida",
								"FAILO ĮRAŠYMO KLAIDA", "", "NEAPTARNAUTI", "309 - Failo įrašymo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "309 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Faili viga",
								"FAILI VIGA", "", "TAGASI LÜKATUD !", "309 - Faili viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// A reversal acceptance with cheque code "P000". All four rows use the generic approval
		// strings. Unlike "000", the LV row fills its third argument.
		map.put(
				"400",
				new ThreeDigitResponse(
						"400", "P000", "ACCEPTED. (FOR REVERSAL).",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "400 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "400 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "400 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "400 - Kinnitatud","",""))
		);
		// Rows identical to "400" apart from the "499 - " prefix. The description and key are the
		// only differences a caller sees.
		map.put(
				"499",
				new ThreeDigitResponse(
						"499", "P000", "APPROVED. NO ORIGINAL MESSAGE DATA.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "499 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "499 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "499 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "499 - Kinnitatud","",""))
		);
		// The EN second argument is "Reconciled", while the third and fifth stay "APPROVED". So
		// the sixth argument reads "500 - Reconciled", following the second-argument pattern
		// rather than the status.
		map.put(
				"500",
				new ThreeDigitResponse(
						"500", "P000", "RECONCILED, IN BALANCE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Reconciled",
								"APPROVED", "", "APPROVED", "500 - Reconciled","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "500 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "500 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "500 - Kinnitatud","",""))
		);
		// Still an approval with cheque code "P000". The LT and LV rows put an out-of-balance note
		// in the fourth argument under an approval word in the third. The EN row keeps the note
		// only in its second and sixth arguments.
		map.put(
				"501",
				new ThreeDigitResponse(
						"501", "P000", "RECONCILED, OUT OF BALANCE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Reconciled,  out of balance",
								"APPROVED", "", "APPROVED", "501 - Reconciled,  out of balance","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Skatliukai nesutapo",
								"PATVIRTINTA", "SKATLIUKAI NESUTAPO", "PATVIRTINTA", "501 - Skatliukai nesutapo","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Ārpus bilances",
								"APSTIPRINĀTS", "ĀRPUS BILANCES", "APSTIPRINĀTS", "501 - Ārpus bilances","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "501 - Kinnitatud","",""))
		);
		// This and the next two keys are reconciliation failures. Their cheque codes are "P502" to
		// "P504", and all three share the same rows apart from the prefix. The LV text differs
		// from the EN and LT system-malfunction text.
		map.put(
				"502",
				new ThreeDigitResponse(
						"502", "P502", "AMOUNT NOT RECONCILED, TOTALS PROVIDED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "502 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "502 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Ārpus bilances",
								"ĀRPUS BILANCES", "", "ATTEIKT!", "502 - Ārpus bilances",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "502 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Same rows as "502" with the "503 - " prefix. The description "TOTALS FOR RECONCILIATION
		// NOT AVAILABLE." is the distinguishing data.
		map.put(
				"503",
				new ThreeDigitResponse(
						"503", "P503", "TOTALS FOR RECONCILIATION NOT AVAILABLE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "503 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "503 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Ārpus bilances",
								"ĀRPUS BILANCES", "", "ATTEIKT!", "503 - Ārpus bilances",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "503 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Third of the shared reconciliation-failure rows. map.get("504") gives cheque code
		// "P504".
		map.put(
				"504",
				new ThreeDigitResponse(
						"504", "P504", "NOT RECONCILED, TOTALS PROVIDED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "504 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "504 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Ārpus bilances",
								"ĀRPUS BILANCES", "", "ATTEIKT!", "504 - Ārpus bilances",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "504 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// An administrative acceptance with cheque code "P000" and generic approval rows. It
		// matches "400" apart from the prefix and description.
		map.put(
				"600",
				new ThreeDigitResponse(
						"600", "P000", "ACCEPTED. (FOR ADMINISTRATIVE INFO).",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "600 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "600 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "600 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "600 - Kinnitatud","",""))
		);
		// This opens a run from "601" to "606", plus "680" and "681". All share the same rows
		// apart from the prefix, with contact lines in every language. The description and the
		// cheque code "PNNN" carry the specific reason.
		map.put(
				"601",
				new ThreeDigitResponse(
						"601", "P601", "IMPOSSIBLE TO TRACE BACK ORIGINAL TRANSACTION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "601 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "601 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "601 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "601 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Same rows as "601". Cheque code "P602". Description "INVALID TRANSACTION REFERENCE
		// NUMBER.".
		map.put(
				"602",
				new ThreeDigitResponse(
						"602", "P602", "INVALID TRANSACTION REFERENCE NUMBER.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "602 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "602 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "602 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "602 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Same rows as "601". The slash in "REFERENCE NUMBER/PAN INCOMPATIBLE." is part of the
		// description text.
		map.put(
				"603",
				new ThreeDigitResponse(
						"603", "P603", "REFERENCE NUMBER/PAN INCOMPATIBLE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "603 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "603 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "603 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "603 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Same rows as "601". map.get("604").getDescription() returns "POS PHOTOGRAPH IS NOT
		// AVAILABLE.".
		map.put(
				"604",
				new ThreeDigitResponse(
						"604", "P604", "POS PHOTOGRAPH IS NOT AVAILABLE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "604 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "604 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "604 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "604 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// The description "REQUESTED ITEM SUPPLIED." reads as an outcome, yet the rows and the
		// cheque code "P605" follow the decline pattern, so status-based handling treats it as
		// declined.
		map.put(
				"605",
				new ThreeDigitResponse(
						"605", "P605", "REQUESTED ITEM SUPPLIED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "605 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "605 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "605 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "605 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Same rows as "601". It has the longest description in the table; its length is not
		// checked anywhere in this class.
		map.put(
				"606",
				new ThreeDigitResponse(
						"606", "P606", "REQUEST CANNOT BE FULFILLED - REQUIRED DOCUMENTATION IS NOT AVAILABLE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "606 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "606 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "606 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "606 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// "LIST READY." also gets the decline rows and cheque code "P680". The key jumps from
		// "606" to "680", so map.get("650") returns null.
		map.put(
				"680",
				new ThreeDigitResponse(
						"680", "P680", "LIST READY.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "680 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "680 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "680 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "680 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// Same rows as "680" with the "681 - " prefix. Cheque code "P681".
		map.put(
				"681",
				new ThreeDigitResponse(
						"681", "P681", "LIST NOT READY.",
						new LocalizedStringsRow(
								UiLanguage.EN, "No action taken",
								"NO ACTION TAKEN", "", "DECLINED !", "681 - No action taken","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Jokių veiksmų neatlikta",
								"JOKIŲ VEIKSMŲ", "NEATLIKTA", "NEAPTARNAUTI", "681 - Jokių veiksmų neatlikta","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "681 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tehingut ei toimunud",
								"TEHINGUT EI TOIMUNUD", "", "TAGASI LÜKATUD !", "681 - Tehingut ei toimunud",
								"Helistage First Datasse", "+372 626 4777"))
		);
		// A fee-collection acceptance with cheque code "P000" and the generic approval rows, the
		// same as "600" apart from the prefix.
		map.put(
				"700",
				new ThreeDigitResponse(
						"700", "P000", "ACCEPTED. (FOR FEE COLLECTION).",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "700 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "700 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "700 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "700 - Kinnitatud","",""))
		);
		// A network-management acceptance, again "P000" with generic approval rows. No keys exist
		// between "700" and "800" or between "800" and "900".
		map.put(
				"800",
				new ThreeDigitResponse(
						"800", "P000", "ACCEPTED. (FOR NETWORK MANAGEMENT).",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "800 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "800 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "800 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "800 - Kinnitatud","",""))
		);
		// An advice acknowledgement treated as approval, with cheque code "P000". The closing
		// parentheses sit on their own line here, but the call is the same single put as
		// elsewhere.
		map.put(
				"900",
				new ThreeDigitResponse(
						"900", "P000", "ADVICE ACKNOWLEDGED, NO FINANCIAL LIABILITY ACCEPTED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "900 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "900 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "900 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "900 - Kinnitatud","","")
				));

		// Same rows as "900" with the "901 - " prefix. Both acknowledgements map to "P000" despite
		// describing opposite liability outcomes.
		map.put(
				"901",
				new ThreeDigitResponse(
						"901", "P000", "ADVICE ACKNOWLEDGED, FINANSIAL LIABILITY ACCEPTED.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Approved",
								"APPROVED", "", "APPROVED", "901 - Approved","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Patvirtinta",
								"PATVIRTINTA", "", "PATVIRTINTA", "901 - Patvirtinta","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Apstiprināts",
								"APSTIPRINĀTS", "", "APSTIPRINĀTS", "901 - Apstiprināts","",""),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kinnitatud",
								"KINNITATUD", "", "KINNITATUD", "901 - Kinnitatud","","")
				));

		// This starts the 9xx failures. Cheque code "P902". The LV row reuses the "114" text, and
		// only EN and LT carry contact lines.
		map.put(
				"902",
				new ThreeDigitResponse(
						"902", "P902", "INVALID TRANSACTION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Invalid transaction",
								"INVALID TRANSACTION", "", "DECLINED !", "902 - Invalid transaction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Negalima operacija",
								"NEGALIMA OPERACIJA", "", "NEAPTARNAUTI", "902 - Negalima operacija","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Darījums nav atļauts",
								"DARĪJUMS", "NAV ATĻAUTS", "ATTEIKT!", "902 - Darījums nav atļauts",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kehtetu tehing",
								"KEHTETU TEHING", "", "TAGASI LÜKATUD !", "902 - Kehtetu tehing",
								"", ""))
		);

		// No contact lines in any row, since the description asks for re-entry. The LV row's
		// second argument matches that of "906".
		map.put(
				"903",
				new ThreeDigitResponse(
						"903", "P903", "STATUS MESSAGE: RE-ENTER TRANSACTION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Re-enter transaction",
								"RE-ENTER TRANSACTION", "", "DECLINED !", "903 - Re-enter transaction","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Pakartokite operaciją",
								"PAKARTOKITE", "OPERACIJĄ", "NEAPTARNAUTI", "903 - Pakartokite operaciją","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atkārtot operāciju",
								"ATKĀRTOT OPERĀCIJU", "", "ATTEIKT!", "903 - Atkārtot operāciju",
								"", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Korrake tehingut",
								"KORRAKE TEHINGUT", "", "TAGASI LÜKATUD !", "903 - Korrake tehingut",
								"", ""))
		);

		// The description is in lower case, unlike its neighbours. The rows reuse the EN text of
		// "307" and the shared LT and ET file-error text.
		map.put(
				"904",
				new ThreeDigitResponse(
						"904", "P904", "file data format error.",
						new LocalizedStringsRow(
								UiLanguage.EN, "File data format error",
								"FILE DATA", "FORMAT ERROR", "DECLINED !", "904 - File data format error","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Failo įrašymo klaida",
								"FAILO ĮRAŠYMO KLAIDA", "", "NEAPTARNAUTI", "904 - Failo įrašymo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Formāta kļūda",
								"FORMĀTA KĻŪDA", "", "ATTEIKT!", "904 - Formāta kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Faili viga",
								"FAILI VIGA", "", "TAGASI LÜKATUD !", "904 - Faili viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// All four rows carry contact lines. Cheque code "P905". The EN row splits "ACQUIRER" from
		// "NOT SUPPORTED".
		map.put(
				"905",
				new ThreeDigitResponse(
						"905", "P905", "ACQIURER NOT SUPPORTED BY SWITCH.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Acquirer not supported",
								"ACQUIRER", "NOT SUPPORTED", "DECLINED !", "905 - Acquirer not supported","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kortelės priėmėjo klaida",
								"KORTELĖS PRIĖMĖJO", "KLAIDA", "NEAPTARNAUTI", "905 - Kortelės priėmėjo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "905 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Omanikku ei tuvastatud",
								"OMANIKKU EI", "TUVASTATUD", "TAGASI LÜKATUD !", "905 - Omanikku ei tuvastatud",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The EN, LT and ET rows use the system-malfunction text. The LV row uses the re-entry
		// text of "903" with a contact line. The cheque code "P906" and the description are what
		// separate this key from other malfunctions.
		map.put(
				"906",
				new ThreeDigitResponse(
						"906", "P906", "CUTOVER IN PROCESS.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "906 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "906 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atkārtot operāciju",
								"ATKĀRTOT OPERĀCIJU", "", "ATTEIKT!", "906 - Atkārtot operāciju",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "906 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// This begins the issuer-unavailable rows, repeated for "910" and "912". "908" shares only
		// the LT and LV rows. Each copy differs only in the prefix.
		map.put(
				"907",
				new ThreeDigitResponse(
						"907", "P907", "CARD ISSUER OR SWITCH INOPERATIVE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Issuer unavailable",
								"ISSUER UNAVAILABLE", "", "DECLINED !", "907 - Issuer unavailable","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kortelės leidėjas nepasiekiamas",
								"KORTELĖS LEIDĖJAS", "NEPASIEKIAMAS", "NEAPTARNAUTI", "907 - Kortelės leidėjas nepasiekiamas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes izdevējs nav sasniedzams",
								"KARTES IZDEVĒJS", "NAV SASNIEDZAMS", "ATTEIKT!", "907 - Kartes izdevējs nav sasniedzams",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Pank ei ole kättesaadav",
								"PANK EI OLE", "KÄTTESAADAV", "TAGASI LÜKATUD !", "907 - Pank ei ole kättesaadav",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The LT and LV rows match those of "907". The EN and ET rows name a routing destination
		// instead.
		map.put(
				"908",
				new ThreeDigitResponse(
						"908", "P908", "TRANSACTION DESTINATION CANNOT BE FOUND FOR ROUTING.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Destination cannot be found",
								"DESTINATION", "CANNOT BE FOUND", "DECLINED !", "908 - Destination cannot be found","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kortelės leidėjas nepasiekiamas",
								"KORTELĖS LEIDĖJAS", "NEPASIEKIAMAS", "NEAPTARNAUTI", "908 - Kortelės leidėjas nepasiekiamas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes izdevējs nav sasniedzams",
								"KARTES IZDEVĒJS", "NAV SASNIEDZAMS", "ATTEIKT!", "908 - Kartes izdevējs nav sasniedzams",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Sihtkohta ei leitud",
								"SIHTKOHTA EI LEITUD", "", "TAGASI LÜKATUD !", "908 - Sihtkohta ei leitud",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// This is the generic system-malfunction entry. Its rows are reused with a new prefix by
		// "915" (all but LV), "916" to "923" and "950". Cheque code "P909".
		map.put(
				"909",
				new ThreeDigitResponse(
						"909", "P909", "SYSTEM MALFUNCTION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "909 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "909 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "909 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "909 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "907". map.get("910").getDescription() returns "CARD ISSUER SIGNED OFF.".
		map.put(
				"910",
				new ThreeDigitResponse(
						"910", "P910", "CARD ISSUER SIGNED OFF.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Issuer unavailable",
								"ISSUER UNAVAILABLE", "", "DECLINED !", "910 - Issuer unavailable","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kortelės leidėjas nepasiekiamas",
								"KORTELĖS LEIDĖJAS", "NEPASIEKIAMAS", "NEAPTARNAUTI", "910 - Kortelės leidėjas nepasiekiamas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes izdevējs nav sasniedzams",
								"KARTES IZDEVĒJS", "NAV SASNIEDZAMS", "ATTEIKT!", "910 - Kartes izdevējs nav sasniedzams",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Pank ei ole kättesaadav",
								"PANK EI OLE", "KÄTTESAADAV", "TAGASI LÜKATUD !", "910 - Pank ei ole kättesaadav",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The EN and ET rows use the malfunction text, while LT carries an authorization-error
		// text found nowhere else in the table. Cheque code "P911".
		map.put(
				"911",
				new ThreeDigitResponse(
						"911", "P911", "CARD ISSUER TIMED OUT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "911 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Autorizacijos klaida",
								"AUTORIZACIJOS KLAIDA", "", "NEAPTARNAUTI", "911 - Autorizacijos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "911 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "911 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "907" with the "912 - " prefix. Description "CARD ISSUER UNAVAILABLE.".
		map.put(
				"912",
				new ThreeDigitResponse(
						"912", "P912", "CARD ISSUER UNAVAILABLE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Issuer unavailable",
								"ISSUER UNAVAILABLE", "", "DECLINED !", "912 - Issuer unavailable","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Kortelės leidėjas nepasiekiamas",
								"KORTELĖS LEIDĖJAS", "NEPASIEKIAMAS", "NEAPTARNAUTI", "912 - Kortelės leidėjas nepasiekiamas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Kartes izdevējs nav sasniedzams",
								"KARTES IZDEVĒJS", "NAV SASNIEDZAMS", "ATTEIKT!", "912 - Kartes izdevējs nav sasniedzams",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Pank ei ole kättesaadav",
								"PANK EI OLE", "KÄTTESAADAV", "TAGASI LÜKATUD !", "912 - Pank ei ole kättesaadav",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The EN, LT and ET rows split their text in two, for example "DUPLICATE" plus
		// "TRANSMISSION". LV uses the shared system-error text with a contact line.
		map.put(
				"913",
				new ThreeDigitResponse(
						"913", "P913", "DUPLICATE TRANSMISSION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Duplicate transmission",
								"DUPLICATE", "TRANSMISSION", "DECLINED !", "913 - Duplicate transmission","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Dubliuojasi perdavimas",
								"DUBLIUOJASI", "PERDAVIMAS", "NEAPTARNAUTI", "913 - Dubliuojasi perdavimas","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "913 - Sistēmas kļūda",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Duplikaadi edastamine",
								"DUPLIKAADI", "EDASTAMINE", "TAGASI LÜKATUD !", "913 - Duplikaadi edastamine",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The rows repeat those of "100" with the "914 - " prefix, so no contact lines appear in
		// any language. Cheque code "P914".
		map.put(
				"914",
				new ThreeDigitResponse(
						"914", "P914", "NOT ABLE TO TRACE BACK TO ORIGINAL TRANSACTION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Decline",
								"DECLINE", "", "DECLINED !", "914 - Decline","",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Neaptarnauti",
								"NEAPTARNAUTI", "", "NEAPTARNAUTI", "914 - Neaptarnauti","",""),
						new LocalizedStringsRow(
								UiLanguage.LV, "Atteikt",
								"ATTEIKT", "", "ATTEIKT!", "914 - Atteikt","","DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "914 - Süsteemi viga","",""))
		);

		// The EN, LT and ET rows match "909". The LV row uses the out-of-balance text of "502" to
		// "504" instead.
		map.put(
				"915",
				new ThreeDigitResponse(
						"915", "P915", "RECONCILIATION CUTOVER OR CHECKPOINT ERROR.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "915 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "915 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Ārpus bilances",
								"ĀRPUS BILANCES", "", "ATTEIKT!", "915 - Ārpus bilances",
								"Zvanīt First Data, tel.: 67092555", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "915 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". Description "MAC INCORRECT.". Cheque code "P916".
		map.put(
				"916",
				new ThreeDigitResponse(
						"916", "P916", "MAC INCORRECT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "916 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "916 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "916 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "916 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". Description "MAC KEY SYNC ERROR.".
		map.put(
				"917",
				new ThreeDigitResponse(
						"917", "P917", "MAC KEY SYNC ERROR.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "917 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "917 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "917 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "917 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". map.get("918") gives cheque code "P918".
		map.put(
				"918",
				new ThreeDigitResponse(
						"918", "P918", "NO COMMUNICATION KEYS AVAILABLE FOR USE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "918 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "918 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "918 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "918 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". Description "ENCRYPTION KEY SYNC ERROR.".
		map.put(
				"919",
				new ThreeDigitResponse(
						"919", "P919", "ENCRYPTION KEY SYNC ERROR.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "919 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "919 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "919 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "919 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". The description suggests a retry, but the rows and cheque code
		// "P920" match the other failures, and nothing here distinguishes retryable codes.
		map.put(
				"920",
				new ThreeDigitResponse(
						"920", "P920", "SECURITY SOFTWARE/HARDWARE ERROR - TRY AGAIN.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "920 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "920 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "920 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "920 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". Description "SECURITY SOFTWARE/HARDWARE ERROR - NO ACTION.".
		map.put(
				"921",
				new ThreeDigitResponse(
						"921", "P921", "SECURITY SOFTWARE/HARDWARE ERROR - NO ACTION.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "921 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "921 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "921 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "921 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". Cheque code "P922". Description "MESSAGE NUMBER OUT OF SEQUENCE.".
		map.put(
				"922",
				new ThreeDigitResponse(
						"922", "P922", "MESSAGE NUMBER OUT OF SEQUENCE.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "922 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "922 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "922 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "922 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// Same rows as "909". The description reports a request in progress, yet the fifth
		// argument in each row is the decline status.
		map.put(
				"923",
				new ThreeDigitResponse(
						"923", "P923", "STATUS MESSAGE: REQUEST IN PROGRESS.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "923 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "923 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "923 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "923 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// After "923" the keys jump to "936", so intermediate codes return null. The EN second
		// argument abbreviates "verif." to fit, while the third and fourth spell it out across two
		// parts.
		map.put(
				"936",
				new ThreeDigitResponse(
						"936", "P936", "Key or signature verification failed .",
						new LocalizedStringsRow(
								UiLanguage.EN, "Key or signature verif. failed",
								"KEY OR SIGNATURE", "VERIFICATION FAILED", "DECLINED !", "936 - Key or signature verif. failed","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Raktų atsisiuntimo klaida",
								"RAKTŲ", "ATSISIUNTIMO KLAIDA", "NEAPTARNAUTI", "936 - Raktų atsisiuntimo klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sertifikāta pārbaude neveiksmīga",
								"SERTIFIKĀTA PĀRBAUDE", "NEVEIKSMĪGA", "ATTEIKT!", "936 - Sertifikāta pārbaude neveiksmīga",
								"ZVANĪT FIRST DATA, TEL.: 67092539", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Tuvastamine ebaõnnestus",
								"TUVASTAMINE", "EBAÕNNESTUS", "TAGASI LÜKATUD !", "936 - Tuvastamine ebaõnnestus",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// The description "DECLINE. INVALID MERCHANT." is the same as that of "109", but the
		// cheque code is "P939". The LT wording also differs slightly, so the key, not the
		// description, identifies the entry.
		map.put(
				"939",
				new ThreeDigitResponse(
						"939", "P939", "DECLINE. INVALID MERCHANT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "Invalid merchant",
								"INVALID MERCHANT", "", "DECLINED !", "939 - Invalid merchant","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Neteisingas prekybininko ID",
								"NETEISINGAS", "PREKYBININKO ID", "NEAPTARNAUTI", "939 - Neteisingas prekybininko ID","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Nepareizs ID",
								"NEPAREIZS ID", "", "ATTEIKT!", "939 - Nepareizs ID",
								"ZVANĪT FIRST DATA, TEL.: 67092539", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Kehtetu klient",
								"KEHTETU KLIENT", "", "TAGASI LÜKATUD !", "939 - Kehtetu klient",
								"Helistage First Datasse", "+372 626 4777"))
		);

		// This is the final entry and reuses the "909" rows with the "950 - " prefix. The closing
		// braces that follow end the static block and the class, so any new code must be added
		// with its own put before that point.
		map.put(
				"950",
				new ThreeDigitResponse(
						"950", "P950", "VIOLATION OF BUSINESS ARRANGEMENT.",
						new LocalizedStringsRow(
								UiLanguage.EN, "System malfunction",
								"SYSTEM MALFUNCTION", "", "DECLINED !", "950 - System malfunction","Call to First Data",""),
						new LocalizedStringsRow(
								UiLanguage.LT, "Sistemos klaida",
								"SISTEMOS KLAIDA", "", "NEAPTARNAUTI", "950 - Sistemos klaida","Skambinkite į First Data", "+370 619 90000"),
						new LocalizedStringsRow(
								UiLanguage.LV, "Sistēmas kļūda",
								"SISTĒMAS KĻŪDA", "", "ATTEIKT!", "950 - Sistēmas kļūda",
								"ZVANĪT FIRST DATA, TEL.: 67096939", "DARĪJUMS NAV NOTICIS"),
						new LocalizedStringsRow(
								UiLanguage.ET, "Süsteemi viga",
								"SÜSTEEMI VIGA", "", "TAGASI LÜKATUD !", "950 - Süsteemi viga",
								"Helistage First Datasse", "+372 626 4777"))
		);
	}
}
