/*
 * Holds two integer constants, PAYMENT_REQUEST and IS_PAYED, for MTIS payment messages.
 */
package belmeria.mtis;

public class MtisPaymentType {
	public final static int PAYMENT_REQUEST = 1;
	public final static int IS_PAYED = 2;
}
