/*
 * Runs three Point terminal jobs through the app's screens: a declined card retried with an
 * approved one, a manual void followed by end of shift, and card registration followed by
 * prolonging the shift with the card. `start` builds CCS, the bank host and a terminal tied to the
 * bank's port, sets the tariff and signs in with a settings file. It then routes box frames by
 * port and skips the log upload screen. `registered`, `trip` and `payByCard` each leave the screen
 * the next one expects (main screen, then PaycheckActivity), so tests call them in that order.
 * Card steps wait for the terminal's own prompt before feeding a card.
 */
package lorbetro.dev.pos.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;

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
import belmeria.ui.driverreg.DriverRegistrationCardActivity;
import belmeria.ui.driverreg.DriverShiftContinueCard;
import belmeria.ui.driverreg.DriverUnregisterActivity;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.JobHost;
import dalrotro.xtaxi.R;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
import lorbetro.dev.pos.point.ui.InputRequestActivity;
import lorbetro.dev.pos.point.ui.LoyaltyProgressActivity;
import lorbetro.dev.pos.point.ui.ManualVoidActivity;
import lorbetro.dev.pos.point.ui.PointTransactionProgressActivity;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import standins.BankHost;
import standins.CcsServer;
import standins.PointTerminal;
import standins.Printer;
import standins.Taximeter;

/**
 * The Point card terminal's jobs (POS_TYPE 1 behind the box, stubs/auth/company-point*.json)
 * through the app's screens, with the box, taximeter, printer, Point terminal, bank host and CCS
 * stand-ins; the host is JobHost's (it starts what the app starts, returns results, runs the
 * looper's clock 10x). Registration already settles the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class PointJobsTest extends JobHost {

    private final Taximeter taximeter = new Taximeter();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Printer printer = new Printer(new PrintStream(printed, true, StandardCharsets.UTF_8));
    /**
     * Set only in `start`, so `tearDown` guards it with the `ccs` check.
     */
    private BankHost bank;
    private PointTerminal terminal;

    private void start(String settingsFile) throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        bank = new BankHost(Path.of("stubs/bank/cards.txt"), 0);
        // The terminal is given the bank's port, so its approvals and declines come from the
        // bank's card list.
        terminal = new PointTerminal("127.0.0.1", bank.getPort());
        taximeter.command("tariff T1;1.5;0.8;0.25|T2;2.0;1.0;0.3"); // driver 101's: 22 answers 0 at once
        signIn(settingsFile, "imei-point", 0);
        // Port 2 goes to the terminal, port 3 to the printer, and any other port to the taximeter.
        startBox((b, cmd) -> cmd.port == 2 ? terminal.frameReceived(b, cmd)
                : cmd.port == 3 ? printer.frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));
        await(LogUploaderActivity.class); // fails: no FTP server
        tap(R.id.btn_skip);
    }

    /** Driver 101 registered with the PIN: the main screen, the terminal settled on the way. */
    private void registered() throws Exception {
        start("stubs/auth/company-point.json");
        // Both conditions are needed: the settlement screen must have opened and the registration
        // screen must be on top again, or the typing would reach the settlement screen.
        await("the terminal's settlement", () -> opened.contains(BatchProgressActivity.class)
                && top() instanceof DriverRegistrationActivity);
        type(R.id.txt_driver, "101");
        type(R.id.txt_pin, "1234");
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
    }

    /** The 5.66 of the paycheck paid with that card at the terminal. */
    private void payByCard(String card) throws Exception {
        // Expects PaycheckActivity on top, as `trip` leaves it.
        tap(R.id.button_paycheck_credit_card);
        presentCard(card);
    }

    /**
     * Split from `payByCard` so that after a decline a second card can be presented without
     * tapping the paycheck button again.
     */
    private void presentCard(String card) throws Exception {
        await(PointTransactionProgressActivity.class);
        // The terminal's state is polled until it asks for the card with the amount, 5.66 EUR
        // here.
        await("the terminal asking for the card", () -> terminal.command("state").contains("Present the card 5.66 EUR"));
        terminal.command("card " + card);
    }

    /**
     * Ends on PaycheckActivity, the precondition for `payByCard`.
     */
    private void trip() throws Exception {
        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        taximeter.command("paycheck");
        await(PaycheckActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        // A null `ccs` means `start` never ran, so `bank` is null as well.
        if (ccs == null) return;
        closeScreens();
        closeLink();
        bank.close();
    }

    @Test
    public void declinedCardIsTriedAgainWithAnApprovedOneThatPaysThePaycheckWithItsSlip() throws Exception {
        registered();
        trip();
        payByCard("4000000000000002");
        // A decline keeps the progress screen on top, showing the bank's code and reason.
        await("the refusal", () -> top() instanceof PointTransactionProgressActivity
                && text(R.id.txt_description).equals("005 - declined insufficient funds"));
        // The declined slip is printed before the retry; the printer's lines end in \n.
        await("the declined slip", () -> printed.toString(StandardCharsets.UTF_8).contains("DECLINED\n005 declined"));
        // The retry goes straight back to presenting a card, so `presentCard` is used instead of
        // `payByCard`.
        tap(R.id.btn_try_again);

        presentCard("4111111111111111");
        // Point masks all digits but the last four, unlike First Data's six-and-four.
        await("the payment", () -> top() instanceof PaycheckActivity && text(R.id.text_paycheck_ccard).equals("************1111"));
        tap(R.id.button_paycheck_ok);
        JSONObject paycheck = awaitCcs(SENT, 25);
        assertEquals(2, paycheck.getInt("PAYMENT"));
        // The transaction id equals the auth code printed on the slip, 100001.
        assertEquals("100001", paycheck.getString("TRANSACT_ID"));
        assertEquals("PT000001", paycheck.getString("TERMINAL_ID"));
        String slip = new String(Base64.getDecoder().decode(paycheck.getString("SALE_RCPT")), StandardCharsets.UTF_8);
        // The slip sent to CCS separates its lines with \r, not the printer's \n.
        assertTrue(slip, slip.contains("\rAmount 5.66 EUR\rAuth code 100001\rSALE APPROVED\rCUSTOMER COPY\r"));
        // The merchant copy travels in its own field next to the customer copy.
        assertTrue(new String(Base64.getDecoder().decode(paycheck.getString("SALE_RCPT_CPY")), StandardCharsets.UTF_8)
                .contains("MERCHANT COPY"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
    }

    @Test
    public void manualVoidGoesToCcsAndTheShiftsEndSettlesTheTerminal() throws Exception {
        registered();
        trip();
        payByCard("4111111111111111");
        await("the payment", () -> top() instanceof PaycheckActivity && text(R.id.text_paycheck_ccard).equals("************1111"));
        tap(R.id.button_paycheck_ok);
        await(XXXTaxiActivity.class);

        ((NavigationView) top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_void, 0);
        await(InputRequestActivity.class); // the terminal asks for the transaction
        // 100001 is the sale's transaction number, the same one the first test sees as
        // TRANSACT_ID.
        type(R.id.txt_data_request, "100001");
        tap(R.id.btn_ok);
        await("the terminal asking for the card", () -> terminal.command("state").contains("Present the card 5.66 EUR"));
        terminal.command("card 4111111111111111");
        await("the void", () -> top() instanceof ManualVoidActivity && text(R.id.txt_transaction_state).contains("Voided"));
        await("the void slip", () -> printed.toString(StandardCharsets.UTF_8).contains("VOID APPROVED\nCUSTOMER COPY"));
        tap(R.id.btn_ok);
        // The void reaches CCS as message 27 with the voided transaction number and a success
        // flag.
        JSONObject voided = awaitCcs(SENT, 27);
        assertEquals("100001", voided.getString("TR_NUM"));
        assertTrue(voided.getBoolean("IS_SUCC"));
        assertEquals(0, awaitCcs(REPLY, 27).getInt("VALIDATION_STATUS"));

        await(XXXTaxiActivity.class);
        // Cleared so the report check sees only what the end of shift prints.
        printed.reset();
        tap(R.id.tab_shift);
        tap(R.id.btn_end_shift);
        await(DriverUnregisterActivity.class);
        tap(R.id.btn_unregister);
        assertEquals(0, awaitCcs(REPLY, 24).getInt("VALIDATION_STATUS"));
        String report = printed.toString(StandardCharsets.UTF_8);
        // After the only sale was voided, the settlement shows zero sales and a 0.00 total.
        assertTrue(report, report.contains("SETTLEMENT\n") && report.contains("Sales 0\nTotal 0.00 EUR\nSETTLED"));
        // After unregistering, the app closes every screen, which leaves the stack empty.
        await("the app's end", stack::isEmpty);
    }

    @Test
    public void driverRegistersAndContinuesWithTheCardTheTerminalReads() throws Exception {
        // These settings register the driver by card, so the registration screen with the card
        // button opens instead of the PIN one.
        start("stubs/auth/company-point-card.json");
        await(DriverRegistrationCardActivity.class);
        tap(R.id.btn_register);
        await(LoyaltyProgressActivity.class);
        await("the terminal asking for the card", () -> terminal.command("state").contains("Present the card"));
        terminal.command("card 6001000000000101");
        await(DriverRegConfirmationActivity.class);
        // The card registration reaches CCS as message 22 with REG_TYPE 2 and the card number the
        // terminal read.
        JSONObject sent = awaitCcs(SENT, 22);
        assertEquals(2, sent.getInt("REG_TYPE"));
        assertEquals("6001000000000101", sent.getString("CARD_CODE"));
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);

        tap(R.id.tab_shift);
        tap(R.id.btn_prolong_shift);
        await(DriverShiftContinueCard.class);
        tap(R.id.btn_prolong);
        await("the terminal asking for the card", () -> terminal.command("state").contains("Present the card"));
        terminal.command("card 6001000000000101");
        // Prolonging the shift sends message 28, and CCS answers with status 0.
        assertEquals(0, awaitCcs(REPLY, 28).getInt("VALIDATION_STATUS"));
        await(XXXTaxiActivity.class);
        // The PIN registration screen never opened on the card path.
        assertFalse(opened.contains(DriverRegistrationActivity.class));
    }
}
