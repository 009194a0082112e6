/*
 * An incoming notice that a payment has finished, with an approval flag, session and history order
 * ids, and nested details in an LpbPayment and an AlfaBankPayment. Gson leaves either nested
 * object null if its key is absent.
 */
package lorbetro.clicktaxi.cmds;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;
import lorbetro.clicktaxi.structures.AlfaBankPayment;
import lorbetro.clicktaxi.structures.LpbPayment;

public class PaymentCompletedXtaxiEvent extends CtMessage {

    private static final long serialVersionUID = 5973183152344386143L;

    @SerializedName("PaymentApproved")
    public boolean PaymentApproved;

    @SerializedName("SessionId")
    public long SessionId;

    @SerializedName("HistoryOrderId")
    public long HistoryOrderId;

    @SerializedName("Payment")
    public LpbPayment Payment;

    @SerializedName("PaymentAlfaBank")
    public AlfaBankPayment PaymentAlfaBank;

}
