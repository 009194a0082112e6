/*
 * Integer codes that the request classes copy into their final MESSAGE_TYPE field, so the server
 * can tell which JSON body it received. The values are not in numeric order and have gaps, so a
 * new code must be checked against every existing constant; the compiler does not stop two
 * constants from sharing a value.
 */
package lorbetro.network.commands;

public class CcsMessageType {
    public static final int LOYALTY_VALIDATION = 1;
    public static final int GET_RECEIPT_NUM = 6;
    public static final int SET_RECEIPT_NUM = 7;
    public static final int MOBILITY_VALIDATION = 4;
    public static final int GET_LOYALTY_INFO = 15;
    public static final int GET_DRIVER_SESSION = 21;
    public static final int START_DRIVER_SESSION = 22;
    public static final int CONFIRM_DRIVER_SESSION = 23;
    public static final int TERMINATE_DRIVER_SESSION = 24;
    public static final int PAYCHECK = 25;
    public static final int VOID = 27;
    public static final int CONTINUE_DRIVER_SESSION = 28;
    public static final int GET_DRIVER_FINANCE_INFO = 29;
    public static final int GET_PAYCHECK = 26;
    public static final int GET_ADD_ORDER_INFO = 34;
    public static final int VERIFY_TARIFF = 35;
    public static final int PLANNING_DATE_TIME = 36;
    public static final int GET_WAYPOINT = 38;
    public static final int ADJUST_COORDS = 39;
    public static final int CALIBRATOR_LOG = 40;
    public static final int GET_PLANNING_CARS = 37;
    public static final int SIGN_TO_BONUS_ROUTES = 43;
    public static final int GET_BONUS_ROUTES = 44;
    public static final int GET_SHIFT_INFO = 45;
    public static final int CARD_UNIFIED = 48;
    public static final int VOUCHER = 50;

    /**
     * The 100-series codes form a separate block from the lower numbers above.
     */
    public static final int GET_DRIVER_TRANSACTION_HISTORY = 100;
    public static final int GET_DRIVER_BALANCE_INFO = 101;
    public static final int GET_DRIVER_SHIFT_HISTORY = 102;
}
