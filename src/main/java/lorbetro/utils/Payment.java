/*
 * Integer codes for payment methods. Codes 0 through 10 run in sequence. The cash memory, auto
 * cash, multi-payment and client pending codes use separate values outside that range.
 */
package lorbetro.utils;

public class Payment
{
	public static final int NONE = 0;
	public static final int CASH = 1;
	public static final int CREDIT_CARD = 2;
	public static final int MOBILITY = 3;
	public static final int CLIENT_CARD = 4;
	public static final int EXTERNAL_PINPAD = 5;
	public static final int PAYTAILOR = 6;
	public static final int LPB_CLICKTAXI = 7;
	public static final int ALFABANK_CLICKTAXI = 8;
	public static final int PAYME = 9;
	public static final int VOUCHER = 10;
	
	public static final int CASH_MEMORY 	= 666;
	public static final int AUTO_CASH 		= 777;
	public static final int RSO_MULTI_PAYMENT = 111;
	public static final int CLIENT_PENDING = 100;
}
