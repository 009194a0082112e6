/*
 * Carries the fields that the payment screen fills and Gson serializes, by field name, into the
 * JSON body of the payment POST.
 */
package lorbetro.paytailor.cmds;

import java.io.Serializable;

public class PaytailorPaymentRequest implements Serializable {
    private static final long serialVersionUID = 8351528341780665324L;

    public String email;
    public String password;
    public String terminal_id;
    public String employee_name;
    public int sum;
    public String currency;
}
