/*
 * Holds a taximeter's CRCs, serial, patch level, driver and car numbers, IMPKM and software fields
 * as Gson-serialized fields, and decodes the packed TM_STATUS byte. getTaximeterStatus and
 * getTaximeterSubstatus split that byte into its two nibbles. The two static methods turn each
 * nibble into readable text, and toString and hasShift build on them.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Kenndaten implements Serializable {
    private static final long serialVersionUID = -8350307613185602972L;

    @SerializedName("FORMAT")
    public byte FORMAT;
    @SerializedName("ACTUAL_CRC")
    public String ACTUAL_CRC = "";
    @SerializedName("FUTURE_CRC")
    public String FUTURE_CRC = "";
    @SerializedName("TM_SERIAL")
    public String TM_SERIAL = "";
    @SerializedName("TM_PATCHLEVEL")
    public byte TM_PATCHLEVEL;
    /**
     * Packs two values: bits 0-3 hold the status and bits 4-7 the substatus, so 0x34 means status
     * 4 and substatus 3.
     */
    @SerializedName("TM_STATUS")
    public byte TM_STATUS;
    @SerializedName("DRIVER_NUM")
    public String DRIVER_NUM = "";
    @SerializedName("CAR_NUM")
    public String CAR_NUM = "";
    @SerializedName("IMPKM")
    public int IMPKM = 0;
    @SerializedName("TM_CATEGORY")
    public byte TM_CATEGORY;
    @SerializedName("TM_TYPE")
    public byte TM_TYPE;
    @SerializedName("SW_KENNUNG")
    public String SW_KENNUNG = "";
    @SerializedName("SW_INITDATUM")
    public String SW_INITDATUM = "";
    @SerializedName("SW_LANDERSTANDARD")
    public String SW_LANDERSTANDARD = "";

    public Kenndaten() {
    }

    /**
     * String fields start empty rather than null, so a freshly built object prints blanks instead
     * of null; TM_STATUS is printed decoded, never as the raw byte.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("FORMAT: " + FORMAT).append('\n');
        sb.append("ACTUAL CRC: " + ACTUAL_CRC).append('\n');
        sb.append("FUTURE CRC: " + FUTURE_CRC).append('\n');
        sb.append("TAX SERIAL: " + TM_SERIAL).append('\n');
        sb.append("TM_PATCHLEVEL: " + TM_PATCHLEVEL).append('\n');

        sb.append("TM_STATUS: " + getTaximeterStatusString(getTaximeterStatus())).append('\n');
        sb.append("TM_SUBSTATUS: " + (getTaximeterSubstatus()) + "\nTM_SUBSTATUS DETAILS:\n" + getTaximeterSubstatusDetails(getTaximeterSubstatus())).append('\n');

        sb.append("DRIVER: " + DRIVER_NUM).append('\n');
        sb.append("CAR: " + CAR_NUM).append('\n');
        sb.append("IMP/KM: " + IMPKM).append('\n');
        sb.append("TM_CATEGORY: " + TM_CATEGORY).append('\n');
        sb.append("TM_TYPE: " + TM_TYPE).append('\n');

        sb.append("SW_KENNUNG: " + SW_KENNUNG).append('\n');
        sb.append("INITDATUM: " + SW_INITDATUM).append('\n');
        sb.append("SW_LANDERSTANDARD: " + SW_LANDERSTANDARD).append('\n');

        return sb.toString();
    }

    public byte getTaximeterStatus() {
        return (byte) (TM_STATUS & 0x0F);
    }

    /**
     * Labels 0 to 7 and uses Unknown status otherwise, keeping the number in front: 4 becomes 4
     * (Besetzt-Modus), and the values 8 to 15 from getTaximeterStatus fall through to the default.
     */
    public static String getTaximeterStatusString(final byte TS) {
        String result;

        switch (TS) {
            case 0:
                result = TS + " (ZWS-Modus)";
                break;
            case 1:
                result = TS + " (UC-Modus)";
                break;
            case 2:
                result = TS + " (Eichmodus)";
                break;
            case 3:
                result = TS + " (Frei-Modus)";
                break;
            case 4:
                result = TS + " (Besetzt-Modus)";
                break;
            case 5:
                result = TS + " (Kasse)";
                break;
            case 6:
                result = TS + " (FREI-Off-Mode)";
                break;
            case 7:
                result = TS + " (ZWS-off-Mode)";
                break;
            default:
                result = TS + " (Unknown status)";
                break;
        }

        return result;
    }

    /**
     * Expects the substatus from getTaximeterSubstatus, not the raw TM_STATUS. It shifts the value
     * left four bits, back into bits 4-7, and reports each of those bits on its own line. For
     * substatus 3 (0b0011), TSS becomes 0x30, so B7 and B6 are 0 and B5 and B4 are 1.
     */
    public static String getTaximeterSubstatusDetails(final byte TSS_orig) {
        StringBuilder sb = new StringBuilder();
        // #define MW_SC_QUITTUNG_DRUCKEN    (1<<7)  // 1: Es wurde bereits eine Quittung gedruckt, MWST-Satz und Quittungsnummer des Fahrtdatensatzes können sich nicht mehr ändern
        // #define MW_SC_PAUSE               (1<<6)  // 1: Pausenmodus (Frei-Submodus)
        // #define MW_SC_SHIFT_HSS           (1<<5)  // 1: Schichtdaten wurden noch nicht per HSS abgefragt
        // #define MW_SC_NEW_FDS             (1<<4)  // 1: FDS wurde noch nicht per HALECan abgefragt
        byte TSS = (byte) (TSS_orig << 4);
        // TSS is a signed byte, so for substatus 8 or above it is negative and the shift
        // sign-extends; the & 1 keeps only the wanted bit, so each B is 0 or 1 either way.
        int B7 = (TSS >> 7) & 1;
        int B6 = (TSS >> 6) & 1;
        int B5 = (TSS >> 5) & 1;
        int B4 = (TSS >> 4) & 1;
        if (B7 == 1)
            sb.append("B7: 1: Es wurde bereits eine Quittung gedruckt, MWST-Satz und Quittungsnummer des Fahrtdatensatzes können sich nicht mehr ändern");
        else if (B7 == 0)
            sb.append("B7: 0: Es wurde noch keine Quittung der Fahrt gedruckt");

        sb.append("\n");

        if (B6 == 1)
            sb.append("B6: 1: Pausenmodus (Frei-Submodus)");
        else if (B6 == 0)
            sb.append("B6: 0: kein Pausenmodus (Frei-Submodus)");

        sb.append("\n");

        if (B5 == 1)
            sb.append("B5: 1: Schichtdaten wurden noch nicht per HSS abgefragt");
        else if (B5 == 0)
            sb.append("B5: 0: Schichtdaten wurden bereits per HSS abgefragt");

        sb.append("\n");

        if (B4 == 1)
            sb.append("B4: 1: FDS wurde noch nicht per HALECan abgefragt");
        else if (B4 == 0)
            sb.append("B4: 0: FDS wurde bereits per HALECan abgefragt");

        return sb.toString();
    }

    /**
     * The byte is widened to a sign-extended int, and & 0xF0 clears the extra bits before the
     * shift, so the result stays in 0 to 15 even when bit 7 is set: (byte) 0xA4 gives 10.
     */
    public byte getTaximeterSubstatus() {
        return (byte) ((TM_STATUS & 0xF0) >> 4);
    }

    /**
     * True for every status except 0 and 7, the two labelled as ZWS modes; TM_STATUS 0x34 has
     * status 4 and returns true, while 0x17 has status 7 and returns false.
     */
    public boolean hasShift() {
        if (getTaximeterStatus() != 0 && getTaximeterStatus() != 7) {
            return true;
        } else {
            return false;
        }
    }
}
