package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the MTIS payment server (MTISIP:MTISP), which MtisPaymentStatusActivity
 * asks to have an order paid. Frame as the CCS server's (FramedServer): 0xBB 0xAA, u32
 * little-endian length, then {"NUMBER_PACKET":1,"MESSAGE":"<inner JSON>"}, the inner JSON routed
 * by TYPE as MtisCommandHandler reads it:
 *  1 payment {IMEI, AMMOUNT, ORDER_ID, COMPANY_ID}: a pending payment of the order (MobilePayments,
 *    which the payer settles at the console); ANSWER 0, or 2 (server error) for an amount not
 *    above zero;
 *  2 check {IMEI, ORDER_ID, COMPANY_ID}: ANSWER 0 paid, 1 no payment (pending or declined), 2 no
 *    order (none asked for, or cancelled by the payer).
 * The reply carries TYPE and IMEI back. Payments are kept per IMEI and order, in memory.
 */
public class MtisServer extends FramedServer {

    public static final int PORT = 11150;

    private final MobilePayments payments;
    private final Map<String, MobilePayments.Payment> byOrder = new HashMap<>();

    /** port 0 takes a free port (tests). */
    public MtisServer(MobilePayments payments, int port) throws IOException {
        super("mtis", port);
        this.payments = payments;
        start();
    }

    @Override
    void serve(DataInputStream in, OutputStream out) throws Exception {
        while (true) {
            String text = new String(readFrame(in), StandardCharsets.UTF_8);
            log("<- " + text);
            JsonObject msg = JsonParser.parseString(JsonParser.parseString(text).getAsJsonObject()
                    .get("MESSAGE").getAsString()).getAsJsonObject();
            JsonObject reply = new JsonObject();
            reply.addProperty("TYPE", msg.get("TYPE").getAsInt());
            reply.addProperty("IMEI", msg.get("IMEI").getAsString());
            reply.addProperty("ANSWER", answer(msg));
            JsonObject packet = new JsonObject();
            packet.addProperty("NUMBER_PACKET", 1);
            packet.addProperty("MESSAGE", reply.toString());
            log("-> " + packet);
            writeFrame(out, packet.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized int answer(JsonObject msg) {
        String order = msg.get("IMEI").getAsString() + "/" + msg.get("ORDER_ID").getAsLong();
        if (msg.get("TYPE").getAsInt() == 1) {
            double amount = msg.get("AMMOUNT").getAsDouble();
            if (!(amount > 0)) return 2;
            byOrder.put(order, payments.open("mtis", Math.round(amount * 100), "order " + msg.get("ORDER_ID").getAsLong(), null));
            return 0;
        }
        MobilePayments.Payment p = byOrder.get(order);
        if (p == null || p.state == MobilePayments.State.CANCELLED) return 2;
        return p.state == MobilePayments.State.APPROVED ? 0 : 1;
    }
}
