package standins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Part of the stand-ins (not of the app): the payments the mobile payment stand-ins (MTIS, PayMe,
 * Paytailor, ClickTaxi's card payments) take, each pending until the payer settles it, and the
 * payers' accounts it settles them against (stubs/mobile/accounts.txt, -Dmobile.accounts:
 * "account balance" a line). The console of tools/standins.sh does what a payer does:
 *   pay <id> <account>   pays it: approved when the account is listed and its balance covers the
 *                        sum (which it then lessens), else declined ("unknown account",
 *                        "insufficient funds");
 *   refuse <id>          the payer cancels it;
 *   payments             lists them.
 * The merchant's side (the app) may cancel a pending one too. Each settled payment is handed to
 * the stand-in that opened it.
 */
public class MobilePayments {

    public static final String HELP = "payments console: pay <id> <account> | refuse <id> | payments";

    public enum State { PENDING, APPROVED, DECLINED, CANCELLED }

    public static final class Payment {
        public final int id;
        public final String service;
        public final long cents;
        public final String what;
        public volatile State state = State.PENDING;
        public volatile String account = "";
        public volatile String reason = "";
        private final Consumer<Payment> settled;

        Payment(int id, String service, long cents, String what, Consumer<Payment> settled) {
            this.id = id;
            this.service = service;
            this.cents = cents;
            this.what = what;
            this.settled = settled;
        }

        @Override
        public String toString() {
            return service + " payment " + id + " " + String.format("%d.%02d", cents / 100, cents % 100) + " (" + what + "): "
                    + state + (account.isEmpty() ? "" : " " + account) + (reason.isEmpty() ? "" : " " + reason);
        }
    }

    private final Path accounts;
    private final Map<Integer, Payment> payments = new LinkedHashMap<>();
    private final Map<String, Long> spent = new LinkedHashMap<>();
    private int lastId;

    public MobilePayments(Path accounts) {
        this.accounts = accounts;
    }

    /** A new pending payment of that many cents; settled is called (on the settling thread) once it is not pending. */
    public synchronized Payment open(String service, long cents, String what, Consumer<Payment> settled) {
        Payment p = new Payment(++lastId, service, cents, what, settled);
        payments.put(p.id, p);
        System.out.println("[" + service + "] " + p + " -> pay " + p.id + " <account> | refuse " + p.id);
        return p;
    }

    /** The merchant cancels a pending payment; false when it is no longer pending. */
    public boolean cancel(Payment p) {
        return settle(p, State.CANCELLED, "", "cancelled by the merchant");
    }

    /** A console line; answers what it did, or the help line. */
    public String command(String line) {
        String[] c = line.trim().split("\\s+");
        Payment p = c.length > 1 && c[1].matches("\\d+") ? payments.get(Integer.parseInt(c[1])) : null;
        switch (c[0]) {
            case "payments":
                StringBuilder sb = new StringBuilder();
                for (Payment q : payments.values()) sb.append('\n').append(q);
                return sb.length() == 0 ? "no payments" : sb.toString();
            case "pay":
                if (p == null || c.length < 3) return HELP;
                if (p.state != State.PENDING) return p + " already";
                String reason = charge(c[2], p.cents);
                settle(p, reason == null ? State.APPROVED : State.DECLINED, c[2], reason == null ? "" : reason);
                return p.toString();
            case "refuse":
                if (p == null) return HELP;
                if (p.state != State.PENDING) return p + " already";
                settle(p, State.CANCELLED, "", "cancelled by the payer");
                return p.toString();
            default:
                return HELP;
        }
    }

    /** null when the account pays that many cents, else why not. */
    private synchronized String charge(String account, long cents) {
        List<String> lines;
        try {
            lines = Files.readAllLines(accounts);
        } catch (IOException e) {
            return "no accounts (" + e + ")";
        }
        for (String l : lines) {
            String[] a = l.trim().split("\\s+");
            if (a.length != 2 || !a[0].equals(account)) continue;
            long left = Math.round(Double.parseDouble(a[1]) * 100) - spent.getOrDefault(account, 0L);
            if (left < cents) return "insufficient funds";
            spent.merge(account, cents, Long::sum);
            return null;
        }
        return "unknown account";
    }

    private boolean settle(Payment p, State state, String account, String reason) {
        synchronized (this) {
            if (p.state != State.PENDING) return false;
            p.account = account;
            p.reason = reason;
            p.state = state;
        }
        System.out.println("[" + p.service + "] " + p);
        if (p.settled != null) p.settled.accept(p);
        return true;
    }
}
