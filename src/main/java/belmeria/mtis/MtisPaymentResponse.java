/*
 * Reply to a payment request, filled by Gson from JSON; getStatusMessage maps ANSWER values 0 to 2
 * to fixed English text and any other value to "Unknown status".
 */
package belmeria.mtis;

import java.io.Serializable;

public class MtisPaymentResponse implements Serializable{
	private static final long serialVersionUID = 10146074953716885L;
	public String IMEI;
    public int ANSWER;

    public String getStatusMessage(){
        switch (ANSWER) {
        case 0:
            return "Successfully";
        case 1:
            return "No payment on server";
        case 2:
            return "Error on Optum server";
        default:
            return "Unknown status";
        }
    }    
}
