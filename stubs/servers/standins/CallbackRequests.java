package standins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the callback-request URL of the telephony settings (TEL_CFG type 1,
 * requestCallUrl, http://127.0.0.1:8080/callback on the WebServer), which
 * RequestCallActivity posts {"BoardNr":"<car>","CallbackTarget":"Client|Operator|Dispatcher"}
 * to. It prints the request and answers CallbackResult {"Status":0} (accepted: the call is to
 * come), or the status it is told for that car at the console (HELP): 1 the car was not found, 2
 * no active order, 3 no number, 4 no free line, 5 the call failed.
 */
public class CallbackRequests {

    public static final String PATH = "/callback";
    public static final String HELP = "callback console: callback refuse <car> [1-5, default 4] | callback accept <car>";

    private final Map<String, Integer> refused = new HashMap<>();

    public CallbackRequests(WebServer web) {
        web.addContext(PATH, this::handle);
    }

    /** a console line: "callback refuse <car> [status]" or "callback accept <car>" */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length >= 3 && w[1].equals("refuse") && (w.length == 3 || w[3].matches("[1-5]"))) {
            refused.put(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 4);
            return "requests of car " + w[2] + " are answered with Status " + refused.get(w[2]);
        }
        if (w.length == 3 && w[1].equals("accept")) {
            refused.remove(w[2]);
            return "requests of car " + w[2] + " are accepted";
        }
        return HELP;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[callback] <- " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        JsonObject reply = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                reply.addProperty("Status", refused.getOrDefault(request.get("BoardNr").getAsString(), 0));
            }
        } catch (RuntimeException e) {
            reply.addProperty("Status", 5); // not a request: no call
        }
        System.out.println("[callback] -> " + reply);
        WebServer.reply(ex, 200, "application/json", reply.toString());
    }
}
