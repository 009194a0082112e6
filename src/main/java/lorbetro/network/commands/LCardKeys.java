/*
 * Defines string constants holding JSON key names, several of which, such as MESSAGE_TYPE, IMEI,
 * ORDER_ID and VALIDATION_STATUS, the annotated request and response classes also spell out
 * literally.
 */
package lorbetro.network.commands;

public class LCardKeys {
    public static final String KEY_MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String KEY_MESSAGE = "MESSAGE";

    public static final String KEY_IMEI = "IMEI";

    /**
     * Constant name and wire key differ here, as with KEY_CCARD and KEY_CHECK_NUM; search by the
     * quoted value when matching server JSON.
     */
    public static final String KEY_LCARD = "CLIENT_CARD_NUM";
    public static final String KEY_REVENUE = "REVENUE";
    public static final String KEY_DISCOUNT = "DISCOUNT";
    public static final String KEY_CARD_TYPE = "CARD_TYPE";
    public static final String KEY_NUMBER_PACKET = "NUMBER_PACKET";
    public static final String KEY_EXTRAS = "EXTRA";
    public static final String KEY_CCARD = "BANK_CARD_NUM";
    public static final String KEY_CHECK_NUM = "PAY_CHECK_NO";
    public static final String KEY_SUM = "SUM";
    public static final String KEY_FARE = "FARE";
    public static final String KEY_DATE = "DATE";

    public static final String KEY_ANSWER = "ANSWER";
    public static final String KEY_VALIDATION_STATUS = "VALIDATION_STATUS";

    /**
     * The value must stay exactly SESSION_EXPAIR, because JSON keys match character for character.
     */
    public static final String KEY_SESSION_EXPIRED = "SESSION_EXPAIR";

    public static final String KEY_TRIP_START = "ST_TIME";
    public static final String KEY_TRIP_END = "END_TIME";
    public static final String KEY_KM_START = "KM_START";
    public static final String KEY_KM_END = "KM_END";

    /**
     * Same key that GetAdditionalOrderInfoRequest uses for its ORDER_ID field.
     */
    public static final String KEY_ORDER_ID = "ORDER_ID";
}
