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
 * stubs/bank/cards.txt; the FTP server's user is the settings' FTP_LOGIN with their FTP_PASSW (or
 * -Dftp.password), its folder target/ftp; the payers' accounts of the mobile payments
 * -Dmobile.accounts, else stubs/mobile/accounts.txt; ClickTaxi's shared rides -Dclicktaxi.rides, else
 * stubs/clicktaxi/rides.json. Standard input is the dispatch server's console (AvlServer.HELP),
 * with the callback requests' (CallbackRequests.HELP), the MegaChat operator's (MegaChatServer.HELP)
 * and the payers' (MobilePayments.HELP).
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
        CallbackRequests callbacks = new CallbackRequests(web);
        System.out.println("callback requests on http://127.0.0.1:" + WebServer.PORT + CallbackRequests.PATH);
        System.out.println(CallbackRequests.HELP);

        MegaChatServer chat = new MegaChatServer(MegaChatServer.PORT);
        System.out.println("MegaChat server on 127.0.0.1:" + MegaChatServer.PORT);
        System.out.println(MegaChatServer.HELP);

        com.google.gson.JsonObject company = AuthServer.companySettings(settings);
        Path ftpHome = Path.of("target/ftp");
        new FtpHost(company.get("FTP_LOGIN").getAsString(), System.getProperty("ftp.password", company.get("FTP_PASSW").getAsString()), ftpHome, FtpHost.PORT);
        System.out.println("FTP server on 127.0.0.1:" + FtpHost.PORT + ", user " + company.get("FTP_LOGIN").getAsString() + ", folder " + ftpHome);

        Path accounts = Path.of(System.getProperty("mobile.accounts", "stubs/mobile/accounts.txt"));
        MobilePayments payments = new MobilePayments(accounts);
        new MtisServer(payments, MtisServer.PORT);
        System.out.println("MTIS server on 127.0.0.1:" + MtisServer.PORT + ", payers' accounts " + accounts);
        new PaymeServer(payments, web);
        System.out.println("PayMe on http://127.0.0.1:" + WebServer.PORT + PaymeServer.PATH);
        new PaytailorServer(payments, settings, webForm);
        System.out.println("Paytailor on https://paytailor.eu" + PaytailorServer.PATH);
        Path rides = Path.of(System.getProperty("clicktaxi.rides", "stubs/clicktaxi/rides.json"));
        new ClickTaxiServer(payments, rides, ClickTaxiServer.PORT);
        System.out.println("ClickTaxi server on 127.0.0.1:" + ClickTaxiServer.PORT + ", shared rides " + rides);
        System.out.println(MobilePayments.HELP);

        new MapServer(web, webForm, Path.of("stubs/map"));
        System.out.println("the map file on http://127.0.0.1:" + WebServer.PORT + "/map/<name>.map (stubs/map),"
                + " the online map's tiles on https://tile.openstreetmap.org");

        AvlServer avl = new AvlServer(AvlServer.PORT);
        System.out.println("dispatch (AVL) server on UDP 127.0.0.1:" + AvlServer.PORT);
        System.out.println(AvlServer.HELP);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.startsWith("callback")) {
                System.out.println("[callback] " + callbacks.command(line));
                continue;
            }
            if (line.startsWith("mchat")) {
                System.out.println("[megachat] " + chat.command(line));
                continue;
            }
            if (line.matches("(pay|refuse|payments)\\b.*")) {
                System.out.println("[payments] " + payments.command(line));
                continue;
            }
            try {
                System.out.println("[avl] " + avl.command(line));
            } catch (RuntimeException e) {
                System.out.println("[avl] " + e + "\n" + AvlServer.HELP);
            }
        }
        Thread.currentThread().join();
    }
}
