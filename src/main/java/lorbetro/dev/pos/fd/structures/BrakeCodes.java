/*
 * Maps a two-character response code to a user-facing message read from the app's string resources
 * through the given Context, so the text follows whichever resources apply to the device's
 * configuration. The single static method compares the code against each known value in turn with
 * exact, case-sensitive equals and returns the first match. Otherwise it returns a fixed literal
 * with the code embedded in it. The class keeps no state between calls.
 */
package lorbetro.dev.pos.fd.structures;

import android.content.Context;

import lorbetro.xbt2.R;

/**
 * Has only a static method and no fields, so callers never need an instance.
 */
public class BrakeCodes
{
    /**
     * Expects a non-null code, because each test calls equals on it, so a null code throws
     * NullPointerException at the first check. The input is not trimmed or upper-cased, so " 05"
     * or "ce" miss every entry and reach the fallback.
     */
    public static String getMessageByCode(Context c, String code)
    {
        // Numeric codes run from 01 through 99 without gaps, each tied to the resource named B
        // plus the same two characters. "00" has no entry, so it returns the fallback text, and a
        // single digit such as "5" does not match "05".
        if (code.equals("01")) return c.getString(R.string.B01);
        if (code.equals("02")) return c.getString(R.string.B02);
        if (code.equals("03")) return c.getString(R.string.B03);
        if (code.equals("04")) return c.getString(R.string.B04);
        if (code.equals("05")) return c.getString(R.string.B05);
        if (code.equals("06")) return c.getString(R.string.B06);
        if (code.equals("07")) return c.getString(R.string.B07);
        if (code.equals("08")) return c.getString(R.string.B08);
        if (code.equals("09")) return c.getString(R.string.B09);
        if (code.equals("10")) return c.getString(R.string.B10);
        if (code.equals("11")) return c.getString(R.string.B11);
        if (code.equals("12")) return c.getString(R.string.B12);
        if (code.equals("13")) return c.getString(R.string.B13);
        if (code.equals("14")) return c.getString(R.string.B14);
        if (code.equals("15")) return c.getString(R.string.B15);
        if (code.equals("16")) return c.getString(R.string.B16);
        if (code.equals("17")) return c.getString(R.string.B17);
        if (code.equals("18")) return c.getString(R.string.B18);
        if (code.equals("19")) return c.getString(R.string.B19);
        if (code.equals("20")) return c.getString(R.string.B20);
        if (code.equals("21")) return c.getString(R.string.B21);
        if (code.equals("22")) return c.getString(R.string.B22);
        if (code.equals("23")) return c.getString(R.string.B23);
        if (code.equals("24")) return c.getString(R.string.B24);
        if (code.equals("25")) return c.getString(R.string.B25);
        if (code.equals("26")) return c.getString(R.string.B26);
        if (code.equals("27")) return c.getString(R.string.B27);
        if (code.equals("28")) return c.getString(R.string.B28);
        if (code.equals("29")) return c.getString(R.string.B29);
        if (code.equals("30")) return c.getString(R.string.B30);
        if (code.equals("31")) return c.getString(R.string.B31);
        if (code.equals("32")) return c.getString(R.string.B32);
        if (code.equals("33")) return c.getString(R.string.B33);
        if (code.equals("34")) return c.getString(R.string.B34);
        if (code.equals("35")) return c.getString(R.string.B35);
        if (code.equals("36")) return c.getString(R.string.B36);
        if (code.equals("37")) return c.getString(R.string.B37);
        if (code.equals("38")) return c.getString(R.string.B38);
        if (code.equals("39")) return c.getString(R.string.B39);
        if (code.equals("40")) return c.getString(R.string.B40);
        if (code.equals("41")) return c.getString(R.string.B41);
        if (code.equals("42")) return c.getString(R.string.B42);
        if (code.equals("43")) return c.getString(R.string.B43);
        if (code.equals("44")) return c.getString(R.string.B44);
        if (code.equals("45")) return c.getString(R.string.B45);
        if (code.equals("46")) return c.getString(R.string.B46);
        if (code.equals("47")) return c.getString(R.string.B47);
        if (code.equals("48")) return c.getString(R.string.B48);
        if (code.equals("49")) return c.getString(R.string.B49);
        if (code.equals("50")) return c.getString(R.string.B50);
        if (code.equals("51")) return c.getString(R.string.B51);
        if (code.equals("52")) return c.getString(R.string.B52);
        if (code.equals("53")) return c.getString(R.string.B53);
        if (code.equals("54")) return c.getString(R.string.B54);
        if (code.equals("55")) return c.getString(R.string.B55);
        if (code.equals("56")) return c.getString(R.string.B56);
        if (code.equals("57")) return c.getString(R.string.B57);
        if (code.equals("58")) return c.getString(R.string.B58);
        if (code.equals("59")) return c.getString(R.string.B59);
        if (code.equals("60")) return c.getString(R.string.B60);
        if (code.equals("61")) return c.getString(R.string.B61);
        if (code.equals("62")) return c.getString(R.string.B62);
        if (code.equals("63")) return c.getString(R.string.B63);
        if (code.equals("64")) return c.getString(R.string.B64);
        if (code.equals("65")) return c.getString(R.string.B65);
        if (code.equals("66")) return c.getString(R.string.B66);
        if (code.equals("67")) return c.getString(R.string.B67);
        if (code.equals("68")) return c.getString(R.string.B68);
        if (code.equals("69")) return c.getString(R.string.B69);
        if (code.equals("70")) return c.getString(R.string.B70);
        if (code.equals("71")) return c.getString(R.string.B71);
        if (code.equals("72")) return c.getString(R.string.B72);
        if (code.equals("73")) return c.getString(R.string.B73);
        if (code.equals("74")) return c.getString(R.string.B74);
        if (code.equals("75")) return c.getString(R.string.B75);
        if (code.equals("76")) return c.getString(R.string.B76);
        if (code.equals("77")) return c.getString(R.string.B77);
        if (code.equals("78")) return c.getString(R.string.B78);
        if (code.equals("79")) return c.getString(R.string.B79);
        if (code.equals("80")) return c.getString(R.string.B80);
        if (code.equals("81")) return c.getString(R.string.B81);
        if (code.equals("82")) return c.getString(R.string.B82);
        if (code.equals("83")) return c.getString(R.string.B83);
        if (code.equals("84")) return c.getString(R.string.B84);
        if (code.equals("85")) return c.getString(R.string.B85);
        if (code.equals("86")) return c.getString(R.string.B86);
        if (code.equals("87")) return c.getString(R.string.B87);
        if (code.equals("88")) return c.getString(R.string.B88);
        if (code.equals("89")) return c.getString(R.string.B89);
        if (code.equals("90")) return c.getString(R.string.B90);
        if (code.equals("91")) return c.getString(R.string.B91);
        if (code.equals("92")) return c.getString(R.string.B92);
        if (code.equals("93")) return c.getString(R.string.B93);
        if (code.equals("94")) return c.getString(R.string.B94);
        if (code.equals("95")) return c.getString(R.string.B95);
        if (code.equals("96")) return c.getString(R.string.B96);
        if (code.equals("97")) return c.getString(R.string.B97);
        if (code.equals("98")) return c.getString(R.string.B98);
        if (code.equals("99")) return c.getString(R.string.B99);
        // Letter and letter-digit codes use the same naming rule, B plus the code, so CE resolves
        // to BCE. Adding a code means adding both a line here and the matching string resource, or
        // the R reference will not compile.
        if (code.equals("CE")) return c.getString(R.string.BCE);
        if (code.equals("LC")) return c.getString(R.string.BLC);
        if (code.equals("ND")) return c.getString(R.string.BND);
        if (code.equals("TO")) return c.getString(R.string.BTO);
        if (code.equals("JF")) return c.getString(R.string.BJF);
        // B1 and BB are distinct entries: B1 maps to BB1 and BB to BBB, so the code string must
        // not be confused with its resource name.
        if (code.equals("B1")) return c.getString(R.string.BB1);
        if (code.equals("BH")) return c.getString(R.string.BBH);
        if (code.equals("XX")) return c.getString(R.string.BXX);
        if (code.equals("UN")) return c.getString(R.string.BUN);
        // The N series covers N0 to N4, N7 to N9 and NX; N5 and N6 are absent, so they fall
        // through to the fallback.
        if (code.equals("N0")) return c.getString(R.string.BN0);
        if (code.equals("N1")) return c.getString(R.string.BN1);
        if (code.equals("N2")) return c.getString(R.string.BN2);
        if (code.equals("N3")) return c.getString(R.string.BN3);
        if (code.equals("N4")) return c.getString(R.string.BN4);
        if (code.equals("N7")) return c.getString(R.string.BN7);
        if (code.equals("N8")) return c.getString(R.string.BN8);
        if (code.equals("N9")) return c.getString(R.string.BN9);
        if (code.equals("NX")) return c.getString(R.string.BNX);
        // Only P2, P5 and P6 exist in the P series, and only R0, R1 and R3 in the R series;
        // neighbouring values such as P3 or R2 reach the final return.
        if (code.equals("P2")) return c.getString(R.string.BP2);
        if (code.equals("P5")) return c.getString(R.string.BP5);
        if (code.equals("P6")) return c.getString(R.string.BP6);
        if (code.equals("Q1")) return c.getString(R.string.BQ1);
        if (code.equals("R0")) return c.getString(R.string.BR0);
        if (code.equals("R1")) return c.getString(R.string.BR1);
        if (code.equals("R3")) return c.getString(R.string.BR3);
        if (code.equals("XA")) return c.getString(R.string.BXA);
        if (code.equals("XD")) return c.getString(R.string.BXD);
        // Z1 and Z3 are listed here and ZZ further down. No code string appears twice, so the
        // order of checks affects only how many comparisons run, not which message is returned.
        if (code.equals("Z1")) return c.getString(R.string.BZ1);
        if (code.equals("Z3")) return c.getString(R.string.BZ3);
        // Checks are sequential string comparisons over about 145 entries, so a code near the end
        // such as WS is compared against every earlier value before it matches.
        if (code.equals("BB")) return c.getString(R.string.BBB);
        if (code.equals("BD")) return c.getString(R.string.BBD);
        if (code.equals("DT")) return c.getString(R.string.BDT);
        if (code.equals("IA")) return c.getString(R.string.BIA);
        if (code.equals("ID")) return c.getString(R.string.BID);
        if (code.equals("IM")) return c.getString(R.string.BIM);
        if (code.equals("IR")) return c.getString(R.string.BIR);
        if (code.equals("NB")) return c.getString(R.string.BNB);
        if (code.equals("NC")) return c.getString(R.string.BNC);
        if (code.equals("NR")) return c.getString(R.string.BNR);
        if (code.equals("OR")) return c.getString(R.string.BOR);
        if (code.equals("RE")) return c.getString(R.string.BRE);
        // Every listed code is exactly two characters long, so an input of any other length always
        // ends at the fallback.
        if (code.equals("T1")) return c.getString(R.string.BT1);
        if (code.equals("ZZ")) return c.getString(R.string.BZZ);
        if (code.equals("Y1")) return c.getString(R.string.BY1);
        if (code.equals("Y3")) return c.getString(R.string.BY3);
        if (code.equals("WS")) return c.getString(R.string.BWS);
        // The fallback is a literal, not a resource, so it does not change with the device
        // language. It puts the raw code on its second line: for example, code "00" gives the
        // literal, a newline, and then "00 - Unknown code".
        return ("ATTEIKTS!\n"+code+" - Unknown code");
    }

}
