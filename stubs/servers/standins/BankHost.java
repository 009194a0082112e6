package standins;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the card terminals' bank host (a bank's server: plain stand-in). The terminal
 * stand-ins reach it through the TCP tunnel the app opens for them (the terminal asks the phone
 * for 127.0.0.1:PORT). One request a line, "AUTH pan amount-in-cents" or "VOID authcode" or
 * "BATCH", answered with one line: "00 authcode" (approved), "05 reason" (declined) or "00 count".
 * The cards are stubs/bank/cards.txt (-Dbank.cards): "pan;ok" or "pan;declined reason" a line; a
 * card not listed is declined.
 */
public class BankHost extends FramedServer {

    public static final int PORT = 11170;

    private final Path cards;
    private final Map<String, Long> approved = new HashMap<>();
    private final AtomicInteger authCodes = new AtomicInteger(100000);

    /** port 0 takes a free port (tests). */
    public BankHost(Path cards, int port) throws java.io.IOException {
        super("bank", port);
        this.cards = cards;
        start();
    }

    @Override
    void serve(DataInputStream in, OutputStream out) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        for (String line; (line = r.readLine()) != null; ) {
            String answer = answer(line.trim().split("\\s+"));
            log(line + " -> " + answer);
            out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    synchronized String answer(String[] req) throws java.io.IOException {
        switch (req[0]) {
            case "AUTH":
                String status = null;
                for (String l : Files.readAllLines(cards)) {
                    String[] c = l.split(";", 2);
                    if (c.length == 2 && c[0].trim().equals(req[1])) status = c[1].trim();
                }
                if (status == null) return "05 unknown card";
                if (!status.equals("ok")) return "05 " + status;
                String code = String.valueOf(authCodes.incrementAndGet());
                approved.put(code, Long.parseLong(req[2]));
                return "00 " + code;
            case "VOID":
                return approved.remove(req[1]) != null ? "00 " + req[1] : "05 no such transaction";
            case "BATCH":
                int count = approved.size();
                approved.clear();
                return "00 " + count;
            default:
                return "05 bad request";
        }
    }
}
