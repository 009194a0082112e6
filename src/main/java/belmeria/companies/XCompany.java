/*
 * Holds one company's configuration as a mutable bean, mostly filled by Gson from JSON whose keys
 * come from the @SerializedName annotations, plus runtime-only objects set through setters such as
 * the logo, the parsed templates and the district and info-button arrays. validate() is the gate:
 * it first requires company type 1, then runs a fixed sequence of consistency checks and returns
 * the code of the first rule that fails, or 0 when all pass. A successful run also has a side
 * effect: it rewrites the arrival list to a default when that list is missing or malformed.
 * Objects the checks depend on, such as taxTemplate for TAX85, must be set before validate is
 * called. The district lookups need setDistricts to have been called first.
 */
package belmeria.companies;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lorbetro.calibrator.CalibratorConfig;
import lorbetro.paytailor.PaytailorConfig;
import lorbetro.utils.BankType;
import lorbetro.utils.CardProcessRestriction;
import lorbetro.utils.PredefinedExtra;

import belmeria.navigation.GpsFilterConfig;
import belmeria.preferences.District;
import belmeria.preferences.InfoButton;
import belmeria.preferences.TAXTemplate;
import belmeria.telephony.TelephonyConfig;

/**
 * Getters hand back the stored references with no copying, so arrays, lists and maps returned from
 * here can be changed by the caller, and those changes are visible through this object.
 */
public class XCompany {
    //конфигурация
    private String IMEI = "";
    /**
     * The initializers are the values kept when the JSON omits a key, because the class has only
     * the implicit no-argument constructor. validate treats UID 0 as unset and reports code 2.
     */
    private int UID = 0;
    /**
     * The JSON key is the annotation string, not the field name. Renaming the Java field keeps
     * binding intact, but changing the string breaks it.
     */
    @SerializedName("CNAME")
    private String NAME = "";
    @SerializedName("CTYPE")
    private int TYPE = 0;
    /**
     * Drawable is not JSON data; the logo is attached at runtime through setLogo.
     */
    private Drawable LOGO = null;
    @SerializedName("LGPOS")
    private int LOGO_POS = 2;
    @SerializedName("BASE_CUR")
    private String BASE_CURRENCY = "";
    @SerializedName("XJS_DEC_PLACES")
    private byte XJS_DEC_PLACES = 2;
    @SerializedName("ALT_CUR")
    private String ALT_CURRENCY = "";
    @SerializedName("CUR_RATE")
    private double CURRENCY_RATE = 0.0;
    @SerializedName("WSRV")
    private String PAGE_SERVER = "";
    @SerializedName("WQS")
    private String PAGE_SHOW_QUEUE_PAGE = "";
    @SerializedName("AVLIP")
    private String AVL_IP_ADDRESS = "";
    @SerializedName("AVLP")
    private String AVL_PORT = "";
    @SerializedName("PINGIP")
    private String PING_IP = "";
    @SerializedName("TEL_CFG")
    private TelephonyConfig telephonyConfig;
    @SerializedName("BT_TYPE")
    private String BT_TYPE = "";
    @SerializedName("BTMAC")
    private String BT_CTRL_MAC = "";
    @SerializedName("TXTYPE")
    private String TX_TYPE = "";
    @SerializedName("RCPT_FORMAT")
    private short RECEIPT_FORMAT = 0x35;
    @SerializedName("PRNT_ENC")
    private String PRNT_ENC = "";
    @SerializedName("BTPASS")
    private String BT_PASS = "";
    @SerializedName("BANK_TYPE")
    private int BANK_TYPE = 0;
    @SerializedName("POS_TYPE")
    private int POS_TYPE = 0;
    @SerializedName("MERCHANT_NAME")
    private String MERCHANT_NAME = "";
    @SerializedName("MERCHANT_ADDRESS")
    private String MERCHANT_ADDRESS = "";
    @SerializedName("FD_LOCALE")
    private String FD_LOCALE = "";
    @SerializedName("INPAS_PINPAD")
    private String INPAS_PINPAD = "";
    @SerializedName("STAX_EPS")
    private double STAX_EPS = 0.0;
    @SerializedName("STAX_VEL")
    private double STAX_VEL = 0.0;
    @SerializedName("PRM_STAX_NUM")
    private boolean PRM_STAX_NUM = false;
    @SerializedName("STAX_STEP")
    private double STAX_STEP = 0.0;
    @SerializedName("TIPS")
    private double TIPS = 0.0;
    @SerializedName("CCSIP")
    private String CCS_IP = "";
    @SerializedName("CCSPORT")
    private int CCS_PORT = 0;
    @SerializedName("FTP_IP")
    private String FTP_IP = "";
    @SerializedName("FTP_LOGIN")
    private String FTP_LOGIN = "";
    @SerializedName("FTP_PASSW")
    private String FTP_PASSW = "";
    @SerializedName("FTP_MODE")
    private int FTP_MODE = 1;
    @SerializedName("MAP")
    private String MAP_LINK = "";
    @SerializedName("MTISIP")
    private String MTIS_IP = "";
    @SerializedName("MTISP")
    private int MTIS_PORT = 0;
    @SerializedName("DRV_REG_TYPE")
    private int DRV_REG_TYPE = 0;
    @SerializedName("MAP_TYPE")
    private int MAP_TYPE = 0;
    @SerializedName("MAP_CID")
    private String MAP_CID = "";
    @SerializedName("MAP_AID")
    private String MAP_AID = "";
    @SerializedName("MAP_ROAD")
    private boolean MAP_ROAD = false;
    @SerializedName("URL_WEBMAP")
    private String URL_WEBMAP = "";
    @SerializedName("SPEECH_TYPE")
    private int SPEECH_TYPE = 0;
    /**
     * This field and the next have no annotation, so Gson binds them under their Java field names.
     * They are required only when SPEECH_TYPE is 2.
     */
    private String TILDE_APPID = "";
    private String TILDE_APP_SECRET = "";
    @SerializedName("CHAT_TYPE")
    private int CHAT_TYPE = 0;
    @SerializedName("CHAT_IP")
    private String CHAT_IP = "";
    @SerializedName("CHAT_PORT")
    private int CHAT_PORT = 0;
    @SerializedName("FINANCE_TYPE")
    private int FINANCE_TYPE = 0;
    //дополнительные разрешения
    @SerializedName("PRMQR")
    private boolean PERMISSION_QR = false;
    @SerializedName("PRMENQD")
    private boolean PERMISSION_ENQUEUE_AT_DISTRICT = false;
    @SerializedName("PRMCHOD")
    private boolean PERMISSION_CHECK_ORDER_DISTANCE = false;
    @SerializedName("PRMCO")
    private boolean PERMISSION_CANCEL_ORDER = false;
    @SerializedName("PRM_IGNORE_INV_CARD")
    private boolean PERMISSION_IGNORE_INVALID_CARD = false;
    @SerializedName("PRMSOS")
    private boolean PERMISSION_SOS_BUTTON = false;
    @SerializedName("PRMMTIS")
    private boolean PERMISSION_MTIS = false;
    @SerializedName("EXTP")
    private byte EXTRA_TYPE = 0;
    /**
     * Not annotated, so it binds under its field name or is set through setPredefinedExtrasList.
     */
    private PredefinedExtra[] predefinedExtrasList;
    @SerializedName("CARD_UNI_TP")
    private byte CARD_UNI_TP = 0;
    @SerializedName("CARD_PROCESS_RESTR")
    private byte CARD_PROCESS_RESTR = 0;
    /**
     * Only setCardProcessRestrictions builds this object. Filling CARD_PROCESS_RESTR any other way
     * leaves it null or stale.
     */
    private CardProcessRestriction cardProcessRestriction;
    @SerializedName("CLIENT_PAY_TP")
    private byte CLIENT_PAY_TYPE = 0;
    @SerializedName("PRMODO")
    private boolean PERMISSION_ODOMETER = false;
    @SerializedName("PRM_FINISH_BATCH")
    private boolean PERMISSION_FINISH_BATCH = false;
    @SerializedName("PRM_WAZE")
    private boolean PERMISSION_WAZE = false;
    @SerializedName("PRM_BB")
    private boolean PERMISSION_BLUEBOX = false;
    @SerializedName("PRM_WAYPOINTS")
    private boolean PERMISSION_WAYPOINTS = false;
    @SerializedName("PRM_SWITCH_TARIFF")
    private boolean PERMISSION_VERIFY_TARIFF = false;
    @SerializedName("PRM_ADJ_COORDS")
    private boolean PERMISSION_ADJ_COORDS = false;
    @SerializedName("PRM_ORDER_INFO")
    private boolean PERMISSION_ADD_ORDER_INFO = false;
    @SerializedName("PRM_RCPT_AC")
    private boolean PERMISSION_RECEIPT_AUTO_CLOSE = false;
    @SerializedName("PRM_CG")
    private boolean PERMISSION_CITYGUIDE = false;
    @SerializedName("PRM_TARIFF_SW")
    private boolean PERMISSION_TARIFF_SWITCHER = false;
    @SerializedName("PRM_CELL")
    private boolean PERMISSION_CELL = false;
    @SerializedName("PRM_BONUS")
    private boolean PERMISSION_BONUS_ORDERS = false;
    @SerializedName("PRM_DEST_RESTR")
    private boolean PERMISSION_DEST_RESTR = false;
    @SerializedName("PRM_PRT_HST")
    private boolean PERMISSION_PRINT_HISTORY = false;
    @SerializedName("PRM_DNR")
    private boolean PERMISSION_DISABLE_NOT_RREADY = false;
    @SerializedName("PRM_CUV")
    private boolean PERMISSION_CARD_UNIFIED_VALIDATION = false;
    @SerializedName("DSTR")
    private String strDistricts;
    @SerializedName("IBTNS")
    private String strInfoButtons;
    /**
     * The lookup methods below index this array directly, so it must be set before they are used.
     */
    private District[] districts;
    private InfoButton[] infoButtons;
    @SerializedName("TAXTEMPLATE")
    private String strTaxTemplate;
    /**
     * It must be non-null for a TAX85 company to pass validation (code 43), and also for
     * getTaxTemplateFileName.
     */
    private TAXTemplate taxTemplate;
    private TAXTemplate tripDetailsTemplate;
    private TAXTemplate corporateTemplate;
    private TAXTemplate rsoTemplate;
    private HashMap<String,String> softBlockList;
    private String[] chatQuickPhrases;
    @SerializedName("CAL_CONFIG")
    private CalibratorConfig CAL_CONFIG;
    @SerializedName("GPS_FILTER")
    private GpsFilterConfig GPS_FILTER;
    @SerializedName("ARRIVAL")
    private ArrayList<Integer> ARRIVAL;
    @SerializedName("MOBPAY_TP")
    private byte MOBPAY_TP = 0;
    @SerializedName("PAYT_CFG")
    private PaytailorConfig PAYT_CFG;
    @SerializedName("PAYME_URL")
    private String PAYME_URL;
    @SerializedName("CT_IP")
    private String CLICKTAXI_IP = "";
    @SerializedName("CT_P")
    private int CLICKTAXI_PORT = 0;

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public int getUID() {
        return UID;
    }

    public void setUID(int UID) {
        this.UID = UID;
    }

    /**
     * 0 means every rule passed. Any other value is the code of the first failing rule.
     */
    public byte validate() {
        // Only taxi companies (type 1) are validated further. Every other type stops here with
        // code 4.
        if (TYPE != 1) return 4; //invalid company type

        return validateTaxiCompany();
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so a configuration with
     * several problems reports only the earliest one, and moving a check changes which code is
     * reported. The string fields tested with equals must be non-null; their initializers supply
     * empty strings.
     */
    private byte validateTaxiCompany() {
        Log.d("TRAFFIC", "Taxi company validation");
        // These mandatory identity and server fields are tested before any type-specific rule.
        if (IMEI.equals("")) return 1;
        if (UID == 0) return 2;
        if (NAME.equals("")) return 3;
        if (TYPE != 1) return 4;
        if (PAGE_SERVER.equals("")) return 6;
        if (PAGE_SHOW_QUEUE_PAGE.equals("")) return 8;
        if (AVL_IP_ADDRESS.equals("")) return 9;
        if (AVL_PORT.equals("")) return 10;
        if (TX_TYPE.equals("")) return 40;

        // TAX85 and every POS type except 0 and 4 require the bluebox permission
        if ((TX_TYPE.equals("TAX85") || (POS_TYPE != 0 && POS_TYPE != 4)) && !PERMISSION_BLUEBOX) {
            return 74;
        }

        // SOFT requires registration type 1. Code 60 is also used later for registration type 2
        // without a POS, so the code alone does not tell the two apart.
        if (TX_TYPE.equals("SOFT")) {
            if (DRV_REG_TYPE != 1) return 60;

            if (XJS_DEC_PLACES != -1 && XJS_DEC_PLACES != 2) {
                return 65;
            }
        }

        // The TAX85 checks go from device type, to password, to printer encoding, to template, to
        // decimal places, and last to the LIGHT/POS pairing.
        if (TX_TYPE.equals("TAX85")) {
            if (BT_TYPE.equals("")) return 69;

            if (!BT_TYPE.equals("FULL") && !BT_TYPE.equals("LIGHT")) {
                return 70;
            }

            if (BT_PASS.equals("")) {
                return 44;
            }

            if (PRNT_ENC.equals("")) return 61;

            if (taxTemplate == null) return 43;

            // For TAX85 the allowed decimal places widen to -1, 0, 1 or 2, so a value of 1 passes
            // here but fails the SOFT rule.
            if (XJS_DEC_PLACES != -1 && XJS_DEC_PLACES != 0 && XJS_DEC_PLACES != 1 && XJS_DEC_PLACES != 2) {
                return 65;
            }

            // For example, BT_TYPE "LIGHT" with POS_TYPE 2 returns 77, while POS_TYPE 6 passes.
            if (BT_TYPE.equals("LIGHT") && POS_TYPE != 0 && POS_TYPE != 6) {
                return 77;
            }
        }

        // The web map type cannot work without its URL, so a missing URL returns 67 before the
        // server checks.
        if (MAP_TYPE == 3 && URL_WEBMAP.equals("")) {
            return 67;
        }

        // The CCS endpoint and base currency are mandatory for every taxi company, whatever its
        // taximeter type.
        if (CCS_IP.equals("")) return 45;
        if (CCS_PORT == 0) return 46;
        if (BASE_CURRENCY.equals("")) return 53;

        // A value of 0 skips the bit test completely.
        if (CARD_UNI_TP != 0) {  //Card Unified settings
            byte validation = 0;
            byte valid = 1;
            // only the two highest bits are checked
            for (byte i = 6; i <= 7; ++i) {
                // Shift binds tighter than &, so each step takes bit i of the sign-extended byte.
                // For example, 0x41 gives 1 at i=6 and returns 73. 0x03 gives 0 at both i=6 and
                // i=7 and passes. A negative byte such as -128 gives 1 at i=7.
                validation |= valid & CARD_UNI_TP >> i;
            }
            if (validation != 0) {
                return 73;
            }
        }

        // Any POS type other than 0 needs a bank. POS type 2 narrows this further below to SEB
        // only, reusing code 51.
        if (POS_TYPE != 0 && BANK_TYPE == BankType.NONE) {
            return 51;
        }

        if (POS_TYPE == 2) {
            if (MERCHANT_NAME.equals("")) {
                return 56;
            }

            if (MERCHANT_ADDRESS.equals("")) {
                return 57;
            }

            if (BANK_TYPE != BankType.SEB) {
                return 51;
            }
        }

        // POS type 3 needs a pinpad id.
        if (POS_TYPE == 3 && INPAS_PINPAD.equals("")) {
            return 64;
        }

        // Registration type 0 is never accepted, whatever the taximeter type.
        if (DRV_REG_TYPE == 0) {
            return 59;
        }

        if (DRV_REG_TYPE == 2 && POS_TYPE == 0) {
            return 60;
        }

        // The MTIS endpoint is checked only when the MTIS permission is on.
        if (PERMISSION_MTIS) {
            if (MTIS_IP.equals("")) return 47;
            if (MTIS_PORT == 0) return 48;
        }

        if (MAP_TYPE == 2) {
            if (MAP_CID.equals("")) return 62;
            if (MAP_AID.equals("")) return 63;
        }

        // FTP is optional. Credentials are demanded only once an FTP address is set.
        if (!FTP_IP.equals("")) {
            if (FTP_LOGIN.equals("")) return 87;
            if (FTP_PASSW.equals("")) return 88;
        }

        // Chat type 2 needs its own server address and non-zero port.
        if (CHAT_TYPE == 2) {
            if (CHAT_IP.equals("")) return 90;
            if (CHAT_PORT == 0) return 91;
        }

        // For example, MOBPAY_TP 6 (binary 110) gives 1 here and 1 for bit 2 below, so both the
        // Paytailor config and the PayMe URL are required.
        byte mAloyPAYT = (byte) (MOBPAY_TP >> 1 & 1);
        if (mAloyPAYT == 1 && PAYT_CFG == null) {
            return 94;
        }

        byte mAloyPAYME = (byte) (MOBPAY_TP >> 2 & 1);
        if (mAloyPAYME == 1 && TextUtils.isEmpty(PAYME_URL)) {
            return 95;
        }

        // Only speech type 2 has required credentials. Other non-zero types pass without checks.
        if (SPEECH_TYPE != 0) {
            if (SPEECH_TYPE == 2) {
                if (TextUtils.isEmpty(TILDE_APPID)) {
                    return 92;
                }

                if (TextUtils.isEmpty(TILDE_APP_SECRET)) {
                    return 93;
                }
            }
        }

        // A calibrator configuration is accepted only together with the TAX85 taximeter.
        if (CAL_CONFIG != null) {
            if (!TX_TYPE.equals("TAX85")) return 89;
        }

        // This runs only after every rule has passed. A non-null list whose size is not 4 is
        // overwritten, so validate can change ARRIVAL.
        if (ARRIVAL != null) {
            if (ARRIVAL.size() != 4) setArrivalDefault();
        }

        // The null case is handled separately so that size() above is never called on null.
        if (ARRIVAL == null) {
            setArrivalDefault();
        }

        return 0;
    }

    /**
     * This is a linear search that returns the name of the first district whose id matches.
     */
    public String getDistrictById(int id) {
        for (int i = 0; i < districts.length; ++i) {
            if (districts[i].id == id) return districts[i].name;
        }

        // An unknown id falls back to the first district's name rather than failing, so districts
        // must be non-null and non-empty.
        return districts[0].name; //error
    }

    /**
     * This returns the id of the first district whose name equals s. If names are duplicated,
     * later entries are never found.
     */
    public int getDistrictIdByName(String s) {
        for (int i = 0; i < districts.length; ++i) {
            if (districts[i].name.equals(s)) return districts[i].id;
        }

        // -1 signals that no district has that name.
        return -1; //error
    }

    /**
     * The array is stored as given, and the lookups read it in place.
     */
    public void setDistricts(District[] districts) {
        this.districts = districts;
    }

    public InfoButton[] getInfoButtons() {
        return infoButtons;
    }

    public void setInfoButtons(InfoButton[] infoButtons) {
        this.infoButtons = infoButtons;
    }

    public String getName() {
        return NAME;
    }

    public void setName(String NAME) {
        this.NAME = NAME;
    }

    public int getType() {
        return TYPE;
    }

    public void setType(int TYPE) {
        this.TYPE = TYPE;
    }

    public Drawable getLogo() {
        return LOGO;
    }

    public void setLogo(Drawable LOGO) {
        this.LOGO = LOGO;
    }

    public int getLogoPosition() {
        return LOGO_POS;
    }

    public void setLogoPosition(int LOGO_POS) {
        this.LOGO_POS = LOGO_POS;
    }

    public String getBaseCurrency() {
        return BASE_CURRENCY;
    }

    public void setBaseCurrency(String BASE_CURRENCY) {
        this.BASE_CURRENCY = BASE_CURRENCY;
    }

    public byte getXjsDecimalPlaces() {
        return XJS_DEC_PLACES;
    }

    public void setXjsDecimalPlaces(byte XJS_DEC_PLACES) {
        this.XJS_DEC_PLACES = XJS_DEC_PLACES;
    }

    public String getAlternativeCurrency() {
        return ALT_CURRENCY;
    }

    public void setAlternativeCurrency(String ALT_CURRENCY) {
        this.ALT_CURRENCY = ALT_CURRENCY;
    }

    public double getCurrencyRate() {
        return CURRENCY_RATE;
    }

    public void setCurrencyRate(double CURRENCY_RATE) {
        this.CURRENCY_RATE = CURRENCY_RATE;
    }

    public String getWebPageServer() {
        return PAGE_SERVER;
    }

    public void setWebPageServer(String PAGE_SERVER) {
        this.PAGE_SERVER = PAGE_SERVER;
    }

    public String getWebPageQueues() {
        return PAGE_SHOW_QUEUE_PAGE;
    }

    public void setWebPageQueues(String PAGE_SHOW_QUEUE_PAGE) {
        this.PAGE_SHOW_QUEUE_PAGE = PAGE_SHOW_QUEUE_PAGE;
    }

    public String getAvlIpAddress() {
        return AVL_IP_ADDRESS;
    }

    public void setAvlIpAddress(String AVL_IP_ADDRESS) {
        this.AVL_IP_ADDRESS = AVL_IP_ADDRESS;
    }

    public String getAvlPort() {
        return AVL_PORT;
    }

    public void setAvlPort(String AVL_PORT) {
        this.AVL_PORT = AVL_PORT;
    }

    public String getPingIp() {
        return PING_IP;
    }

    public void setPingIp(String PING_IP) {
        this.PING_IP = PING_IP;
    }

    public void setTelephonyConfig(TelephonyConfig telephonyConfig) {
        this.telephonyConfig = telephonyConfig;
    }

    public TelephonyConfig getTelephonyConfig() {
        return telephonyConfig;
    }

    public boolean hasTelephonyConfig() {
        return telephonyConfig != null;
    }

    public String getBluetoothDeviceType() {
        return BT_TYPE;
    }

    public void setBluetoothDeviceType(String BT_TYPE) {
        this.BT_TYPE = BT_TYPE;
    }

    public String getBluetoothCtrlMac() {
        return BT_CTRL_MAC;
    }

    public void setBluetoothCtrlMac(String BT_CTRL_MAC) { this.BT_CTRL_MAC = BT_CTRL_MAC; }

    public String getTaximeterType() {
        return TX_TYPE;
    }

    public void setTaximeterType(String TX_TYPE) {
        this.TX_TYPE = TX_TYPE;
    }

    public short getReceiptFormat() {
        return RECEIPT_FORMAT;
    }

    public void setReceiptFormat(short RECEIPT_FORMAT) {
        this.RECEIPT_FORMAT = RECEIPT_FORMAT;
    }

    public String getPrinterEncoding() {
        return PRNT_ENC;
    }

    public void setPrinterEncoding(String PRNT_ENC) {
        this.PRNT_ENC = PRNT_ENC;
    }

    public String getBluetoothPassword() {
        return BT_PASS;
    }

    public void setBluetoothPassword(String BT_PASS) {
        this.BT_PASS = BT_PASS;
    }

    public int getBankType() {
        return BANK_TYPE;
    }

    public void setBankType(int BANK_TYPE) {
        this.BANK_TYPE = BANK_TYPE;
    }

    public int getPosType() {
        return POS_TYPE;
    }

    public void setPosType(int POS_TYPE) {
        this.POS_TYPE = POS_TYPE;
    }

    public String getMerchantName() {
        return MERCHANT_NAME;
    }

    public void setMerchantName(String MERCHANT_NAME) {
        this.MERCHANT_NAME = MERCHANT_NAME;
    }

    public String getMerchantAddress() {
        return MERCHANT_ADDRESS;
    }

    public void setMerchantAddress(String MERCHANT_ADDRESS) {
        this.MERCHANT_ADDRESS = MERCHANT_ADDRESS;
    }

    public String getFDLocale() {
        return FD_LOCALE;
    }

    public void setFDLocale(String FD_LOCALE) {
        this.FD_LOCALE = FD_LOCALE;
    }

    public String getInpasPinpadId() {
        return INPAS_PINPAD;
    }

    public void setInpasPinpadId(String INPAS_PINPAD) {
        this.INPAS_PINPAD = INPAS_PINPAD;
    }

    public TAXTemplate getTaxTemplate() {
        return taxTemplate;
    }

    /**
     * For example, TX_TYPE "TAX85" with id 3 and version 7 gives "TAX85_3_7.tax". It requires
     * taxTemplate to be non-null.
     */
    public String getTaxTemplateFileName() {
        return TX_TYPE + "_" + taxTemplate.id + "_" + taxTemplate.ver + ".tax";
    }

    public void setTaxTemplate(TAXTemplate taxTemplate) {
        this.taxTemplate = taxTemplate;
    }

    public TAXTemplate getTripDetailsTemplate() {
        return tripDetailsTemplate;
    }

    /**
     * This follows the same naming pattern as the tax template, and tripDetailsTemplate must be
     * non-null.
     */
    public String getTripDetailsTemplateFileName() {
        return TX_TYPE + "_" + tripDetailsTemplate.id + "_" + tripDetailsTemplate.ver + ".tax";
    }

    public void setTripDetailsTemplate(TAXTemplate tripDetailsTemplate) {
        this.tripDetailsTemplate = tripDetailsTemplate;
    }

    public TAXTemplate getCorporateTemplate() {
        return corporateTemplate;
    }

    /**
     * This uses the same pattern again, and corporateTemplate must be non-null.
     */
    public String getCorporateTemplateFileName() {
        return TX_TYPE + "_" + corporateTemplate.id + "_" + corporateTemplate.ver + ".tax";
    }

    public void setCorporateTemplate(TAXTemplate corporateTemplate) {
        this.corporateTemplate = corporateTemplate;
    }

    /**
     * Unlike the other templates, the RSO template has no file-name helper here.
     */
    public TAXTemplate getRsoTemplate() {
        return rsoTemplate;
    }

    public void setRsoTemplate(TAXTemplate rsoTemplate) {
        this.rsoTemplate = rsoTemplate;
    }

    /**
     * This returns the stored map itself, so changes made by callers affect this company.
     */
    public HashMap<String, String> getSoftBlockList() {
        return softBlockList;
    }

    public void setSoftBlockList(HashMap<String, String> softBlockList) {
        this.softBlockList = softBlockList;
    }

    public String[] getChatQuickPhrases() {
        return chatQuickPhrases;
    }

    public void setChatQuickPhrases(String[] chatQuickPhrases) {
        this.chatQuickPhrases = chatQuickPhrases;
    }

    public double getStaxEpsilon() {
        return STAX_EPS;
    }

    public void setStaxEpsilon(double STAX_EPS) {
        this.STAX_EPS = STAX_EPS;
    }

    public double getStaxVelocityThreshold() {
        return STAX_VEL;
    }

    public void setStaxVelocityThreshold(double STAX_VEL) {
        this.STAX_VEL = STAX_VEL;
    }

    /**
     * This is a plain flag read from PRM_STAX_NUM. It is not involved in validation.
     */
    public boolean hasPermissionStaxNumCorrection() {
        return PRM_STAX_NUM;
    }

    public void setPermissionStaxNumCorrection(boolean PRM_STAX_NUM) {
        this.PRM_STAX_NUM = PRM_STAX_NUM;
    }

    public void setStaxStep (double STAX_STEP) {
        this.STAX_STEP = STAX_STEP;
    }

    public double getStaxStep() {
        return STAX_STEP;
    }

    /**
     * The maximum tips value is stored in the TIPS field.
     */
    public double getMaxTips() {
        return TIPS;
    }

    public void setMaxTips(double TIPS) {
        this.TIPS = TIPS;
    }

    public String getCcsIp() {
        return CCS_IP;
    }

    public void setCcsIp(String CCS_IP) {
        this.CCS_IP = CCS_IP;
    }

    public int getCcsPort() {
        return CCS_PORT;
    }

    public void setCcsPort(int CCS_PORT) {
        this.CCS_PORT = CCS_PORT;
    }

    public String getFtpIpAddress() {
        return FTP_IP;
    }

    public void setFtpIpAddress(String FTP_IP) {
        this.FTP_IP = FTP_IP;
    }

    public String getFtpLogin() {
        return FTP_LOGIN;
    }

    public void setFtpLogin(String FTP_LOGIN) {
        this.FTP_LOGIN = FTP_LOGIN;
    }

    public String getFtpPassw() {
        return FTP_PASSW;
    }

    public void setFtpPassw(String FTP_PASSW) {
        this.FTP_PASSW = FTP_PASSW;
    }

    public int getFtpMode() {
        return FTP_MODE;
    }

    public void setFtpMode(int FTP_MODE) {
        this.FTP_MODE = FTP_MODE;
    }

    public String getMapLink() {
        return MAP_LINK;
    }

    public void setMapLink(String MAP_LINK) {
        this.MAP_LINK = MAP_LINK;
    }

    public String getMtisIpAddress() {
        return MTIS_IP;
    }

    public void setMtisIpAddress(String MTIS_IP) {
        this.MTIS_IP = MTIS_IP;
    }

    public int getMtisPort() {
        return MTIS_PORT;
    }

    public void setMtisPort(int MTIS_PORT) {
        this.MTIS_PORT = MTIS_PORT;
    }

    public int getDriverRegistrationType() {
        return DRV_REG_TYPE;
    }

    public void setDriverRegistrationType(int DRV_REG_TYPE) {
        this.DRV_REG_TYPE = DRV_REG_TYPE;
    }

    public int getMapType() {
        return MAP_TYPE;
    }

    public void setMapType(int MAP_TYPE) {
        this.MAP_TYPE = MAP_TYPE;
    }

    public String getMapCid() {
        return MAP_CID;
    }

    public void setMapCid(String MAP_CID) {
        this.MAP_CID = MAP_CID;
    }

    public String getMapAid() {
        return MAP_AID;
    }

    public void setMapAid(String MAP_AID) {
        this.MAP_AID = MAP_AID;
    }

    public boolean isMapAttachToRoad() {
        return MAP_ROAD;
    }

    public void setMapAttachToRoad(boolean MAP_ROAD) {
        this.MAP_ROAD = MAP_ROAD;
    }

    public String getUrlWebmap() {
        return URL_WEBMAP;
    }

    public void setUrlWebmap(String URL_WEBMAP) {
        this.URL_WEBMAP = URL_WEBMAP;
    }

    public int getSpeechType() {
        return SPEECH_TYPE;
    }

    public void setSpeechType(int SPEECH_TYPE) {
        this.SPEECH_TYPE = SPEECH_TYPE;
    }

    public String getTildeAppId() {
        return TILDE_APPID;
    }

    public void setTildeAppId(String TILDE_APPID) {
        this.TILDE_APPID = TILDE_APPID;
    }

    public String getTildeAppSecret() {
        return TILDE_APP_SECRET;
    }

    public void setTildeAppSecret(String TILDE_APP_SECRET) {
        this.TILDE_APP_SECRET = TILDE_APP_SECRET;
    }

    public int getChatType() {
        return CHAT_TYPE;
    }

    public void setChatType(int CHAT_TYPE) {
        this.CHAT_TYPE = CHAT_TYPE;
    }

    public int getFinanceType() {
        return FINANCE_TYPE;
    }

    public void setFinanceType(int FINANCE_TYPE) {
        this.FINANCE_TYPE = FINANCE_TYPE;
    }

    public String getChatIpAddress() {
        return CHAT_IP;
    }

    public void setChatIpAddress(String CHAT_IP) {
        this.CHAT_IP = CHAT_IP;
    }

    public int getChatPort() {
        return CHAT_PORT;
    }

    public void setChatPort(int CHAT_PORT) {
        this.CHAT_PORT = CHAT_PORT;
    }

    public boolean hasPermissionQR() {
        return PERMISSION_QR;
    }

    public void setPermissionQR(boolean PERMISSION_QR) {
        this.PERMISSION_QR = PERMISSION_QR;
    }

    public boolean hasPermissionEnqueueAtDistrict() {
        return PERMISSION_ENQUEUE_AT_DISTRICT;
    }

    public void setPermissionEnqueueAtDistrict(boolean PERMISSION_ENQUEUE_AT_DISTRICT) {
        this.PERMISSION_ENQUEUE_AT_DISTRICT = PERMISSION_ENQUEUE_AT_DISTRICT;
    }

    public boolean hasPermissionCheckOrderDistance() {
        return PERMISSION_CHECK_ORDER_DISTANCE;
    }

    public void setPermissionCheckOrderDistance(boolean PERMISSION_CHECK_ORDER_DISTANCE) {
        this.PERMISSION_CHECK_ORDER_DISTANCE = PERMISSION_CHECK_ORDER_DISTANCE;
    }

    public boolean hasPermissionCancelOrder() {
        return PERMISSION_CANCEL_ORDER;
    }

    public void setPermissionCancelOrder(boolean PERMISSION_CANCEL_ORDER) {
        this.PERMISSION_CANCEL_ORDER = PERMISSION_CANCEL_ORDER;
    }

    public boolean hasPermissionIgnoreInvalidCard() {
        return PERMISSION_IGNORE_INVALID_CARD;
    }

    public void setPermissionIgnoreInvalidCard(boolean PERMISSION_IGNORE_INVALID_CARD) {
        this.PERMISSION_IGNORE_INVALID_CARD = PERMISSION_IGNORE_INVALID_CARD;
    }

    public boolean hasPermissionSosButton() {
        return PERMISSION_SOS_BUTTON;
    }

    public void setPermissionSosButton(boolean PERMISSION_SOS_BUTTON) {
        this.PERMISSION_SOS_BUTTON = PERMISSION_SOS_BUTTON;
    }

    public boolean hasPermissionMtis() {
        return PERMISSION_MTIS;
    }

    public void setPermissionMtis(boolean PERMISSION_MTIS) {
        this.PERMISSION_MTIS = PERMISSION_MTIS;
    }

    /**
     * Any non-zero extra type counts as having extras.
     */
    public boolean hasExtras() {
        return EXTRA_TYPE != 0;
    }

    public byte getExtraType() {
        return EXTRA_TYPE;
    }

    public void setExtraType(byte EXTRA_TYPE) {
        this.EXTRA_TYPE = EXTRA_TYPE;
    }

    public PredefinedExtra[] getPredefinedExtrasList() {
        return predefinedExtrasList;
    }

    public void setPredefinedExtrasList(PredefinedExtra[] predefinedExtrasList) {
        this.predefinedExtrasList = predefinedExtrasList;
    }

    public byte getCardUnifiedProcessType() {
        return CARD_UNI_TP;
    }

    public void setCardUnifiedProcessType(byte CARD_UNI_TP) {
        this.CARD_UNI_TP = CARD_UNI_TP;
    }

    public CardProcessRestriction getCardProcessRestrictions() {
        return cardProcessRestriction;
    }

    /**
     * This keeps the raw byte and the derived restriction object in step by rebuilding the object
     * on every call.
     */
    public void setCardProcessRestrictions(byte CARD_PROCESS_RESTR) {
        this.CARD_PROCESS_RESTR = CARD_PROCESS_RESTR;
        this.cardProcessRestriction = new CardProcessRestriction(CARD_PROCESS_RESTR);
    }

    public byte getClientPaymentType() {
        return CLIENT_PAY_TYPE;
    }

    public void setClientPaymentType(byte CLIENT_PAY_TYPE) {
        this.CLIENT_PAY_TYPE = CLIENT_PAY_TYPE;
    }

    public boolean hasPermissionOdometer() {
        return PERMISSION_ODOMETER;
    }

    public void setPermissionOdometer(boolean PERMISSION_ODOMETER) {
        this.PERMISSION_ODOMETER = PERMISSION_ODOMETER;
    }

    public boolean hasPermissionFinishBatch() {
        return PERMISSION_FINISH_BATCH;
    }

    public void setPermissionFinishBatch(boolean PERMISSION_FINISH_BATCH) {
        this.PERMISSION_FINISH_BATCH = PERMISSION_FINISH_BATCH;
    }

    public boolean hasPermissionWaze() {
        return PERMISSION_WAZE;
    }

    public void setPermissionWaze(boolean PERMISSION_WAZE) {
        this.PERMISSION_WAZE = PERMISSION_WAZE;
    }

    public boolean hasPermissionBluebox() {
        return PERMISSION_BLUEBOX;
    }

    public void setPermissionBluebox(boolean PERMISSION_BLUEBOX) {
        this.PERMISSION_BLUEBOX = PERMISSION_BLUEBOX;
    }

    public boolean hasPermissionWaypoints() { return PERMISSION_WAYPOINTS; }

    public void setPermissionWaypoints(boolean PERMISSION_WAYPOINTS) { this.PERMISSION_WAYPOINTS = PERMISSION_WAYPOINTS; }

    public boolean hasPermissionVerifyTariff() {
        return PERMISSION_VERIFY_TARIFF;
    }

    public void setPermissionVerifyTariff(boolean PERMISSION_VERIFY_TARIFF) { this.PERMISSION_VERIFY_TARIFF = PERMISSION_VERIFY_TARIFF; }

    public boolean hasPermissionAdjustCoords() {
        return PERMISSION_ADJ_COORDS;
    }

    public void setPermissionAdjustCoords(boolean PERMISSION_ADJ_COORDS) {
        this.PERMISSION_ADJ_COORDS = PERMISSION_ADJ_COORDS;
    }

    public boolean hasPermissionAddOrderInfo() {
        return PERMISSION_ADD_ORDER_INFO;
    }

    public void setPermissionAddOrderInfo(boolean PERMISSION_ADD_ORDER_INFO) {
        this.PERMISSION_ADD_ORDER_INFO = PERMISSION_ADD_ORDER_INFO;
    }

    public boolean hasPermissionReceiptAutoClose() {
        return PERMISSION_RECEIPT_AUTO_CLOSE;
    }

    public void setPermissionReceiptAutoClose(boolean PERMISSION_RECEIPT_AUTO_CLOSE) {
        this.PERMISSION_RECEIPT_AUTO_CLOSE = PERMISSION_RECEIPT_AUTO_CLOSE;
    }

    public boolean hasPermissionCityGuide() {
        return PERMISSION_CITYGUIDE;
    }

    public void setPermissionCityGuide(boolean PERMISSION_CITYGUIDE) {
        this.PERMISSION_CITYGUIDE = PERMISSION_CITYGUIDE;
    }

    public boolean hasPermissionTariffSwitcher() {
        return PERMISSION_TARIFF_SWITCHER;
    }

    public void setPermissionTariffSwitcher(boolean PERMISSION_TARIFF_SWITCHER) {
        this.PERMISSION_TARIFF_SWITCHER = PERMISSION_TARIFF_SWITCHER;
    }

    public boolean hasPermissionCell() {
        return PERMISSION_CELL;
    }

    public void setPermissionCell(boolean PERMISSION_CELL) {
        this.PERMISSION_CELL = PERMISSION_CELL;
    }

    public boolean hasPermissionBonusOrders() {
        return PERMISSION_BONUS_ORDERS;
    }

    public void setPermissionBonusOrders(boolean PERMISSION_BONUS_ORDERS) {
        this.PERMISSION_BONUS_ORDERS = PERMISSION_BONUS_ORDERS;
    }

    public boolean hasPermissionDestinationRestriction() {
        return PERMISSION_DEST_RESTR;
    }

    public void setPermissionDestinationRestriction(boolean PERMISSION_DEST_RESTR) {
        this.PERMISSION_DEST_RESTR = PERMISSION_DEST_RESTR;
    }

    public boolean hasPermissionPrintHistory() {
        return PERMISSION_PRINT_HISTORY;
    }

    public void setPermissionPrintHistory(boolean PERMISSION_PRINT_HISTORY) {
        this.PERMISSION_PRINT_HISTORY = PERMISSION_PRINT_HISTORY;
    }

    public boolean hasPermissionDisableNotReady() {
        return PERMISSION_DISABLE_NOT_RREADY;
    }

    public void setPermissionDisableNotReady(boolean PERMISSION_DISABLE_NOT_RREADY) {
        this.PERMISSION_DISABLE_NOT_RREADY = PERMISSION_DISABLE_NOT_RREADY;
    }

    public boolean hasPermissionCardUnifiedValidation() {
        return PERMISSION_CARD_UNIFIED_VALIDATION;
    }

    public void setPermissionCardUnifiedValidation(boolean PERMISSION_CARD_UNIFIED_VALIDATION) {
        this.PERMISSION_CARD_UNIFIED_VALIDATION = PERMISSION_CARD_UNIFIED_VALIDATION;
    }

    /**
     * This is the same type test validate uses before running the taxi checks.
     */
    public boolean isTaxiCompany() {
        return TYPE == 1;
    }

    /**
     * When this is true, validate accepts the company only with TX_TYPE "TAX85" (otherwise code
     * 89).
     */
    public boolean hasCalibratorConfig() {
        return CAL_CONFIG != null;
    }

    public CalibratorConfig getCalibratorConfig() { return CAL_CONFIG; }

    public void setCalibratorConfig(CalibratorConfig config) { this.CAL_CONFIG = config; }

    public boolean hasGpsFilterConfig() {
        return GPS_FILTER != null;
    }

    public GpsFilterConfig getGpsFilter() {
        return GPS_FILTER;
    }

    public void setGpsFilter(GpsFilterConfig config) {
        this.GPS_FILTER = config;
    }

    /**
     * This can be null or not hold four entries until a successful validate has normalized it.
     */
    public ArrayList<Integer> getArrival() {
        return ARRIVAL;
    }

    public void setArrival(ArrayList<Integer> arrival) {
        this.ARRIVAL = arrival;
    }

    /**
     * The list is copied into a new ArrayList because Arrays.asList is fixed-size. Each call also
     * replaces ARRIVAL with a fresh list, so references handed out earlier keep their old
     * contents.
     */
    public void setArrivalDefault() {
        Integer[] arrivalDef = new Integer[]{2, 5, 10, 15};
        ARRIVAL = new ArrayList<>(Arrays.asList(arrivalDef));
    }

    public byte getMobilePaymentType() {
        return MOBPAY_TP;
    }

    public void setMobilePaymentType(byte MOBPAY_TP) {
        this.MOBPAY_TP = MOBPAY_TP;
    }

    /**
     * Required by validate when bit 1 of MOBPAY_TP is set.
     */
    public PaytailorConfig getPaytailotConfig() {
        return PAYT_CFG;
    }

    public void setPaytailotConfig(PaytailorConfig config) {
        this.PAYT_CFG = config;
    }

    public boolean hasPaytailorConfig() {
        return PAYT_CFG != null;
    }

    /**
     * This can return null, because the field has no initializer.
     */
    public String getPaymeUrl() {
        return PAYME_URL;
    }

    public void setPayMeUrl(String url) {
        this.PAYME_URL = url;
    }

    /**
     * The ClickTaxi endpoint is stored but not checked by validate.
     */
    public String getClickTaxiIp() {
        return CLICKTAXI_IP;
    }

    public void setClickTaxiIp(String CLICKTAXI_IP) {
        this.CLICKTAXI_IP = CLICKTAXI_IP;
    }

    public int getClickTaxiPort() {
        return CLICKTAXI_PORT;
    }

    public void setClickTaxiPort(int CLICKTAXI_PORT) {
        this.CLICKTAXI_PORT = CLICKTAXI_PORT;
    }
}
