package belmeria.ui.driverreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belmeria.ui.WelcomeScreen;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.JobHost;
import dalrotro.xtaxi.R;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.inpas.ui.InpasSaleActivity;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import standins.BankHost;
import standins.BlueBox;
import standins.CcsServer;
import standins.HaleCardReader;
import standins.InpasTerminal;
import standins.Printer;
import standins.Taximeter;

/**
 * The card terminals' jobs on the box's port 2 through the app's screens as the program joins
 * them: a paycheck paid at the Inpas pinpad (company-inpas.json), whose authorization goes through
 * the phone's tunnel to the bank host, and the driver registered by a card swiped through the Hale
 * card reader (company-hale.json). The host is JobHost's: it starts what the app starts, returns
 * results and runs the looper's clock 10x; the taximeter already has driver 101's tariffs, so
 * CCS 22 answers 0 at once.
 */
@RunWith(RobolectricTestRunner.class)
public class InpasHaleJobsTest extends JobHost {

    private final Taximeter taximeter = new Taximeter();
    /**
     * Receipts are discarded because these tests check none.
     */
    private final Printer printer = new Printer(new PrintStream(OutputStream.nullOutputStream()));
    private BankHost bank;

    /** Signs in with the settings, puts the box, its taximeter, printer and terminal beside the phone, runs WelcomeScreen. */
    private void start(String settingsFile, BlueBox.Device terminal) throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        // 0 takes the place of HardwareTaximeterJobsTest's verifyTariff, so the tariff check stays
        // off.
        signIn(settingsFile, "imei-pos", 0);
        taximeter.command("tariff T1;1.5;0.8;0.25|T2;2.0;1.0;0.3"); // driver 101's
        // Port 3 goes to the printer, port 2 to the card terminal, and every other port to the
        // taximeter.
        startBox((b, cmd) -> cmd.port == 3 ? printer.frameReceived(b, cmd)
                : cmd.port == 2 ? terminal.frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));
        await(LogUploaderActivity.class); // no FTP server: skipped
        tap(R.id.btn_skip);
    }

    @After
    public void tearDown() throws Exception {
        if (ccs == null) return;
        closeScreens();
        closeLink();
        // Only the Inpas test creates a bank host.
        if (bank != null) bank.close();
    }

    @Test
    public void inpasSaleDeclinedThenApprovedPutsTheSlipIntoThePaycheck() throws Exception {
        bank = new BankHost(Path.of("stubs/bank/cards.txt"), 0);
        // The pinpad gets the port the bank host actually listens on, since it was created with 0.
        InpasTerminal pinpad = new InpasTerminal(bank.getPort());
        start("stubs/auth/company-inpas.json", pinpad); // the registration runs the pinpad's settlement first
        await(DriverRegistrationActivity.class);
        ((EditText) top().findViewById(R.id.txt_driver)).setText("101");
        ((EditText) top().findViewById(R.id.txt_pin)).setText("1234");
        // The fields are filled by setText instead of type(), and registration goes on from the
        // filled values.
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);

        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        taximeter.command("paycheck");
        tap(R.id.button_paycheck_credit_card); // on PaycheckActivity
        await(InpasSaleActivity.class);
        // The first card is declined. After btn_try_again, the second card is approved.
        pinpad.command("card 4000000000000002");
        await("the refusal", () -> text(R.id.txt_description).equals("DENIED"));
        tap(R.id.btn_try_again);
        pinpad.command("card 4111111111111111");
        await(PaycheckActivity.class);
        // Only the first six and last four digits of the card are shown.
        await("the card", () -> text(R.id.text_paycheck_ccard).equals("411111******1111"));
        tap(R.id.button_paycheck_ok);

        JSONObject paycheck = awaitCcs(SENT, 25);
        // A card payment is PAYMENT 2; cash is 1.
        assertEquals(2, paycheck.getInt("PAYMENT"));
        assertEquals(566, paycheck.getInt("FARE"));
        // SALE_RCPT is the pinpad's slip in Base64 with \r line breaks. Its 5.66 matches FARE 566.
        String slip = new String(Base64.getDecoder().decode(paycheck.getString("SALE_RCPT")));
        assertTrue(slip, slip.startsWith("SALE\rCard 411111******1111\rAmount 5.66\rAPPROVED 1000"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
    }

    @Test
    public void cardSwipedThroughTheHaleReaderRegistersItsDriver() throws Exception {
        HaleCardReader reader = new HaleCardReader(box);
        start("stubs/auth/company-hale.json", reader);
        await(DriverRegistrationCardActivity.class);
        tap(R.id.btn_register);
        await(HaleCardReaderActivity.class);
        // CARD_CODE is the part of the swiped track before '='.
        reader.command("card 6001000000000101=2512");
        await(DriverRegConfirmationActivity.class);
        JSONObject sent = awaitCcs(SENT, 22);
        // A card registration sends REG_TYPE 2; a driver key sends 3.
        assertEquals(2, sent.getInt("REG_TYPE"));
        assertEquals("6001000000000101", sent.getString("CARD_CODE"));
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
        assertTrue(taximeter.command("state").contains("status 3, driver 101"));
    }
}
