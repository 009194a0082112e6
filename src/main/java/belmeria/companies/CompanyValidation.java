/*
 * Defines byte codes for configuration validation results and maps each one to a fixed English
 * message through getErrorMessage. OK is 0, the unknown error is -1, and each other code marks one
 * setting that is absent or has a value the validator rejects. The values are not contiguous, so
 * ranges of numbers have no constant and fall to the default message.
 */
package belmeria.companies;

public class CompanyValidation {
    /**
     * Codes are bytes, so any new one must lie between -128 and 127; a larger literal does not
     * compile as a byte constant.
     */
    public static final byte OK = 0;
    /**
     * This code and any value without a case return the same Unknown error! text, so the message
     * alone cannot tell them apart.
     */
    public static final byte ERR_UNKNOWN_ERROR = -1;
    public static final byte ERR_NO_IMEI = 1;
    public static final byte ERR_NO_UID = 2;
    public static final byte ERR_NO_COMPANY_NAME = 3;
    public static final byte ERR_WRONG_SOFT_TYPE = 4;
    public static final byte ERR_NO_CURRENCY = 5;
    public static final byte ERR_NO_WEB_PAGE = 6;
    public static final byte ERR_NO_WEB_CHDRV = 7;
    public static final byte ERR_NO_WEB_QUEUES = 8;
    public static final byte ERR_NO_AVL_IP = 9;
    public static final byte ERR_NO_AVL_PORT = 10;
    /**
     * No codes exist from 11 to 29; passing 20 reaches the default branch.
     */
    public static final byte ERR_NO_PAY_IP = 30;
    public static final byte ERR_NO_PAY_PORT = 31;
    public static final byte ERR_NO_TAX_TYPE = 40;
    /**
     * 43 is declared before 42; the switch matches by value, so declaration order has no effect.
     */
    public static final byte ERR_NO_TAX_TEMPLATE = 43;
    public static final byte ERR_NO_BT_CTLR_MAC = 42;
    public static final byte ERR_NO_BT_PASS = 44;
    public static final byte ERR_NO_CCS_IP = 45;
    public static final byte ERR_NO_CCS_PORT = 46;
    public static final byte ERR_NO_MTIS_IP = 47;
    public static final byte ERR_NO_MTIS_PORT = 48;
    /**
     * No constants use 41 or 49, and 58 is skipped between the merchant and driver registration
     * codes.
     */
    public static final byte ERR_NO_BT_DEV_VER = 50;
    public static final byte ERR_NO_BANK_TYPE = 51;
    public static final byte ERR_NO_POS_TYPE = 52;
    public static final byte ERR_NO_BASE_CURRENCY = 53;
    public static final byte ERR_NO_ALT_CURRENCY = 54;
    public static final byte ERR_NO_CURRENCY_RATE = 55;
    public static final byte ERR_NO_MERCHANT_NAME = 56;
    public static final byte ERR_NO_MERCHANT_ADDRESS = 57;
    public static final byte ERR_NO_DRV_REG_TYPE = 59;
    public static final byte ERR_WRONG_DRV_REG_TYPE = 60;
    public static final byte ERR_NO_PRINTER_ENCODING = 61;
    public static final byte ERR_NO_MAP_CID = 62;
    public static final byte ERR_NO_MAP_AID = 63;
    public static final byte ERR_NO_INPAS_PINPAD_ID = 64;
    public static final byte ERR_WRONG_DEC_PLACES = 65;
    public static final byte ERR_WRONG_TELEPHONY = 66;
    public static final byte ERR_NO_WEBMAP_URL = 67;
    public static final byte ERR_NO_GEOCODER_URL = 68;
    public static final byte ERR_NO_BLUEBOX_TYPE = 69;
    public static final byte ERR_WRONG_BLUEBOX_TYPE = 70;
    public static final byte ERR_NO_BLUETOOTH_PERMISSION = 71;
    public static final byte ERR_WRONG_BT_PROTOCOL = 72;
    public static final byte ERR_WRONG_CARD_PROCESS_TYPE = 73;
    public static final byte ERR_NO_BB = 74;
    public static final byte ERR_WRONG_EXTRAS = 75;
    public static final byte ERR_WRONG_TIPS = 76;
    public static final byte ERR_WRONG_POS_TYPE = 77;
    // FTP
    public static final byte ERR_NO_FTP_LOGIN = 87;
    public static final byte ERR_NO_FTP_PASSW = 88;
    /**
     * Codes 78 to 86 are unassigned; this code and those after it continue the numbering from the
     * FTP pair even though they concern other settings.
     */
    public static final byte ERR_WRONG_TAX_TYPE = 89;
    public static final byte ERR_NO_CHAT_IP = 90;
    public static final byte ERR_NO_CHAT_PORT = 91;
    public static final byte ERR_NO_TILDE_APPID = 92;
    public static final byte ERR_NO_TILDE_APPSECRET = 93;
    public static final byte ERR_NO_PAYTAILOR_CONFIG = 94;
    /**
     * 95 is the highest code, leaving values up to 127 open for new bytes.
     */
    public static final byte ERR_NO_PAYME_URL = 95;

    /**
     * Get error message based on code
     */
    public static String getErrorMessage(byte errCode) {
        // Each case label is a constant of this class, so two constants sharing a value would be a
        // duplicate-label compile error, which keeps the codes unique. Case order differs from
        // declaration order in places, such as 42 listed before 40; lookups depend on the value
        // only.
        switch (errCode) {
            // 0 is the only code with a non-error message.
            case OK:
                return "Validation OK";
            case ERR_UNKNOWN_ERROR:
                return "Unknown error!";
            case ERR_NO_IMEI:
                return "No IMEI!";
            case ERR_NO_UID:
                return "No UID!";
            case ERR_NO_COMPANY_NAME:
                return "No company name!";
            case ERR_WRONG_SOFT_TYPE:
                return "Wrong soft type!";
            case ERR_NO_CURRENCY:
                return "No currency!";
            case ERR_NO_WEB_PAGE:
                return "No web page (main)!";
            case ERR_NO_WEB_CHDRV:
                return "No web page(change driver)!";
            case ERR_NO_WEB_QUEUES:
                return "No web page (queues)!";
            case ERR_NO_AVL_IP:
                return "No AVL IP address!";
            case ERR_NO_AVL_PORT:
                return "No AVL port!";
            case ERR_NO_PAY_IP:
                return "No PAY IP address!";
            case ERR_NO_PAY_PORT:
                return "No PAY port!";
            case ERR_NO_BT_CTLR_MAC:
                return "No Bluetooth controller MAC address!";
            case ERR_NO_TAX_TYPE:
                return "No taximeter type!";
            case ERR_NO_TAX_TEMPLATE:
                return "No taximeter template is defined!";
            case ERR_NO_BT_PASS:
                return "No Bluetooth password!";
            case ERR_NO_CCS_IP:
                return "No CCS IP address!";
            case ERR_NO_CCS_PORT:
                return "No CCS port!";
            case ERR_NO_MTIS_IP:
                return "No MTIS IP address!";
            case ERR_NO_MTIS_PORT:
                return "No MTIS port!";
            case ERR_NO_BT_DEV_VER:
                return "No Bluetooth device version!";
            case ERR_NO_BANK_TYPE:
                return "No bank type!";
            case ERR_NO_POS_TYPE:
                return "No POS type!";
            case ERR_NO_BASE_CURRENCY:
                // From here on most messages have no trailing exclamation mark; callers get the
                // text exactly as written.
                return "No base currency code";
            case ERR_NO_ALT_CURRENCY:
                return "No alternative currency code";
            case ERR_NO_CURRENCY_RATE:
                return "No currency rate";
            case ERR_NO_MERCHANT_NAME:
                return "No merchant name (First Data)";
            case ERR_NO_MERCHANT_ADDRESS:
                return "No merchant address (First Data)";

            case ERR_NO_DRV_REG_TYPE:
                return "No driver registration type";
            case ERR_WRONG_DRV_REG_TYPE:
                return "Wrong driver registration type";

            case ERR_NO_PRINTER_ENCODING:
                return "No printer encoding";
            case ERR_NO_MAP_CID:
                return "No CID for map";
            case ERR_NO_MAP_AID:
                return "No AID for map";
            case ERR_NO_INPAS_PINPAD_ID:
                return "No Inpas pinpad id";
            case ERR_WRONG_DEC_PLACES:
                return "Wrong xjs dec places value";
            case ERR_WRONG_TELEPHONY:
                return "Wrong telephony value";
            case ERR_NO_WEBMAP_URL:
                return "No WEBMAP URL";
            case ERR_NO_GEOCODER_URL:
                return "No GEOCODER URL";
            case ERR_NO_BLUEBOX_TYPE:
                return "No BlueBox type defined";
            case ERR_WRONG_BLUEBOX_TYPE:
                return "Wrong BlueBox type!";
            case ERR_NO_BLUETOOTH_PERMISSION:
                return "No bluetooth permission";
            case ERR_WRONG_BT_PROTOCOL:
                return "Wrong Bluetooth protocol (BT_VER)!";
            case ERR_WRONG_CARD_PROCESS_TYPE:
                return "Wrong unified card processing type!";
            // 74 is reported as a missing permission rather than a missing setting, like 71 above
            // it.
            case ERR_NO_BB:
                return "No BlueBox permission!";
            case ERR_WRONG_EXTRAS:
                return "Wrong extras value";
            case ERR_WRONG_TIPS:
                return "Wrong tips value";
            case ERR_WRONG_POS_TYPE:
                return "Wrong POS type";
            // FTP
            case ERR_NO_FTP_LOGIN:
                return "No FTP login";
            case ERR_NO_FTP_PASSW:
                return "No FTP password";
            case ERR_WRONG_TAX_TYPE:
                return "Wrong taximeter type";
            case ERR_NO_CHAT_IP:
                return "No ip address for megachat";
            case ERR_NO_CHAT_PORT:
                return "No port for megachat";
            case ERR_NO_TILDE_APPID:
                return "No Tilde app id";
            case ERR_NO_TILDE_APPSECRET:
                return "No Tilde app secret";
            case ERR_NO_PAYTAILOR_CONFIG:
                return "No Paytailor config";
            case ERR_NO_PAYME_URL:
                return "No PayMe URL";

            // Any byte without a case, such as 20 or 100, returns the same text as
            // ERR_UNKNOWN_ERROR.
            default:
                return "Unknown error!";
        }
    }
}
