package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the ClickTaxi server (CT_IP:CT_P): the payments of ClickTaxi
 * orders and the passengers of shared rides. Frame, as lorbetro.clicktaxi.Command
 * writes it and ClickTaxiServerConnection reads it: 0xDD 0xFF, the whole frame's length as u32
 * little-endian (10 + JSON), a session id u32 (0), then JSON {"IMEI","CMD",...}; each reply
 * carries the same CMD. The shared rides are stubs/clicktaxi/rides.json (-Dclicktaxi.rides), kept
 * in memory:
 *  50 need payment {OrderId, SessionId, SharedOrderId, PaymentType, Price, ...}: the payment type
 *     is the request's, else (0) the ride client's of SessionId. 1 cash: ErrorCode 0; 3 client
 *     card: 0 with the client's ClientCard (2 when none is known); 2 LPB or 4 AlfaBank card:
 *     0, and a pending payment (MobilePayments) that the payer settles at the console: approved
 *     gives the event 51 {PaymentApproved, SessionId, HistoryOrderId, Payment | PaymentAlfaBank},
 *     declined a 50 with ErrorCode 3, cancelled one with 1. A ride or client not known: 1;
 *     another type: 2. The reply has PaymentType and SessionId;
 *  32 end of trip {OrderId, SessionId, SharedOrderId, BrandId, PaymentType, Price}: ErrorCode 0
 *     (a ride's client is then paid), 2 without a brand, 3 for a client not in the ride;
 *  55 remove a ride-share passenger {OrderSharedId, SessionId}: 0, 1 not in the ride, 3 paid;
 *  56 the ride's passengers {OrderSharedId}: ErrorCode 0, Clients (SessionId, Telephone, Slots,
 *     PaymentType, ClientCard, price, isPayed) and Order (OrderTime, CompanyId, TotalSeatCount,
 *     UsedSeatCount, SharedOrderId); 1 for a ride not known.
 */
public class ClickTaxiServer extends FramedServer {

    public static final int PORT = 11160;

    private final MobilePayments payments;
    private final JsonArray rides;

    /** port 0 takes a free port (tests). */
    public ClickTaxiServer(MobilePayments payments, Path rides, int port) throws IOException {
        super("clicktaxi", port);
        this.payments = payments;
        this.rides = JsonParser.parseString(Files.readString(rides)).getAsJsonObject().getAsJsonArray("rides");
        start();
    }

    /** A client who joins a shared ride (as a ClickTaxi user books a seat). */
    public synchronized void addClient(long sharedOrderId, JsonObject client) {
        JsonObject ride = ride(sharedOrderId);
        if (ride != null) ride.getAsJsonArray("Clients").add(client);
    }

    /** The session ids of a shared ride's clients. */
    public synchronized java.util.List<Long> sessions(long sharedOrderId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        JsonObject ride = ride(sharedOrderId);
        if (ride != null) for (JsonElement c : ride.getAsJsonArray("Clients")) ids.add(c.getAsJsonObject().get("SessionId").getAsLong());
        return ids;
    }

    @Override
    void serve(DataInputStream in, OutputStream out) throws Exception {
        while (true) {
            byte[] head = new byte[10];
            in.readFully(head);
            int len = (head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16 | (head[5] & 0xff) << 24;
            byte[] json = new byte[len - 10];
            in.readFully(json);
            String text = new String(json, StandardCharsets.UTF_8);
            log("<- " + text);
            JsonObject req = JsonParser.parseString(text).getAsJsonObject();
            JsonObject reply = answer(req, out);
            if (reply != null) send(out, reply);
        }
    }

    /** Writes one frame, whole. */
    static void send(OutputStream out, JsonObject msg) throws IOException {
        byte[] json = msg.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[json.length + 10];
        frame[0] = (byte) 0xdd;
        frame[1] = (byte) 0xff;
        for (int i = 0; i < 4; i++) frame[2 + i] = (byte) (frame.length >> (8 * i));
        System.arraycopy(json, 0, frame, 10, json.length);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
        System.out.println("[clicktaxi] -> " + msg);
    }

    private synchronized JsonObject answer(JsonObject req, OutputStream out) {
        int cmd = req.get("CMD").getAsInt();
        JsonObject reply = new JsonObject();
        reply.addProperty("CMD", cmd);
        reply.addProperty("IMEI", req.has("IMEI") ? req.get("IMEI").getAsString() : "");
        long shared = req.has("SharedOrderId") ? req.get("SharedOrderId").getAsLong()
                : req.has("OrderSharedId") ? req.get("OrderSharedId").getAsLong() : 0;
        long session = req.has("SessionId") && !req.get("SessionId").isJsonNull() ? req.get("SessionId").getAsLong() : 0;
        JsonObject ride = ride(shared);
        JsonObject client = client(ride, session);
        int error = 0;
        switch (cmd) {
            case 50:
                int type = req.get("PaymentType").getAsInt();
                if (type == 0 && client != null) type = client.get("PaymentType").getAsInt();
                reply.addProperty("PaymentType", type);
                reply.addProperty("SessionId", session);
                if (shared != 0 && client == null) error = 1;
                else if (type == 3 && client != null && client.has("ClientCard")) reply.add("ClientCard", client.get("ClientCard"));
                else if (type == 2 || type == 4) cardPayment(req, type, session, client, reply.deepCopy(), out);
                else if (type != 1) error = 2;
                break;
            case 32:
                if (req.get("BrandId").getAsLong() == 0) error = 2;
                else if (shared != 0 && client == null) error = 3;
                else if (client != null) paid(client, req.get("PaymentType").getAsInt(), req.get("Price").getAsDouble());
                break;
            case 55:
                if (client == null) error = 1;
                else if (client.has("isPayed") && client.get("isPayed").getAsBoolean()) error = 3;
                else ride.getAsJsonArray("Clients").remove(client);
                break;
            case 56:
                if (ride == null) {
                    error = 1;
                    break;
                }
                int used = 0;
                for (JsonElement c : ride.getAsJsonArray("Clients")) used += c.getAsJsonObject().get("Slots").getAsInt();
                JsonObject order = new JsonObject();
                for (String f : new String[] {"OrderTime", "CompanyId", "TotalSeatCount", "SharedOrderId"}) order.add(f, ride.get(f));
                order.addProperty("UsedSeatCount", used);
                reply.add("Clients", ride.getAsJsonArray("Clients").deepCopy());
                reply.add("Order", order);
                break;
            default:
                log("CMD " + cmd + " not known, not answered");
                return null;
        }
        reply.addProperty("ErrorCode", error);
        return reply;
    }

    /** A card payment the payer settles; its result goes to the app as event 51 or a 50 with an error. */
    private void cardPayment(JsonObject req, int type, long session, JsonObject client, JsonObject reply, OutputStream out) {
        long cents = Math.round(req.get("Price").getAsDouble() * 100);
        String currency = req.get("Currency").getAsString();
        payments.open("clicktaxi", cents, "order " + req.get("OrderId").getAsLong() + (session != 0 ? " session " + session : "")
                + (type == 2 ? ", LPB card" : ", AlfaBank card"), p -> {
            JsonObject msg = reply;
            if (p.state == MobilePayments.State.APPROVED) {
                msg = new JsonObject();
                msg.addProperty("CMD", 51);
                msg.add("IMEI", reply.get("IMEI"));
                msg.addProperty("PaymentApproved", true);
                msg.addProperty("SessionId", session);
                msg.addProperty("HistoryOrderId", req.get("OrderId").getAsLong());
                String pan = p.account.length() > 10 ? p.account.substring(0, 6) + "******" + p.account.substring(p.account.length() - 4) : p.account;
                JsonObject pay = new JsonObject();
                if (type == 2) {
                    pay.addProperty("PaymentId", p.id);
                    pay.addProperty("PaymentState", 1);
                    pay.addProperty("ActionCode", "000");
                    pay.addProperty("Amount", cents);
                    pay.addProperty("CardNumber", pan);
                    pay.addProperty("CardName", "CLICKTAXI CLIENT");
                    pay.addProperty("Currency", currency);
                    pay.addProperty("ApprovalCode", String.valueOf(200000 + p.id));
                    msg.add("Payment", pay);
                } else {
                    pay.addProperty("OrderNumber", String.valueOf(p.id));
                    pay.addProperty("OrderStatus", 2);
                    pay.addProperty("ErrorCode", 0);
                    pay.addProperty("Amount", cents);
                    pay.addProperty("currency", currency);
                    pay.addProperty("Pan", pan);
                    pay.addProperty("cardholderName", "CLICKTAXI CLIENT");
                    pay.addProperty("approvalCode", String.valueOf(200000 + p.id));
                    msg.add("PaymentAlfaBank", pay);
                }
                if (client != null) synchronized (this) {
                    paid(client, type, cents / 100.0);
                }
            } else {
                msg.addProperty("ErrorCode", p.state == MobilePayments.State.DECLINED ? 3 : 1);
            }
            try {
                send(out, msg);
            } catch (IOException e) {
                log("the app is gone, not told (" + e + ")");
            }
        });
    }

    private static void paid(JsonObject client, int type, double price) {
        client.addProperty("isPayed", true);
        client.addProperty("price", price);
        client.addProperty("PaymentType", type);
    }

    private JsonObject ride(long sharedOrderId) {
        for (JsonElement r : rides) {
            if (sharedOrderId != 0 && r.getAsJsonObject().get("SharedOrderId").getAsLong() == sharedOrderId) return r.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject client(JsonObject ride, long session) {
        if (ride == null) return null;
        for (JsonElement c : ride.getAsJsonArray("Clients")) {
            if (c.getAsJsonObject().get("SessionId").getAsLong() == session) return c.getAsJsonObject();
        }
        return null;
    }
}
