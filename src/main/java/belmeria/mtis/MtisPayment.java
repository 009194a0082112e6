/*
 * Payment request encoded by MtisCommandHandler.makeMTIS_PAYMENT; its final TYPE of 1 is
 * serialized along with the other fields.
 */
package belmeria.mtis;

import java.io.Serializable;

public class MtisPayment implements Serializable {
    private static final long serialVersionUID = -6231953139563190327L;
    public final int TYPE = 1;
    public String IMEI;
    public double AMMOUNT;
    public long ORDER_ID;
    public long COMPANY_ID;
}
