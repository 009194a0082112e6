package standins;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for Paytailor's merchant API (https://paytailor.eu/merchant-api/startPayment;
 * the name is this machine through stubs/hosts and the stand-ins' trust store, on the
 * HTTPS server of AuthWebForm), which PaytailorPaymentActivity posts one payment to:
 * {email, password, terminal_id, employee_name, sum (cents), currency}. email, password and
 * terminal_id must be those of the merchant's PAYT_CFG in the company settings file (email,
 * password, terminalId), else status 4 at once. Otherwise the payment is pending (MobilePayments)
 * and the answer waits until the payer settles it: status 1 approved, 2 declined, 3 cancelled,
 * with the reason in message.
 */
public class PaytailorServer {

    public static final String PATH = "/merchant-api/startPayment";

    private final MobilePayments payments;
    private final JsonObject merchant;

    public PaytailorServer(MobilePayments payments, Path settings, AuthWebForm https) throws IOException {
        this.payments = payments;
        JsonObject s = AuthServer.companySettings(settings);
        merchant = s.has("PAYT_CFG") ? JsonParser.parseString(s.get("PAYT_CFG").getAsString()).getAsJsonObject() : new JsonObject();
        https.addContext(PATH, this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[paytailor] <- " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        if (!same(req, "email", "email") || !same(req, "password", "password") || !same(req, "terminal_id", "terminalId")) {
            answer(ex, 4, "unknown merchant or terminal");
            return;
        }
        // answered once the payer has settled it (the exchange stays open till then)
        payments.open("paytailor", req.get("sum").getAsLong(), req.get("employee_name").getAsString() + ", " + req.get("currency").getAsString(), p -> {
            try {
                answer(ex, p.state == MobilePayments.State.APPROVED ? 1 : p.state == MobilePayments.State.DECLINED ? 2 : 3,
                        p.state == MobilePayments.State.APPROVED ? "approved" : p.reason);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private boolean same(JsonObject req, String field, String configField) {
        return merchant.has(configField) && req.has(field) && !req.get(field).isJsonNull()
                && merchant.get(configField).getAsString().equals(req.get(field).getAsString());
    }

    private static void answer(HttpExchange ex, int status, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        System.out.println("[paytailor] -> " + reply);
        WebServer.reply(ex, 200, "application/json", reply.toString());
    }
}
