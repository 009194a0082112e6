/*
 * Holds one trip receipt: the values the taximeter reports (times, integer fare and extra amounts,
 * distance, flag and status bytes) next to order, location, card-terminal and payment data. Fields
 * marked @Expose carry fixed JSON names through Gson's @SerializedName, while collections and
 * payment-detail objects carry no @Expose. updateSpecial merges a newer taximeter receipt into an
 * existing object, keeping order and payment data and taking SHIFT_ID and PAYMENT only under
 * conditions. Bit helpers decode FLAGS1, FLAGS2 and TAX_STATUS; isPossibleStornofahrt weighs them
 * with fare, boarding and distance, and toString with the static flag-detail builders renders a
 * multi-line dump.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.PrintResult;
import lorbetro.dev.softtaximeter.structures.TripTariffData;
import lorbetro.network.structures.Waypoint;
import lorbetro.utils.PredefinedExtra;

/**
 * Trip receipt (Paycheck/Bon) as reported by the taximeter,
 * extended with order and payment data.
 */
public class Paycheck implements Serializable {

    /**
     * Java serialization refuses to read a stored Paycheck whose recorded value differs from this
     * one.
     */
    private static final long serialVersionUID = -7451460419123917821L;

    /**
     * toString checks FORMAT == 1 to print only the flag summaries; any other value also prints
     * FARE_WD, EXTRA_WD, BOARDING, TARIFF_LIST, TAX_FLAGS, TAX_CREDIT_ID and the credit flag.
     */
    @Expose
    @SerializedName("FORMAT")
    public byte FORMAT;
    // l(1)

    @Expose
    @SerializedName("TRIP_NUM")
    public int TRIP_NUM;
    // l(8)

    @Expose
    @SerializedName("START_TIME")
    public String START_TIME;
    // t(5) 18:25


    @Expose
    @SerializedName("START_TARIFF")
    public byte START_TARIFF;
    // c(1)


    @Expose
    @SerializedName("FARE")
    public int FARE;
    // l(8)

    @Expose
    @SerializedName("EXTRA")
    public int EXTRA;
    // l(8)

    @Expose
    @SerializedName("DISTANCE")
    public double DISTANCE;
    // l(8)

    @Expose
    @SerializedName("END_TIME")
    public String END_TIME;
    // t(5)

    @Expose
    @SerializedName("DATE")
    public String DATE;
    // d(8)

    @Expose
    @SerializedName("FLAGS1")
    public byte FLAGS1;
    // c(1)
    /* bit definition:
        b0: 1 - Funkbestellung; 0 - nicht
        b1: 1 - Storno Fahrt; 0 - keine Storno
        b2: 0 - km, 1 - miles
        b3: 1 - Fahrt mit MIndestpreis; 0 - Fahrt ohne Mindestpreis
        b4: 1 - Fahrt mit Beifahrer belegt; 0 - nicht mit Beifahrer
        b5: 1 - Kredit fahrt; 0 - nicht Kredit Fahrt
        b6: 1 - Pauschalpreisfahrt; 0 - nicht pausch. Fahrt
        b7: 0 - nationale Währung; 1 - EUR
     */

    @Expose
    @SerializedName("FLAGS2")
    public byte FLAGS2;
    // c(1)
    /*  bit 0: 1 - Botenfahrt; 0 - nicht Botenfahrt
        bit 1: 1 - Fahrt mit Auslandsregistrierung; 0 - Fahrt ohne Auslandsregistrierung
        bit 2: 1 - Rabattenfahrt; 0 - Fahrt ohne Rabatt
        bit 3 Bektra - Fahrt ja oder nicht
        bit 4-7 reserviert
     */

    @Expose
    @SerializedName("MAX_VEL")
    public int MAX_VEL;
    // l(8)

    @Expose
    @SerializedName("TIPS")
    public int TIPS;
    // l(8)

    @Expose
    @SerializedName("PVN")
    public double PVN;
    // d(8) 18.5

    @Expose
    @SerializedName("RECEIPT_NUM")//QUITTUNG_NR
    public int RECEIPT_NUM;
    // l(8)

    @Expose
    @SerializedName("DRIVER_NUM")
    public int DRIVER_NUM;
    // l(8)

    @Expose
    @SerializedName("CAR_REG_NUM")
    public int CAR_REG_NUM;
    // l(8)

    @Expose
    @SerializedName("TAXIMETER_SN")
    public int TAXIMETER_SN;
    // l(8)

    @Expose
    @SerializedName("TAX_STATUS")
    public byte TAX_STATUS;
    // c(1)
    /* bits 0 - 3: taximeter status (see getTaximeterStatus)
     * bits 4 - 7: taximeter substatus (see getTaximeterSubstatus)
    */

    @Expose
    @SerializedName("FARE_WD")
    public int FARE_WD;
    // l(8)

    @Expose
    @SerializedName("EXTRA_WD")
    public int EXTRA_WD;
    // l(8)

    @Expose
    @SerializedName("BOARDING")
    public int BOARDING;
    // l(8)

    @Expose
    @SerializedName("TAX_FLAGS")
    public byte TAX_FLAGS;
    // c(1)
    /* bit 0:   1 - Taxameternomen
     *       0 - Halernomen
     * bit 1 - 3  - Registrierzeichen
     * bit 4 - 7  - Taxistammnummer
     */

    @Expose
    @SerializedName("TAX_CREDIT_ID")
    public int TAX_CREDIT_ID;

    @Expose
    @SerializedName("ADD_PAY_INFO")
    public String ADD_PAY_INFO;

    @Expose
    @SerializedName("TARIFF_DETAILS")
    public String TARIFF_DETAILS;

    @Expose
    @SerializedName("DISCOUNT_ID")
    public long DISCOUNT_ID;

    // ClickTaxi fields
    public Hashtable<String, TripTariffData> tripData;

    /**
     * Most String fields from here on start as empty strings, unlike START_TIME, END_TIME and DATE
     * above, which stay null until assigned; getEndTripTime then prints a null part as the text
     * null.
     */
    @Expose
    @SerializedName("DRIVER_NAME")
    public String DRIVER_NAME = "";

    @Expose
    @SerializedName("CAR_NUM")
    public String CAR_NUM = ""; // this car popup number

    @Expose
    @SerializedName("CAR_REG_PREFIX")
    public String CAR_REG_PREFIX = ""; //Drop down regioncode

    @Expose
    @SerializedName("TARIFF_LIST")
    public String TARIFF_LIST = ""; // s(13)

    @Expose
    @SerializedName("TOTAL_PRICE")
    public double TOTAL_PRICE = 0; // Total Price client pays

    @Expose
    @SerializedName("ALT_PRICE")
    public double ALT_PRICE = 0; // Alternate total price

    @Expose
    @SerializedName("ADDR_FROM")
    public String ADDR_FROM = ""; // Order´s FROM address

    @Expose
    @SerializedName("ADDR_TO")
    public String ADDR_TO = ""; // Order´s  TO address

    @Expose
    @SerializedName("SHIFT_ID")
    public long SHIFT_ID = 0; // id of shift


    @Expose
    @SerializedName("DISCOUNT_CARD")
    public String DISCOUNT_CARD = "";
    // discount card No.

    @Expose
    @SerializedName("CLIENT_DISCOUNT")
    public double CLIENT_DISCOUNT = 0;
    // discount value (e.g. 15 %)

    @Expose
    @SerializedName("CREDIT_CARD")
    public String CREDIT_CARD = "";

    @Expose
    @SerializedName("CLIENT_CARD")
    public String CLIENT_CARD = "";

    @Expose
    @SerializedName("TARIFF_ID")
    public long TARIFF_ID = 0;
    // selected tariff

    @Expose
    @SerializedName("NOMINAL_ID")
    public Long NOMINAL_ID = 0L;
    // NOMINAL id that was used to pay with

    @Expose
    @SerializedName("VOUCHER_ID")
    public Long VOUCHER_ID = 0L;
    // voucher id that was used to pay with

    @Expose
    @SerializedName("SALE_RCPT")
    public String SALE_RCPT = "";

    @Expose
    @SerializedName("SALE_RCPT_CPY")
    public String SALE_RCPT_CPY = "";

    @Expose
    @SerializedName("TRANSACT_ID")
    public String TRANSACT_ID = "";

    @Expose
    @SerializedName("SALE_RCPT_NUM")
    public String SALE_RCPT_NUM = "";

    @Expose
    @SerializedName("TERMINAL_ID")
    public String TERMINAL_ID = "";

    @Expose
    @SerializedName("VOID_RCPT")
    public String VOID_RCPT = "";

    @Expose
    @SerializedName("VOID_RCPT_CPY")
    public String VOID_RCPT_CPY = "";

    @Expose
    @SerializedName("IS_SUCC_TRANSACT")
    public boolean IS_SUCC_TRANSACT = false;
    // if was taken from pos success payment

    public boolean acceptedByCQ = false;
    public boolean acceptedByCCS = false;

    @Expose
    @SerializedName("ORDER_ID")
    public long ORDER_ID = 0;
    // ClickTaxi order id if exists! 0 otherwise

    @Expose
    @SerializedName("SHARED_ORDER_ID")
    public long SHARED_ORDER_ID = 0;

    /**
     * The location fields are plain doubles starting at 0; updateSpecial never touches them, so
     * coordinates set here survive a taximeter update.
     */
    @Expose
    @SerializedName("LAT_GET_ORDER")
    public double LAT_GET_ORDER = 0; //Latitude on getting order

    @Expose
    @SerializedName("LON_GET_ORDER")
    public double LON_GET_ORDER = 0; //Longitude on getting order

    @Expose
    @SerializedName("LAT_TAX_ON")
    public double LAT_TAX_ON = 0; //Latitude on tax ON

    @Expose
    @SerializedName("LON_TAX_ON")
    public double LON_TAX_ON = 0; //Longitude on tax ON

    @Expose
    @SerializedName("LAT_END_OF_ORDER")
    public double LAT_END_OF_ORDER = 0; //Latitude on tax OFF

    @Expose
    @SerializedName("LON_END_OF_ORDER")
    public double LON_END_OF_ORDER = 0; //Longitude on tax OFF

    public MobilityPaymentInfo mobility = null;

    public PinsPaymentInfo pins;

    public LpbPaymentInfo lpbPayment;

    public AlfaBankPaymentInfo alfabankPayment;

    public ClientCardPaymentInfo clientCardPayment;


    /**
     * updateSpecial overwrites this only when the incoming receipt has the Storno bit set in
     * FLAGS1.
     */
    @Expose
    @SerializedName("PAYMENT")
    public int PAYMENT = 0;
    // 0 - no payment set; 1, 666 and 777 count as cash (see isCashPaid)

    @Expose
    @SerializedName("RUNTIME")
    public boolean RUNTIME = false;

    /**
     * Starts as PrintResult.UNKNOWN; no method in this class changes it.
     */
    @Expose
    @SerializedName("PRINT_RESULT")
    public int PRINT_RESULT = PrintResult.UNKNOWN;

    @Expose
    @SerializedName("TRIP_DATA")
    public String TRIP_DATA = "";

    /**
     * getWaypoints builds its text from listWaypoints, not from this string.
     */
    @Expose
    @SerializedName("WAYPOINTS")
    public String WAYPOINTS = "";

    /**
     * Stays null until assigned; updateSpecial does not copy it, and getWaypoints treats null like
     * an empty list.
     */
    public ArrayList<Waypoint> listWaypoints = null;

    @Expose
    @SerializedName("CLIENT_NAME")
    public String CLIENT_NAME = ""; // name

    @Expose
    @SerializedName("TABLET_TIME")
    public String TABLET_TIME = ""; // tablet time

    /**
     * Filled from XBTConfig when the object is constructed, so a receipt read from JSON that
     * contains APP_PKG keeps the stored value instead.
     */
    @Expose
    @SerializedName("APP_PKG")
    public String APP_PKG = XBTConfig.APP_PACKAGE; // package name

    @Expose
    @SerializedName("APP_VER")
    public String APP_VER = XBTConfig.APP_PACKAGE_VERSION; // package version

    public FareTariffDetails tariffDetails = null;

    @Expose
    @SerializedName("MAN_RECEIPT_NUM")//QUITTUNG_NR
    public int MAN_RECEIPT_NUM = 0; // manual receipt number

    @Expose
    @SerializedName("SHARED_PASSENGERS")
    public String SHARED_PASSENGERS = "";

    public Hashtable<Long, RSPassenger> sharedPassengers = null;

    @Expose
    @SerializedName("EXTRAS_LIST")
    public String EXTRAS_LIST = ""; //"extras_list":[{"EXTRA_ID":"0","EXTRA_NAME":"extra n","EXTRA_PRICE":10.5}]}

    /**
     * Read by both getPredefinedExtras overloads; null or an empty list makes them return an empty
     * string.
     */
    public ArrayList<PredefinedExtra> extrasList = null;


    /**
     * Gson uses this no-argument constructor, so fields absent from incoming JSON keep the
     * defaults set above; Java deserialization does not run it and restores field values from the
     * stream.
     */
    public Paycheck(){
    }

    // Do not use field listWaypoints to update!
    public void updateSpecial(Paycheck updater) {
        // Copies the taximeter-reported fields one by one; RECEIPT_NUM, TAX_CREDIT_ID,
        // ADD_PAY_INFO, the order, card, location and payment-detail fields and the object
        // collections keep their current values. A null updater throws NullPointerException on
        // this first read.
        this.FORMAT = updater.FORMAT;
        this.TRIP_NUM = updater.TRIP_NUM;
        this.START_TIME = updater.START_TIME;
        this.START_TARIFF = updater.START_TARIFF;
        this.FARE = updater.FARE;
        this.EXTRA = updater.EXTRA;
        this.DISTANCE = updater.DISTANCE;
        this.END_TIME = updater.END_TIME;
        this.DATE = updater.DATE;
        this.FLAGS1 = updater.FLAGS1;
        this.FLAGS2 = updater.FLAGS2;
        this.MAX_VEL = updater.MAX_VEL;
        this.TIPS = updater.TIPS;
        this.PVN = updater.PVN;
        this.DRIVER_NUM = updater.DRIVER_NUM;
        this.CAR_REG_NUM = updater.CAR_REG_NUM;
        this.TAXIMETER_SN = updater.TAXIMETER_SN;
        this.TAX_STATUS = updater.TAX_STATUS;
        this.FARE_WD = updater.FARE_WD;
        this.EXTRA_WD = updater.EXTRA_WD;
        this.BOARDING = updater.BOARDING;
        this.TARIFF_LIST = updater.TARIFF_LIST;
        this.TAX_FLAGS = updater.TAX_FLAGS;

        // A zero SHIFT_ID in updater never overwrites: with 42 here and 0 in updater, 42 stays;
        // with 57 in updater, it becomes 57.
        if (updater.SHIFT_ID != 0){
            this.SHIFT_ID = updater.SHIFT_ID;
        }

        // PAYMENT is taken over only for cancelled trips
        if (updater.isStornofahrt()){
            // isStornofahrt reads updater.FLAGS1, already copied into this object above; for a
            // trip without the Storno bit, a PAYMENT chosen here is kept.
            this.PAYMENT = updater.PAYMENT;
        }

        // RUNTIME is copied unconditionally, including a false value.
        this.RUNTIME = updater.RUNTIME;

    }

    /**
     * Joins the selected entries of listWaypoints via Waypoint.toString; null, an empty list, or a
     * list with nothing selected all give an empty string.
     */
    public String getWaypoints() {
        if(listWaypoints != null && listWaypoints.size() != 0) {
            StringBuffer buffer = new StringBuffer();
            for (Waypoint item : listWaypoints) {
                if(item.isSelected) {
                    // Each entry is prefixed, not followed, by CRLF, so a non-empty result starts
                    // with a line break and has none at the end: two selected points A and B give
                    // CRLF, A, CRLF, B.
                    buffer.append("\r\n");
                    buffer.append(item.toString());
                }
            }
            return buffer.toString();
        }
        return "";
    }

    /**
     * Joins every entry of extrasList via toString with no filtering, each preceded by CRLF like
     * getWaypoints.
     */
    public String getPredefinedExtras() {
        if(extrasList != null && extrasList.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (PredefinedExtra item : extrasList) {
                builder.append("\r\n");
                builder.append(item.toString());
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Same layout as the no-argument overload, but each entry is rendered by
     * PredefinedExtra.toPrintString with from and to passed through unchanged.
     */
    public String getPredefinedExtras(String from, String to) {
        if(extrasList != null && extrasList.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (PredefinedExtra item : extrasList) {
                builder.append("\r\n");
                builder.append(item.toPrintString(from, to));
            }
            return builder.toString();
        }
        return "";

    }

    public boolean isLocked() {
        return acceptedByCCS;
    }

    public boolean isAccepted() {return acceptedByCCS;};

    /**
     * @return VAT (MwSt.) share contained in FARE + EXTRA
     */
    public double getPvnAmount(){
        // FARE + EXTRA is treated as a gross amount that already includes PVN percent tax, and the
        // tax share is extracted: FARE 1000, EXTRA 185, PVN 18.5 gives 1185 * 18.5 / 118.5 = 185.
        // The int sum is widened to double, so no integer division occurs; PVN 0 yields 0.
        return (FARE + EXTRA) * PVN / (PVN + 100);
    }

    /**
     * FLAGS1 bit 6: Pauschalfahrt
     */
    public boolean isFixedPrice(){
        // FLAGS1 is sign-extended to int before the shift, but masking with 1 keeps only the
        // wanted bit, so a negative byte still decodes correctly; the same holds for the other bit
        // helpers.
        return (1 == ((FLAGS1 >> 6) & 1) );
    }

    /**
     * FLAGS1 bit 1
     * b1: 1 - Storno Fahrt; 0 - keine Storno
     */
    public boolean isStornofahrt(){
        return (1 == ((FLAGS1 >> 1) & 1) );
    }

    /**
     * True when the trip may have been cancelled: no distance driven
     * for a fixed price, otherwise fare below boarding or equal to it
     * with no distance driven.
     */
    public boolean isPossibleStornofahrt(){
        boolean ret = true;
        if (isFixedPrice()) {
            // For a fixed-price trip only distance decides: under 0.1 units counts as possibly
            // cancelled whatever the fare.
            if(  !(DISTANCE < 0.1) )
                ret = false;
        } else {
            // Trace with BOARDING 300: FARE 250 and FARE_WD 100 (sum 350) gives false; a sum of
            // 280 gives true; a sum of exactly 300 gives true when DISTANCE is 0.05 and false when
            // it is 2.0.
            if ( FARE + FARE_WD > BOARDING) {
                ret = false;
            } else {
                ret = !((FARE + FARE_WD == BOARDING) && !(DISTANCE < 0.1));
            }
        }
        return ret;
    }

    public boolean isDiscountFare(){
        return (1 == ((FLAGS2 >> 2) & 1) );
    }

    public boolean isKreditfahrt(){
        return (1 == ((FLAGS1 >> 5) & 1) );
    }

    /**
     * Taximeter status: lower nibble of TAX_STATUS
     */
    public byte getTaximeterStatus(){
        // Masks the lower four bits, giving 0 to 15: TAX_STATUS 0xA3 yields 3.
        return (byte) (TAX_STATUS & 0x0f);
    }

    /**
     * Taximeter substatus: upper nibble of TAX_STATUS
     */
    public byte getTaximeterSubstatus(){
        // Masking with 0xf0 before shifting drops the sign-extended high bits of the byte, so the
        // result is always 0 to 15: TAX_STATUS 0xA3, stored as -93, yields 10.
        return (byte) ((TAX_STATUS & 0xf0) >> 4);
    }

    public static String getTripFlags1Details(byte FLAGS1){
        StringBuilder str = new StringBuilder();
        // Reports bits 7 down to 0, one line each in the form Bn: value: text; b is always 0 or 1,
        // so each bit produces exactly one line, and the result ends with a newline.
        int b = (FLAGS1 >> 7) & 1;
        if(b == 1) {
            str.append("B7: 1: EURO");
        } else if(b == 0) {
            str.append("B7: 0: Nationale Währung");
        }

        str.append("\n");
        b = (FLAGS1 >> 6) & 1;
        if(b == 1) {
            str.append("B6: 1: Pauschalfahrt");
        } else if(b == 0) {
            str.append("B6: 0: Keine Pauschalfahrt");
        }

        str.append("\n");
        b = (FLAGS1 >> 5) & 1;
        if(b == 1) {
            str.append("B5: 1: Kreditfahrt");
        } else if(b == 0) {
            str.append("B5: 0: Keine Kreditfahrt");
        }

        str.append("\n");
        b = (FLAGS1 >> 4) & 1;
        if(b == 1) {
            str.append("B4: 1: Sitzkontakt belegt");
        } else if(b == 0) {
            str.append("B4: 0: Sitzkontakt nicht belegt bzw. nicht vorhanden");
        }

        str.append("\n");
        b = (FLAGS1 >> 3) & 1;
        if(b == 1) {
            str.append("B3: 1: Fahrpreis war Mindestfahrpreis");
        } else if(b == 0) {
            str.append("B3: 0: Fahrpreis war kein Mindestfahrpreis");
        }

        str.append("\n");
        b = (FLAGS1 >> 2) & 1;
        if(b == 1) {
            str.append("B2: 1: Miles");
        } else if(b == 0) {
            str.append("B2: 0: Wegeinheit: km");
        }

        str.append("\n");
        b = (FLAGS1 >> 1) & 1;
        if(b == 1) {
            str.append("B1: 1: Fahrt war eine Stornofahrt");
        } else if(b == 0) {
            str.append("B1: 0: Fahrt war keine Stornofahrt");
        }

        str.append("\n");
        b = (FLAGS1 >> 0) & 1;
        if(b == 1) {
            str.append("B0: 1: Fahrt war eine Funkauftragsfahrt");
        } else if(b == 0) {
            str.append("B0: 0: Fahrt war keine Funkauftragsfahrt");
        }
        str.append("\n");
        return str.toString();


    }

    public static String getTripFlags2Details(byte FLAGS2){
        StringBuilder str = new StringBuilder();
        // Only bits 3 down to 0 are reported; bits 4 to 7 are left out of the text.
        int b = (FLAGS2 >> 3) & 1;
        if(b == 1) {
            str.append("B3: 1: Fahrt war Bektra-Fahrt");
        } else if(b == 0) {
            str.append("B3: 0: Fahrt war keine Bektra-Fahrt");
        }

        str.append("\n");
        b = (FLAGS2 >> 2) & 1;
        if(b == 1) {
            str.append("B2: 1: Fahrt war Fahrt mit Rabattpreis");
        } else if(b == 0) {
            str.append("B2: 0: Fahrt war keine Fahrt mit Rabattpreis");
        }

        str.append("\n");
        b = (FLAGS2 >> 1) & 1;
        if(b == 1) {
            str.append("B1: 1: Fahrt war Auslandsfahrt");
        } else if(b == 0) {
            str.append("B1: 0: Fahrt war keine Auslandsfahrt");
        }

        str.append("\n");
        b = (FLAGS2 >> 0) & 1;
        if(b == 1) {
            str.append("B0: 1: Fahrt war Botenfahrt");
        } else if(b == 0) {
            str.append("B0: 0: Fahrt war keine Botenfahrt");
        }

        str.append("\n");
        return str.toString();
    }

    @Override
    public String toString(){
        StringBuffer str = new StringBuffer();
        str.append("FORMAT = " + FORMAT);
        str.append('\n');
        str.append("TRIP NUM = " + TRIP_NUM);
        str.append('\n');
        str.append("TRIP START = " + START_TIME);
        str.append('\n');
        str.append("START TARIFF = " + START_TARIFF);
        str.append('\n');
        str.append("FARE = " + FARE);
        str.append('\n');
        str.append("EXTRAS = " + EXTRA);
        str.append('\n');
        str.append("DISTANCE = " + DISTANCE);
        str.append('\n');
        str.append("TRIP END = " + END_TIME);
        str.append('\n');
        str.append("DATE = " + DATE);
        str.append('\n');
        str.append("FLAGS1 = " + FLAGS1);
        str.append('\n');
        // The flag detail text already ends with a newline, so no separator is appended after it
        // here or after the FLAGS2 details.
        str.append("FLAGS1 DETAILS:\n" + getTripFlags1Details(FLAGS1));
        str.append("FLAG2 = " + FLAGS2);
        str.append('\n');
        str.append("FLAGS2 DETAILS:\n" + getTripFlags2Details(FLAGS2));
        str.append("MAX VEL = " + MAX_VEL);
        str.append('\n');
        str.append("TIPS = " + TIPS);
        str.append('\n');
        str.append("PVN % = " + PVN);
        str.append('\n');
        str.append("RECEIPT = " + RECEIPT_NUM);
        str.append('\n');
        str.append("DRIVER = " + DRIVER_NUM);
        str.append('\n');
        str.append("CAR = " + CAR_REG_NUM);
        str.append('\n');
        str.append("TAX NUM = " + TAXIMETER_SN);
        str.append('\n');
        str.append("STATUS = " + TAX_STATUS);
        str.append('\n');

        // FORMAT 1 prints just the Storno, fixed-price and discount flags; every other FORMAT
        // value adds the discounted amounts, boarding, tariff list, TAX_FLAGS, TAX_CREDIT_ID and
        // the credit flag. Neither branch ends with a newline.
        if (FORMAT == 1){
            str.append("STORNOFAHRT = " + isStornofahrt()).append('\n');
            str.append("PAUSCHALPREIS = " + isFixedPrice()).append('\n');
            str.append("DISCOUNT FARE = " + isDiscountFare());
        } else {
            str.append("FARE - DISCOUNT = " + FARE_WD).append('\n');
            str.append("EXTRAS - DISCOUNT = " + EXTRA_WD).append('\n');
            str.append("BOARDING = " + BOARDING).append('\n');
            str.append("TARIFF LIST = " + TARIFF_LIST).append('\n');
            str.append("TAX FLAGS = " + TAX_FLAGS).append('\n');
            str.append("TAX_CREDIT_ID = " + TAX_CREDIT_ID).append('\n');
            str.append("STORNOFAHRT = " + isStornofahrt()).append('\n');
            str.append("PAUSCHALPREIS = " + isFixedPrice()).append('\n');
            str.append("DISCOUNT FARE = " + isDiscountFare()).append('\n');
            str.append("CREDIT FARE = " + isKreditfahrt());
        }
        return str.toString();
    }

    public String getEndTripTime() {
        // Joins DATE and END_TIME with a space; if either was never set the text contains null,
        // since both fields start unassigned.
        return this.DATE + " " + this.END_TIME;
    }

    public boolean isCashPaid(){
        // Any other PAYMENT value, including the default 0, counts as not paid in cash.
        return PAYMENT == 1 || PAYMENT == 666 || PAYMENT == 777;
    }

}
