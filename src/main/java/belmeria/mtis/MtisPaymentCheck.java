package belmeria.mtis;

import java.io.Serializable;

/**
 * TYPE is always 2, so replies are routed to the check handler.
 */
public class MtisPaymentCheck implements Serializable{
	private static final long serialVersionUID = -3535657905441402460L;
	public final int TYPE = 2;
	public String IMEI;
	public long ORDER_ID;
	public long COMPANY_ID;
}
