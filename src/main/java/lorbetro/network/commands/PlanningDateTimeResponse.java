/*
 * Holds the server's reply to a scheduled-order request and maps ANSWER to short English text: 0
 * gives "OK", 1 "No car", 666 "Server error", any other code its number plus "- unknown code".
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlanningDateTimeResponse implements Serializable {

    private static final long serialVersionUID = -2126846970801284542L;

    /**
     * Ответ от сервера на заявку заказа ко времени.
     */
    @SerializedName("ANSWER")
    public int ANSWER;

    public String getStatus() {
        switch (ANSWER) {
            case 0:
                return "OK";
            case 1:
                return "No car";
            case 666:
                return "Server error";
            default:
                return ANSWER + " - unknown code";
        }
    }

    @Override
    public String toString() {
        // Prints only the raw code, so use getStatus when readable text is needed.
        String str;
        str = "Answer: " + ANSWER;
        return str;
    }
}
