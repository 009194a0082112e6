package belmeria.ui.driverreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import belmeria.navigation.NavigationService;
import belmeria.ui.WelcomeScreen;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.JobHost;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberRequest;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.HistoryReceipt;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.dev.taximeter.ui.ReadDriverKeyActivity;
import lorbetro.dev.taximeter.ui.SetTipsActivity;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.config.XBTConfig;
import lorbetro.ui.GetPaycheckActivity;
import lorbetro.ui.LoyaltyQRReaderActivity;
import lorbetro.xbt.BluetoothCommand;
import standins.CcsServer;
import standins.Printer;
import standins.Taximeter;

/**
 * The hardware taximeter's jobs (TAX85 behind a FULL box, stubs/auth/company-tax85.json) through
 * the app's screens as the program joins them, with the box, taximeter and CCS stand-ins. The host
 * is JobHost's: it starts what the app starts, returns results, honours finishActivity and runs the
 * looper's clock 10x. The CCS exchange is read from TcpCommandHandler's log (SND: sent, MSG = got).
 * The log upload fails (no FTP server) and is skipped; a job that starts from a registered driver
 * has the driver's tariffs in the taximeter already, so that 22 answers 0 at once. The box's
 * port 3 is the printer's, its receipts kept in printed; the receipt template is the CMD 4 reply.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareTaximeterJobsTest extends JobHost {

    private static final String TARIFFS = "T1;1.5;0.8;0.25|T2;2.0;1.0;0.3"; // driver 101's, as CcsServer writes them

    private final long epoch = System.currentTimeMillis();
    private final Taximeter taximeter = new Taximeter();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Printer printer = new Printer(new PrintStream(printed, true, StandardCharsets.UTF_8));
    private int verifyTariff = 1;

    /** Signs in with the settings, puts the box and taximeter beside the phone and runs WelcomeScreen. */
    private void start(String settingsFile) throws Exception {
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        signIn(settingsFile, "imei-hw", verifyTariff);
        receiptTemplate();
        startBox((b, cmd) -> cmd.port == 3 ? printer.frameReceived(b, cmd) : taximeter.frameReceived(b, cmd));
    }

    /** Driver 101 registered with the PIN: the main screen. */
    private void registered() throws Exception {
        registered("stubs/auth/company-tax85.json");
    }

    private void registered(String settingsFile) throws Exception {
        taximeter.command("tariff " + TARIFFS);
        start(settingsFile);
        skipLogUpload();
        register("101", "1234");
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
    }

    /** A 5.2 km trip ended and paid in cash: its PaycheckActivity. */
    private void cashTrip() throws Exception {
        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        taximeter.command("paycheck");
        await(PaycheckActivity.class);
        tap(R.id.button_cash);
    }

    private void skipLogUpload() throws Exception {
        await(LogUploaderActivity.class);
        tap(R.id.btn_skip);
    }

    private void register(String driver, String pin) throws Exception {
        await(DriverRegistrationActivity.class);
        type(R.id.txt_driver, driver);
        type(R.id.txt_pin, pin);
        tap(R.id.btn_register);
    }

    @After
    public void tearDown() throws Exception {
        if (ccs == null) return; // no app was started
        closeScreens();
        closeLink();
        XBTConfig.tripRuntimeSettings = null; // a voucher's id: not into the next test
    }

    @Test
    public void pinRegistrationAfterAWrongPinOpensTheMainScreen() throws Exception {
        start("stubs/auth/company-tax85.json");
        skipLogUpload();
        register("101", "0000");
        await("the refusal", () -> text(R.id.txt_status).equals(app.getString(R.string.shift_start_01)));
        assertEquals(1, awaitCcs(REPLY, 22).getInt("VALIDATION_STATUS"));

        // the taximeter lacks the driver's tariffs (22: 11): the app writes them and starts over
        register("101", "1234");
        skipLogUpload();
        register("101", "1234");
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
        assertEquals(0, awaitCcs(REPLY, 23).getInt("VALIDATION_STATUS"));
        assertTrue(taximeter.command("state").contains("status 3, driver 101, tariff 1, tariffs \"" + TARIFFS + "\""));
    }

    @Test
    public void driverKeyRegistersItsDriverAndAnUnknownKeyIsRefused() throws Exception {
        taximeter.command("tariff " + TARIFFS);
        start("stubs/auth/company-tax85-key.json");
        skipLogUpload();
        await(DriverRegistrationKeyActivity.class);
        taximeter.command("key 9999");
        tap(R.id.btn_register); // ReadDriverKeyActivity reads the key and is closed
        await("the refusal", () -> top() instanceof DriverRegistrationKeyActivity
                && text(R.id.txt_status).equals(app.getString(R.string.shift_start_01)));
        assertTrue(opened.contains(ReadDriverKeyActivity.class));

        taximeter.command("key 5001");
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        JSONObject sent = awaitCcs(SENT, 22);
        assertEquals(3, sent.getInt("REG_TYPE"));
        assertEquals("5001", sent.getString("DRIVER_NUMBER"));
        assertEquals("101", awaitCcs(REPLY, 22).getString("DRIVER_NUMBER"));
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
        assertTrue(taximeter.command("state").contains("status 3, driver 101"));
    }

    @Test
    public void cashCheckoutWithTipsIsKeptByCcsAndTheTariffsChecked() throws Exception {
        registered();
        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        await("the fare", () -> text(R.id.txt_total).equals("5.66")); // T1: 1.50 + 5.2 km x 0.80
        tap(R.id.btn_tips);
        await(SetTipsActivity.class);
        type(R.id.txt_tips, "1");
        tap(R.id.btn_ok);
        await(CheckoutActivity.class);
        await("the total with tips", () -> text(R.id.txt_total).equals("6.66"));

        taximeter.command("paycheck");
        tap(R.id.button_cash); // on PaycheckActivity
        tap(R.id.button_paycheck_ok);
        JSONObject paycheck = awaitCcs(SENT, 25);
        assertEquals(566, paycheck.getInt("FARE"));
        assertEquals(100, paycheck.getInt("TIPS"));
        assertEquals(1, paycheck.getInt("PAYMENT"));
        assertFalse(paycheck.getBoolean("IS_BATCH"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
        await(XXXTaxiActivity.class);

        // 5 s after a paycheck the main screen has the taximeter's tariffs checked (PRM_VERIFY_TARIFF):
        // TariffVerificationActivity asks CCS 35 and closes on its answer
        assertEquals(0, awaitCcs(REPLY, 35).getInt("ANSWER"));
        await(XXXTaxiActivity.class);
    }

    @Test
    public void receiptIsPrintedOnceThePrinterHasPaperAgain() throws Exception {
        registered();
        cashTrip();
        printer.command("paper out");
        tap(R.id.button_paycheck_print);
        await(PrintActivity.class);
        await("the error", () -> text(R.id.txt_description).equals("10 - Printer is out of paper"));
        assertEquals("", printed.toString(StandardCharsets.UTF_8));

        printer.command("paper in");
        tap(R.id.btn_try_again);
        await(PaycheckActivity.class);
        String receipt = printed.toString(StandardCharsets.UTF_8);
        for (String line : new String[] {"Receipt no.                1", "Distance, km             5.2",
                "TOTAL               5.66 EUR", "Paid in cash"}) {
            assertTrue(line + " in " + receipt, receipt.contains("\n" + line + "\n"));
        }
        assertFalse(receipt.contains("COPY") || receipt.contains("Paid by card"));
        tap(R.id.button_paycheck_ok);
        assertEquals(0, awaitCcs(SENT, 25).getInt("PRINT_RESULT"));
        assertEquals(0, awaitCcs(REPLY, 35).getInt("ANSWER")); // the tariff check, not into the next test
    }

    @Test
    public void printingInXtaximeterModeWithoutItsServiceShowsTheError() throws Exception {
        registered();
        cashTrip();
        PrinterController.setMode("dalrotro.belmeria"); // a package that prints through XTaximeter, not bound here
        tap(R.id.button_paycheck_print);
        await(PrintActivity.class);
        await("the error", () -> text(R.id.txt_description).equals("1666 - XTaximeter service is not connected"));
        assertEquals("", printed.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void receiptHistoryShowsTheNewestPaycheckAndPrintsItsCopy() throws Exception {
        registered();
        cashTrip();
        tap(R.id.button_paycheck_ok);
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
        assertEquals(0, awaitCcs(REPLY, 35).getInt("ANSWER")); // the tariff check closes on its answer
        await(XXXTaxiActivity.class);

        tap(R.id.tab_shift);
        tap(R.id.btn_paychecks);
        assertEquals(0, awaitCcs(SENT, 26).getInt("OFFSET"));
        await(HistoryReceipt.class);
        assertEquals("1", text(R.id.text_paycheck_check_no));
        assertEquals("5.66", text(R.id.text_paycheck_fare));
        tap(R.id.button_paycheck_print);
        await("the copy", () -> printed.toString(StandardCharsets.UTF_8).contains("\n          COPY\n"));

        await(HistoryReceipt.class);
        int logged = ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER").size();
        tap(R.id.btn_paycheck_prev);
        assertEquals(-1, awaitCcs(SENT, 26, logged).getInt("OFFSET"));
        await("no receipt", () -> top() instanceof GetPaycheckActivity
                && text(R.id.txt_description).equals("The receipt is not available."));
    }

    @Test
    public void voucherScannedOnTheMainScreenSetsItsTariffStep() throws Exception {
        MainScreenSetup.installScanner(app);
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage("com.google.zxing.client.android"); // as IntentIntegrator asks it
        registered("stubs/auth/company-tax85-cards.json");

        tap(R.id.btn_card_unified_process_1);
        await(LoyaltyQRReaderActivity.class); // the voucher, the only way, is scanned at once
        shadowOf(top()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "VCH-5003"));
        // its tariff CRC is the taximeter's: the voucher's step is written
        await("the tariff step", () -> taximeter.command("state").contains("driver 101, tariff 2,"));
    }

    @Test
    public void paycheckAtAWrongTaximeterTimeEndsTheShiftByForce() throws Exception {
        verifyTariff = 0; // the check would open over DriverForcedTermination and take its taximeter answers
        registered();
        taximeter.command("time 30");
        taximeter.command("start");
        taximeter.command("end 5.2");
        await(CheckoutActivity.class);
        taximeter.command("paycheck");
        await(PaycheckActivity.class);
        tap(R.id.button_cash);
        tap(R.id.button_paycheck_ok);
        assertEquals(3, awaitCcs(REPLY, 25).getInt("ANSWER"));
        await(DriverForcedTermination.class);
        assertEquals(0, awaitCcs(REPLY, 24).getInt("VALIDATION_STATUS"));
        await("the app's end", stack::isEmpty);
        assertTrue(taximeter.command("state").contains("status 0, driver 0"));
        // the paycheck's tariff check runs 5 s after it, on a thread of its own: not into the next test
        await("the tariff check", () -> ShadowLog.getLogsForTag("XTAXI").stream()
                .anyMatch(l -> l.msg.contains("verify tariff thread execution")));
    }

    @Test
    public void shiftContinuesAfterABreakThenItsEndEndsTheApp() throws Exception {
        registered();
        tap(R.id.tab_shift);
        tap(R.id.btn_prolong_shift);
        await(DriverShiftContinuePin.class);
        type(R.id.txt_driver, "101");
        type(R.id.txt_pin, "1234");
        tap(R.id.btn_prolong);
        assertEquals(0, awaitCcs(REPLY, 28).getInt("VALIDATION_STATUS"));
        await(XXXTaxiActivity.class); // the taximeter's shift was ended (function 1) and opened again
        assertTrue(box.received().stream().anyMatch(c -> c.port == 4 && c.data[5] == 0 && c.data[6] == 4)); // 00 04
        assertTrue(taximeter.command("state").contains("status 3, driver 101"));

        tap(R.id.btn_end_shift);
        await(DriverUnregisterActivity.class);
        tap(R.id.btn_unregister);
        assertEquals(0, awaitCcs(REPLY, 24).getInt("VALIDATION_STATUS"));
        await("the app's end", stack::isEmpty);
        assertTrue(taximeter.command("state").contains("status 0, driver 0"));
    }

    @Test
    public void taximeterStatusBeforeCcsAnswersOffersRetryOnTheKeyScreen() throws Exception {
        taximeter.command("tariff " + TARIFFS);
        start("stubs/auth/company-tax85-key.json");
        skipLogUpload();
        await(DriverRegistrationKeyActivity.class);
        taximeter.command("key 5001");
        tap(R.id.btn_register);
        await(DriverRegConfirmationActivity.class);
        tap(R.id.btn_accept);
        await(XXXTaxiActivity.class);
        tap(R.id.tab_shift);
        tap(R.id.btn_prolong_shift);
        await(DriverShiftContinueKeyActivity.class);

        box.send((byte) 4, new byte[] {1, 3, 0}); // the taximeter's status: free
        await("the wrong-driver message", () -> text(R.id.txt_status).equals(app.getString(R.string.msg_err_wrong_driver)));
        assertTrue(top().findViewById(R.id.btn_retry).isShown());
    }

    @Test
    public void calibratorLogsGpsAgainstTaximeterDistanceAtCcs() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        registered();
        await("the GPS service", () -> services.stream().anyMatch(s -> s.get() instanceof NavigationService));
        // a fix at speed with enough satellites starts the stretch (CAL_CONFIG): the taximeter's distance is read
        gps(56.9500, 24.1100, 81);
        await("the distance at the start", () -> ShadowLog.getLogsForTag("Calibrator").stream()
                .anyMatch(l -> l.msg.contains("Total tax km = 123456")));
        taximeter.command("start");
        taximeter.command("end 0.7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the GPS service's interval
        gps(56.9520, 24.1200, 70); // 648 m on, past MIN_VER_DISTANCE: the distance is read again
        JSONObject log = awaitCcs(SENT, 40);
        float[] metres = new float[1];
        Location.distanceBetween(56.9500, 24.1100, 56.9520, 24.1200, metres);
        assertEquals(metres[0] / 1000, log.getDouble("KM_GPS"), 1e-6);
        assertEquals(0.7, log.getDouble("KM_TAX"), 1e-9);
        assertEquals(12345.6, log.getDouble("TAX_START_KM"), 1e-9);
        assertEquals(12346.3, log.getDouble("TAX_FINAL_KM"), 1e-9);
        assertEquals(56.9520, log.getDouble("FINAL_LAT"), 1e-9);
        assertEquals(0, awaitCcs(REPLY, 40).getInt("ANSWER"));
    }

    @Test
    public void paycheckPrintedWhileThePhoneWasAwayGoesWithTheNextRegistrationsBatch() throws Exception {
        // before the phone links: a shift of driver 101 and a trip whose paycheck the box keeps
        taximeter.command("tariff " + TARIFFS);
        taximeter.frameReceived(box, BluetoothCommand.makeCommand((byte) 4, new WriteDriverNumberRequest((short) 101).getBytes()));
        taximeter.command("start");
        taximeter.command("end 5.2");
        taximeter.command("paycheck");

        start("stubs/auth/company-tax85.json"); // the taximeter's shift, no CCS shift: function 1 first
        skipLogUpload();
        JSONObject batch = awaitCcs(SENT, 25);
        assertTrue(batch.getBoolean("IS_BATCH"));
        assertEquals(566, batch.getInt("FARE"));
        assertEquals(0, awaitCcs(REPLY, 25).getInt("ANSWER"));
        await("CLA", () -> box.received().stream().anyMatch(c -> new String(c.data).equals("CLA")));
        register("101", "1234");
        await(DriverRegConfirmationActivity.class);
    }

    @Test
    public void tripRecordIsReadAsPaycheckParserReadsIt() {
        // trip 7, 15.00 EUR, receipt 42, ended at 14:45 on 15.03.2024, tariff list "1"
        String record = "02 0007 0E1E 01 0005DC 0000 007D 0E2D 0F 03 07E8 80 00 003C 0000 00D2 002A 0065 0001 01E240 05"
                + " 000000 0000 00C8 31FFFFFFFFFFFFFF 00";
        Paycheck ended = tripInfo(record).getPaycheck();
        assertEquals(1500, ended.FARE);
        assertEquals(0, ended.TIPS);
        assertEquals(42, ended.RECEIPT_NUM);
        assertEquals("1", ended.TARIFF_LIST);
        assertEquals("14:45", ended.END_TIME);
        assertEquals("15.03.2024", ended.DATE);

        Paycheck running = tripInfo(record.replace("0E2D 0F 03 07E8", "FFFF FF FF FFFF")).getPaycheck();
        assertEquals("", running.END_TIME);
        assertEquals("", running.DATE);
        assertFalse("no trip yet", tripInfo("").hasPaycheck());
    }

    /** The taximeter's answer to trip info (259) with this record, as TaximeterParser passes it on. */
    private static ReadTripInfoResponse tripInfo(String record) {
        String hex = ("04A7000103350000" + record).replace(" ", "");
        byte[] hale = new byte[hex.length() / 2];
        for (int i = 0; i < hale.length; i++) hale[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new ReadTripInfoResponse(hale, false);
    }

    /** A fix of the phone's GPS at 40 km/h with 8 satellites, timed by the looper's clock. */
    private void gps(double lat, double lon, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(40 / 3.6f);
        fix.setBearing(bearing);
        fix.setAccuracy(5);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        fix.setTime(epoch + SystemClock.elapsedRealtime());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
