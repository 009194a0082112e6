/*
 * Holds the server's reply to an additional-order-info request, filled by Gson from the keys
 * ANSWER, FIX_PRICE and INFO; getStatus turns ANSWER into a localized message and toString gives a
 * three-line dump.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

/**
 * Ответ на запрос добавочной информации для заказа по ИД заказа
 */

public class GetAdditionalOrderInfoResponse implements Serializable {

    private static final long serialVersionUID = -7661895154159326801L;

    @SerializedName("ANSWER")
    public int ANSWER;

    /**
     * Boxed Double, so a reply without FIX_PRICE leaves it null and toString prints "null" instead
     * of 0.0.
     */
    @SerializedName("FIX_PRICE")
    public Double FIX_PRICE;

    @SerializedName("INFO")
    public String INFO;

    public String getStatus(Context context) {
        switch (ANSWER) {
            case 0:
                return context.getString(R.string.get_add_order_info_00);
            case 666:
                return context.getString(R.string.get_add_order_info_666);
            default:
                return ANSWER + " - " + context.getString(R.string.get_add_order_info_xx);
        }
    }

    @Override
    public String toString() {
        String result = "";
        result += "ANSWER: " + ANSWER + "\n";
        result += "FIX_PRICE: " + FIX_PRICE + "\n";
        result += "INFO: " + INFO;
        return result;
    }
}
