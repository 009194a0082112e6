/*
 * Integer status codes for a card being processed, from pending (0) through validation, funds,
 * authorisation and activity outcomes up to 6. Each value is distinct, so codes compare directly
 * with ==.
 */
package belmeria.utils;

public class CurrentCardProcessStatus {
    public static final int CARD_STATUS_PENDING = 0;
    public static final int CARD_STATUS_VALIDATED_SUCCESSFULLY = 1;
    public static final int CARD_STATUS_INVALID = 2;
    public static final int CARD_STATUS_NOT_ENOUGH_MONEY = 3;
    public static final int CARD_STATUS_AUTH_SUCCESS = 4;
    public static final int CARD_STATUS_NOT_ACTIVE = 5;
    public static final int CARD_STATUS_MAKE_SUCCESS = 6;

}
