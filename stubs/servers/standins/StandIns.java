package standins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

/**
 * Starts the stand-ins for the app's hosts on this machine (tools/standins.sh) and keeps them
 * running until Ctrl-C; each prints what it is sent and what it answers.
 *
 * Arguments: [settings file [device list]] of the auth server; without them -Dauth.settings and
 * -Dauth.devices, else stubs/auth/company-soft.json and stubs/auth/devices.txt. The CCS server's
 * drivers file is -Dccs.drivers, else stubs/ccs/drivers.json; the bank host's cards -Dbank.cards, else
 * stubs/bank/cards.txt. Standard input is the dispatch
 * server's console (AvlServer.HELP).
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        Path settings = Path.of(args.length > 0 ? args[0] : System.getProperty("auth.settings", "stubs/auth/company-soft.json"));
        Path devices = Path.of(args.length > 1 ? args[1] : System.getProperty("auth.devices", "stubs/auth/devices.txt"));

        new AuthServer(settings, devices, AuthServer.PORT);
        System.out.println("auth server on 127.0.0.1:" + AuthServer.PORT + ", settings " + settings + ", devices " + devices);

        AuthWebForm webForm = new AuthWebForm(Path.of("target/stubs"), AuthWebForm.PORT);
        System.out.println("device-registration form on https://127.0.0.1:" + AuthWebForm.PORT + "/xjs_standart");

        Path drivers = Path.of(System.getProperty("ccs.drivers", "stubs/ccs/drivers.json"));
        new CcsServer(drivers, CcsServer.PORT);
        System.out.println("CCS server on 127.0.0.1:" + CcsServer.PORT + ", drivers " + drivers);

        Path cards = Path.of(System.getProperty("bank.cards", "stubs/bank/cards.txt"));
        new BankHost(cards, BankHost.PORT);
        System.out.println("card terminals' bank host on 127.0.0.1:" + BankHost.PORT + ", cards " + cards);

        WebServer web = new WebServer(WebServer.PORT);
        System.out.println("HTTP server on 127.0.0.1:" + WebServer.PORT);

        new MapServer(web, webForm, Path.of("stubs/map"));
        System.out.println("the map file on http://127.0.0.1:" + WebServer.PORT + "/map/<name>.map (stubs/map),"
                + " the online map's tiles on https://tile.openstreetmap.org");

        AvlServer avl = new AvlServer(AvlServer.PORT);
        System.out.println("dispatch (AVL) server on UDP 127.0.0.1:" + AvlServer.PORT);
        System.out.println(AvlServer.HELP);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                System.out.println("[avl] " + avl.command(line));
            } catch (RuntimeException e) {
                System.out.println("[avl] " + e + "\n" + AvlServer.HELP);
            }
        }
        Thread.currentThread().join();
    }
}
