/*
 * Runs one card sale from sign-in to CCS. It starts CCS, the bank host and a First Data terminal
 * wired to the bank's port, signs in with the First Data settings, and routes box frames by port:
 * 2 to the terminal, 3 to the printer, anything else to the taximeter. It then registers driver
 * 101, drives a trip to the paycheck and pays it by card. It checks the paycheck message CCS
 * receives (code 25), its decoded slip and CCS's reply.
 */
package lorbetro.dev.pos.fd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belmeria.ui.driverreg.DriverRegConfirmationActivity;
import belmeria.ui.driverreg.DriverRegistrationActivity;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.JobHost;
import dalrotro.xtaxi.R;
import lorbetro.dev.pos.fd.FirstDataCommandManager;
import lorbetro.dev.pos.fd.FirstDataParser;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import standins.BankHost;
import standins.CcsServer;
import standins.FirstDataTerminal;
import standins.Printer;
import standins.Taximeter;

/**
 * A card payment through the First Data ECR terminal (POS_TYPE 2, stubs/auth/company-firstdata.json)
 * from the paycheck screen, as the program joins it: the box, taximeter, printer, terminal, bank
 * host and CCS stand-ins, the registration (with the terminal's settlement), a trip, its paycheck
 * paid by card and kept by CCS. The host is JobHost's.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstDataSaleTest extends JobHost {

    private final Taximeter taximeter = new Taximeter();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Whatever the printer is sent lands in `printed` as UTF-8 text.
     */
    private final Printer printer = new Printer(new PrintStream(printed, true, StandardCharsets.UTF_8));
    private BankHost bank;

    @After
    public void tearDown() throws Exception {
        // `ccs` is the test's first assignment, so null means nothing was started and there is
        // nothing to close.
        if (ccs == null) return;
        closeScreens();
        // These are static calls, so the ping, the response timer and the destination index
        // outlive the test unless stopped and reset here.
        FirstDataCommandManager.stopEcrPing();
        FirstDataParser.stopResponseTimer();
        HemsConfig.ECR_DEST_IND = 0;
        closeLink();
        bank.close();
    }

    @Test
    public void paycheckPaidByCardCarriesTheBanksApprovalToCcs() throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        // The bank is read back through getPort and handed to the terminal, so the two are joined
        // through that port.
        bank = new BankHost(Path.of("stubs/bank/cards.txt"), 0);
        FirstDataTerminal terminal = new FirstDataTerminal(box, bank.getPort());
        signIn("stubs/auth/company-firstdata.json", "imei-fd", 0);
        receiptTemplate();
        taximeter.command("tariff T1;1.5;0.8;0.25|T2;2.0;1.0;0.3"); // driver 101's, so that 22 answers 0 at once
        // The handler returns whichever receiver answers the frame.
        startBox((b, cmd) -> cmd.port == 2 ? terminal.frameReceived(b, cmd)
                : cmd.port == 3 ? printer.frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));

        await(LogUploaderActivity.class);
        tap(R.id.btn_skip);
        await(DriverRegistrationActivity.class);
        type(R.id.txt_driver, "101");
        type(R.id.txt_pin, "1234");
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);

        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        taximeter.command("paycheck");
        tap(R.id.button_paycheck_credit_card); // on PaycheckActivity
        await(FirstDataTransactionActivity.class);
        // The card is only presented once the terminal's prompt reaches the screen; sent earlier,
        // it would arrive before the terminal asked for it.
        await("the terminal's request", () -> text(R.id.txt_transaction_state).equals("Insert/Swipe card"));
        terminal.command("card 4111111111111111");
        await(PaycheckActivity.class);
        // First Data masks the card's middle digits and keeps the first six and last four.
        await("the card", () -> text(R.id.text_paycheck_ccard).equals("411111******1111"));
        tap(R.id.button_paycheck_ok);

        JSONObject paycheck = awaitCcs(SENT, 25);
        assertEquals(2, paycheck.getInt("PAYMENT"));
        // The fare travels in hundredths: 566 is the 5.66 charged on the card.
        assertEquals(566, paycheck.getInt("FARE"));
        // The slip reaches CCS Base64-encoded and is decoded as UTF-8 before its lines are
        // searched.
        String slip = new String(Base64.getDecoder().decode(paycheck.getString("SALE_RCPT")), StandardCharsets.UTF_8);
        // The slip itself is the assertion message, so a failure shows the whole slip; one
        // expected word holds a non-ASCII character written as a Unicode escape.
        assertTrue(slip, slip.contains("AUT.KODS: 100001") && slip.contains("SUMMA:              5.66 EUR")
                && slip.contains("APSTIPRIN\u0100TS"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
        assertTrue(opened.contains(FirstDataBatchActivity.class)); // the registration settled the terminal first
    }
}
