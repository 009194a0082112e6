package lorbetro.dev.pos.fdd200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import belmeria.ui.WelcomeScreen;
import belmeria.ui.driverreg.DriverRegConfirmationActivity;
import belmeria.ui.driverreg.DriverRegistrationActivity;
import belmeria.ui.driverreg.DriverRegistrationCardActivity;
import belmeria.ui.driverreg.DriverUnregisterActivity;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.JobHost;
import dalrotro.xtaxi.R;
import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fdd200.ui.D200LoyaltyCardActivity;
import lorbetro.dev.pos.fdd200.ui.D200VoidActivity;
import lorbetro.dev.pos.fdd200.ui.PurchaseActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.ecr3.ECR3Connection;
import standins.CcsServer;
import standins.D200;
import standins.HemsNative;
import standins.Printer;
import standins.Taximeter;

/**
 * The First Data D200's jobs (POS_TYPE 6, stubs/auth/company-d200.json) through the app's screens
 * as the program joins them: WelcomeScreen starts FdD200Service, whose ECR3 connection and HEMS
 * bridge reach the D200 stand-in (standins.HemsNative, the shadow of the native bridge, and
 * standins.D200), beside the box, taximeter, printer and CCS stand-ins. The host is JobHost's:
 * it starts what the app starts, returns results and runs the looper's clock 10x; the terminal's
 * socket runs on the wall clock. Each registration settles the terminal first
 * (D200SettlementActivity), as the code does before the audit.
 */
@RunWith(RobolectricTestRunner.class)
public class D200JobsTest extends JobHost {

    /**
     * The printer writes into printed with autoflush on, so tests can read its output as UTF-8
     * text at any point; printed.reset() drops earlier output.
     */
    private final Taximeter taximeter = new Taximeter();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Printer printer = new Printer(new PrintStream(printed, true, StandardCharsets.UTF_8));

    /** Signs in with the settings, puts the box, taximeter and printer beside the phone and runs WelcomeScreen. */
    private void start(String settingsFile) throws Exception {
        taximeter.command("tariff T1;1.5;0.8;0.25|T2;2.0;1.0;0.3"); // driver 101's: 22 answers 0 at once
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        signIn(settingsFile, "imei-d200", 0);
        receiptTemplate();
        startBox((b, cmd) -> cmd.port == 3 ? printer.frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));
        await(LogUploaderActivity.class); // no FTP stand-in
        tap(R.id.btn_skip);
    }

    /** Driver 101 registered with the PIN: the main screen. */
    private void registered() throws Exception {
        registered("stubs/auth/company-d200.json");
    }

    /**
     * Registers driver 101 with PIN 1234 and accepts the confirmation. With
     * company-d200-card.json, start leads to DriverRegistrationCardActivity instead, so those
     * tests call start directly.
     */
    private void registered(String settingsFile) throws Exception {
        start(settingsFile);
        await(DriverRegistrationActivity.class);
        ((EditText) top().findViewById(R.id.txt_driver)).setText("101");
        ((EditText) top().findViewById(R.id.txt_pin)).setText("1234");
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
    }

    /** A 5.2 km trip (5.66 EUR) at the cash desk: its PaycheckActivity. */
    private void trip() throws Exception {
        taximeter.command("start");
        taximeter.command("end 5.2");
        taximeter.command("paycheck");
        await(PaycheckActivity.class);
    }

    /** The card a person presents at the D200 once it waits for one. */
    private void present(String pan) throws Exception {
        // Waits for the D200's state to say it waits for a card before one is presented.
        await("the D200 waiting for a card", () -> d200().command("state").contains("waits for a card"));
        d200().command("card " + pan);
    }

    /**
     * null once HEMS has stopped, which the shift-end test waits for.
     */
    private static D200 d200() {
        return HemsNative.terminal();
    }

    @After
    public void tearDown() throws Exception {
        // ccs is set in start. If a test never got that far, there is no link or screen of its own
        // to close.
        if (ccs == null) return;
        closeScreens();
        FdD200Service.disconnect(); // the ECR3 socket and HEMS, as at the shift's end
        closeLink();
    }

    @Test
    public void shiftEndSettlesTheTerminalThenStopsItsService() throws Exception {
        registered();
        assertEquals(ECR3Connection.STATUS_CONNECTED, FdD200Service.getEcrConnectionStatus());
        // Drops what was printed during registration, so the receipt read below holds only the
        // shift-end output.
        printed.reset();

        tap(R.id.tab_shift);
        tap(R.id.btn_end_shift);
        await(DriverUnregisterActivity.class);
        tap(R.id.btn_unregister);
        assertEquals(0, awaitCcs(REPLY, 24).getInt("VALIDATION_STATUS")); // after the settlement and INI
        // An empty activity stack means the app has finished after the unregistration.
        await("the app's end", stack::isEmpty);
        String receipt = printed.toString(StandardCharsets.UTF_8);
        // The settlement receipt must carry the terminal ID D2000001 and the business-day close.
        assertTrue(receipt, receipt.contains("TERMINAL ID:        D2000001") && receipt.contains("Business day closed"));
        await("HEMS stopped", () -> d200() == null);
    }

    @Test
    public void restartedConnectionKeepsOneListenerOnItsHems() throws Exception {
        registered();
        // The static ecrConnection field is read by reflection; after a Stop and Start it must
        // report connected again.
        lv.welronor.ecremv.lib.android.ECR3Connection ecr = ReflectionHelpers.getStaticField(FdD200Service.class, "ecrConnection");
        ecr.Stop();
        // The HEMS listener list must still hold two entries, so the restart has not added the
        // connection's listener a second time.
        ecr.Start();
        assertEquals(ECR3Connection.STATUS_CONNECTED, FdD200Service.getEcrConnectionStatus());
        // FdD200Service's own and the connection's
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(ecr.Hems, "mListeners")).size());
    }

    @Test
    public void declinedCardIsRefusedThenAnApprovedOnesSlipGoesWithThePaycheck() throws Exception {
        registered();
        trip();
        tap(R.id.button_paycheck_credit_card);
        await(PurchaseActivity.class);
        // 4000000000000002 is refused with P005 and a DECLINED slip. The screen stays on
        // PurchaseActivity until cancel is tapped.
        present("4000000000000002");
        await("the refusal", () -> top() instanceof PurchaseActivity && text(R.id.txt_description).equals("P005 - Do not honour"));
        await("the declined slip", () -> printed.toString(StandardCharsets.UTF_8).contains("DECLINED"));
        tap(R.id.btn_cancel);

        await(PaycheckActivity.class);
        tap(R.id.button_paycheck_credit_card);
        // The approved card appears masked on the paycheck. On OK the paycheck goes to CCS as
        // message 25, with PAYMENT 2, the terminal ID and the slip in SALE_RCPT as Base64.
        present("4111111111111111");
        await("the card payment", () -> top() instanceof PaycheckActivity && text(R.id.txt_payment_method).equals("Paid by card"));
        assertEquals("411111******1111", text(R.id.text_paycheck_ccard));
        tap(R.id.button_paycheck_ok);
        JSONObject paycheck = awaitCcs(SENT, 25);
        assertEquals(2, paycheck.getInt("PAYMENT"));
        assertEquals("D2000001", paycheck.getString("TERMINAL_ID"));
        // The decoded slip must name the 5.66 EUR fare, APPROVED and the masked card number.
        String slip = new String(Base64.getDecoder().decode(paycheck.getString("SALE_RCPT")), StandardCharsets.UTF_8);
        assertTrue(slip, slip.contains("5.66 EUR") && slip.contains("APPROVED") && slip.contains("411111******1111"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
    }

    @Test
    public void paymentWhoseResultWasLostIsVoidedBeforeTheNextOne() throws Exception {
        registered();
        // the ECR3 connection's response and authorisation times (7 + 35 s) shortened: a lost result times out soon
        EcrConnection ecr = EcrConnection.getForWrapper(ReflectionHelpers.getStaticField(FdD200Service.class, "ecrConnection"));
        ecr.setResponseTimeout(1000);
        ecr.setAuthorisationTimeout(1000);
        trip();
        tap(R.id.button_paycheck_credit_card);
        await(PurchaseActivity.class);
        d200().command("lose");
        present("4111111111111111");
        await("no answer", () -> top() instanceof PurchaseActivity
                && text(R.id.txt_description).equals("E508 - Cannot get response from terminal"));
        assertTrue(XBTConfig.IS_PENDING);

        tap(R.id.btn_try_again); // a pending payment is voided first
        await(D200VoidActivity.class);
        tap(R.id.btn_ok);
        await("the void slip", () -> printed.toString(StandardCharsets.UTF_8).contains("Void"));
        // The D200's state must show the 5.66 sale voided, and the paycheck screen returns with
        // IS_PENDING cleared.
        assertTrue(d200().command("state"), d200().command("state").contains("5.66 voided"));
        await(PaycheckActivity.class);
        assertFalse(XBTConfig.IS_PENDING);
    }

    @Test
    public void cardRegistrationReadsTheDriversCardAtTheTerminal() throws Exception {
        start("stubs/auth/company-d200-card.json");
        await(DriverRegistrationCardActivity.class);
        tap(R.id.btn_register);
        await(D200LoyaltyCardActivity.class);
        // The driver's card is read at the D200 through D200LoyaltyCardActivity. CCS message 22
        // then carries REG_TYPE 2 and the card number as CARD_CODE, and the confirmation shows the
        // driver name CCS returned.
        present("6001000000000101");
        await(DriverRegConfirmationActivity.class);
        JSONObject sent = awaitCcs(SENT, 22);
        assertEquals(2, sent.getInt("REG_TYPE"));
        assertEquals("6001000000000101", sent.getString("CARD_CODE"));
        assertEquals("Anna Berzina", text(R.id.txt_driver));
    }

    @Test
    public void clientCardReadAtTheTerminalIsCheckedThenItsDiscountApplied() throws Exception {
        registered("stubs/auth/company-d200-cards.json");
        tap(R.id.btn_card_unified_process_1);
        tap(R.id.btn_mag_stripe);
        await(D200LoyaltyCardActivity.class);
        // Card 1003 is refused: a dialog shows the expiry message, and the CCS reply to message 1
        // has VALIDATION_STATUS 3.
        present("1003");
        await("the refusal", () -> dialogShows("3 - The card has expired"));
        assertEquals(3, awaitCcs(REPLY, 1).getInt("VALIDATION_STATUS"));
        tapInDialog("Close");

        tap(R.id.btn_mag_stripe);
        // Card 1001 passes: CCS message 48 carries it as Card, and the trip's discount becomes 15
        // percent.
        present("1001");
        await("the discount", () -> dialogShows("Discount applied")); // after CCS 1, 48 and the taximeter
        assertEquals("1001", awaitCcs(SENT, 48).getString("Card"));
        assertEquals(15.0, XBTConfig.tripRuntimeSettings.discountPerCent, 0.0);
    }

    @Test
    public void terminalsDialogsShowTheirOptionsAndTakeTheDriversAnswer() throws Exception {
        start("stubs/auth/company-d200-card.json");
        await(DriverRegistrationCardActivity.class);
        tap(R.id.btn_register);
        await("the D200 waiting for a card", () -> d200().command("state").contains("waits for a card"));

        d200().command("choose Application|VISA CREDIT|VISA DEBIT");
        tapInDialog("VISA DEBIT");
        await("the answer", () -> d200().command("state").endsWith("answer: VISA DEBIT"));
        d200().command("confirm Currency|Pay in EUR?|EUR|USD");
        tapInDialog("USD");
        await("the answer", () -> d200().command("state").endsWith("answer: USD"));
    }

    // ---- the terminal's dialogs ----

    /** Taps the button with that text in the dialog shown, once there is one. */
    private void tapInDialog(String label) throws Exception {
        // A one-element array lets the lambda pass the found button out, since a lambda cannot
        // assign a local variable.
        TextView[] button = new TextView[1];
        await("a dialog with " + label, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only dialogs that are showing and have a window are searched.
                if (d.isShowing() && d.getWindow() != null) {
                    button[0] = find(d.getWindow().getDecorView(), label);
                    if (button[0] != null) return true;
                }
            }
            return false;
        });
        // button[0] holds the view found by the last check that returned true.
        button[0].performClick();
    }

    private static boolean dialogShows(String text) {
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.getWindow() != null && find(d.getWindow().getDecorView(), text) != null);
    }

    /**
     * Depth-first search of the view tree for a shown TextView whose text equals the given one.
     * Buttons count too, since Button extends TextView. Returns the first match, or null.
     */
    private static TextView find(android.view.View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof android.view.ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
