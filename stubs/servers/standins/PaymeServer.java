package standins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the PayMe payment server (PAYME_URL, http://127.0.0.1:8080/payme/ on the
 * WebServer), which PaymePaymentActivity talks to. Form posts, as the
 * activity sends them:
 *  createPayment.php (Amount=<cents>), loaded in the activity's WebView: a pending payment
 *    (MobilePayments, settled by the payer at the console) and the payment page, whose script
 *    gives the app the order id through its JavaScript interface: Android.orderResult(<id>);
 *  checkPayStatus.php (orderId=<id>): PaymePayStatus {state, error, message}: state 1 waiting,
 *    2 paid, -1 cancelled before payment (error 0 cancelled, error 1 declined, the reason in
 *    message); an unknown order -1 with error 3;
 *  cancelPayment.php (orderId=<id>): PaymeCancellationStatus {error, message}: 0 cancelled, 3 no
 *    such order, 4 already paid, 5 already cancelled or declined.
 */
public class PaymeServer {

    public static final String PATH = "/payme/";

    private final MobilePayments payments;
    private final Map<Long, MobilePayments.Payment> orders = new HashMap<>();

    public PaymeServer(MobilePayments payments, WebServer web) {
        this.payments = payments;
        web.addContext(PATH, this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        System.out.println("[payme] <- " + ex.getRequestMethod() + " " + name + " " + body);
        Map<String, String> form = WebServer.form(body);
        if (name.equals("createPayment.php") && form.containsKey("Amount")) {
            MobilePayments.Payment p = create(Long.parseLong(form.get("Amount")));
            String page = "<html><body><h1>PayMe</h1><p>Order " + p.id + ": "
                    + String.format("%d.%02d", p.cents / 100, p.cents % 100) + ". Pay it in the PayMe app.</p>"
                    + "<script>Android.orderResult(" + p.id + ");</script></body></html>";
            System.out.println("[payme] -> page of order " + p.id);
            WebServer.reply(ex, 200, "text/html", page);
            return;
        }
        MobilePayments.Payment p = order(form.getOrDefault("orderId", "0"));
        JsonObject reply = new JsonObject();
        if (name.equals("checkPayStatus.php")) {
            MobilePayments.State s = p == null ? MobilePayments.State.CANCELLED : p.state;
            reply.addProperty("state", s == MobilePayments.State.PENDING ? 1 : s == MobilePayments.State.APPROVED ? 2 : -1);
            reply.addProperty("error", p == null ? 3 : s == MobilePayments.State.DECLINED ? 1 : 0);
            reply.addProperty("message", p == null ? "transaction not found" : p.reason);
        } else if (name.equals("cancelPayment.php")) {
            boolean cancelled = p != null && payments.cancel(p);
            reply.addProperty("error", cancelled ? 0 : p == null ? 3 : p.state == MobilePayments.State.APPROVED ? 4 : 5);
            reply.addProperty("message", cancelled ? "cancelled" : p == null ? "transaction not found" : p.state.toString().toLowerCase());
        } else {
            WebServer.reply(ex, 404, "text/plain", "not found");
            return;
        }
        System.out.println("[payme] -> " + reply);
        WebServer.reply(ex, 200, "application/json", reply.toString());
    }

    private synchronized MobilePayments.Payment create(long cents) {
        MobilePayments.Payment p = payments.open("payme", cents, "PayMe order", null);
        orders.put((long) p.id, p);
        return p;
    }

    private synchronized MobilePayments.Payment order(String id) {
        return id.matches("\\d+") ? orders.get(Long.parseLong(id)) : null;
    }
}
