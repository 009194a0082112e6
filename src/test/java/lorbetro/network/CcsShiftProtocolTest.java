/*
 * Exercises the hardware taximeter's exchange with a local CcsServer, using requests built the way
 * the key, tariff, continue and paycheck screens build them. Answers arrive through three proxy
 * listeners that all add to one replies queue. Here reply() casts the very next item without
 * skipping, so each request must yield exactly one callback before the following read. Accepted or
 * doubled paychecks produce no callback, so the paycheck test watches PaycheckContainer and the
 * CCS_COMMAND_HANDLER log through ShadowLog instead. Each test gets a fresh server from setUp, so
 * the registration state does not carry between tests.
 */
package lorbetro.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import lorbetro.cache.PaycheckContainer;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.Kenndaten;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.integration.XBT_Integration;
import lorbetro.integration.XBT_Interface;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShift;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TariffVerificationRequest;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.network.interfaces.LCardInterface;
import standins.CcsServer;
import standins.Taximeter;

/**
 * The hardware taximeter's CCS exchange through TcpCommandHandler, against the CCS stand-in: a
 * driver key registers its driver once the taximeter holds the driver's tariffs (22: 11, 35: 1
 * until then); a paycheck is accepted once, a repeat is a double, a taximeter clock an hour off
 * ends the shift; continuing a shift needs the confirmed shift's driver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CcsShiftProtocolTest {

    /**
     * Every listener adds here. The paycheck test also uses it to prove that no callback has come.
     */
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    private CcsServer server;

    @Before
    public void setUp() throws Exception {
        // The real port is read back through getPort, so the client follows whatever port the
        // server took.
        server = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        XBTConfig.CCS_SERVER_IP = "127.0.0.1";
        XBTConfig.CCS_SERVER_PORT = server.getPort();
        XBTConfig.IMEI = "imei-11";
        TcpCommandHandler.setDriverRegistrationInterface(listener(DriverRegistrationInterface.class));
        // The wrong-time answer reaches the test only as the method name "wrongTime" in this
        // queue, whichever of these listeners delivers it.
        TcpCommandHandler.setLCardInterface(listener(LCardInterface.class));
        XBT_Integration.setInterface(listener(XBT_Interface.class));
    }

    @After
    public void tearDown() throws Exception {
        TcpCommandHandler.removeDriverRegistrationInterface();
        TcpCommandHandler.removeLCardInterface();
        XBT_Integration.setInterface(null);
        CcsSender.disconnect();
        server.close();
    }

    @Test
    public void driverKeyRegistersItsDriverOnceTheTaximeterHasItsTariffs() throws Exception {
        // The tariff check answers 666 before any driver has registered on this unit. After
        // registration the same CRC "0" gives 1.
        assertEquals(666, verify("0").ANSWER);
        // Key 5999 is not in the drivers file, so registration is refused with 1.
        assertEquals(1, start("5999", "0").VALIDATION_STATUS);

        // Key 5001 is known, but CRC "0" does not match its tariffs, so status 11 comes back with
        // TARIFF to write to the taximeter.
        StartDriverSessionResponse write = start("5001", "0");
        assertEquals(11, write.VALIDATION_STATUS);
        // the taximeter's tariff CRC once the app has written TARIFF to it
        String tariffs = new String(Base64.getDecoder().decode(write.TARIFF), UTF_8).replace("\0", "");
        String crc = String.valueOf(Taximeter.crc16(tariffs.getBytes(UTF_8)));

        // With the CRC that Taximeter.crc16 gives for those tariffs, the same key registers with
        // status 0.
        StartDriverSessionResponse started = start("5001", crc);
        assertEquals(0, started.VALIDATION_STATUS);
        assertEquals("101", started.DRIVER_NUMBER);
        assertEquals("Anna Berzina", started.DRIVER_NAME);

        // Once a driver is registered, a stale CRC gets ANSWER 1 with the same TARIFF and both
        // tariff records, while the matching CRC gets 0.
        TariffVerificationResponse changed = verify("0");
        assertEquals(1, changed.ANSWER);
        assertEquals(write.TARIFF, changed.TARIFF);
        assertEquals(2, changed.TARIFF_DATA.size());
        assertEquals(0, verify(crc).ANSWER);
    }

    @Test
    public void paycheckIsAcceptedOnceAndAWrongTaximeterClockEndsTheShift() throws Exception {
        // Both first sends use the current time, so the clock check passes and only the
        // double-paycheck rule is exercised.
        LocalDateTime now = LocalDateTime.now();
        sendPaycheck(42, now);
        // sendPaycheck caches the paycheck before sending it; its removal from the container is
        // the only sign that the answer was accepted.
        await(() -> PaycheckContainer.get(42) == null);
        assertEquals(0, logged("Double paycheck"));

        // sent again, as the batch does when the answer was lost
        sendPaycheck(42, now);
        // The repeat is counted in the log, not answered with a callback, so the queue stays
        // empty.
        await(() -> logged("Double paycheck") == 1);
        assertTrue("no wrong time so far", replies.isEmpty());

        // The same date with an end time one hour earlier is enough to produce the wrongTime
        // callback, and the cached paycheck 43 is removed as well.
        sendPaycheck(43, now.minusHours(1));
        assertEquals("wrongTime", replies.poll(10, TimeUnit.SECONDS));
        assertNull(PaycheckContainer.get(43));
    }

    @Test
    public void continuingNeedsTheConfirmedShiftsDriver() throws Exception {
        // Before any confirmed shift, continuing by key gives status 3.
        assertEquals(3, proceed(3, "101", null).VALIDATION_STATUS);

        // No KENNDATEN is sent, so no CRC can mismatch, and registration returns 0 where CRC "0"
        // earlier gave 11.
        assertEquals(0, start("5001", null).VALIDATION_STATUS);
        TcpCommandHandler.CONFIRM_DRIVER_SESSION(0.0);
        assertEquals(0, reply(ConfirmDriverSessionResponse.class).VALIDATION_STATUS);

        // A different driver gets 1, a wrong PIN gets 1, and the confirmed driver's right PIN gets
        // 0.
        assertEquals(1, proceed(3, "102", null).VALIDATION_STATUS);
        assertEquals(1, proceed(1, "101", "0000").VALIDATION_STATUS);
        assertEquals(0, proceed(1, "101", "1234").VALIDATION_STATUS);

        // By key (REG_TYPE 3) no PIN is needed; the reply carries the shift's driver and car.
        ContinueDriverShiftResponse continued = proceed(3, "101", null);
        assertEquals(0, continued.VALIDATION_STATUS);
        assertEquals("101", continued.DRIVER_NUMBER);
        assertEquals("AB-1234", continued.CAR_NUMBER);
    }

    // as DriverRegistrationKeyActivity fills it: the key (parameter 262) and the taximeter's data
    private StartDriverSessionResponse start(String key, String actualCrc) throws InterruptedException {
        // KENNDATEN is attached only when a CRC is given, so a null CRC sends the request without
        // it.
        StartDriverSession request = new StartDriverSession();
        request.IMEI = XBTConfig.IMEI;
        request.REG_TYPE = 3;
        request.DRIVER_NUMBER = key;
        if (actualCrc != null) {
            request.KENNDATEN = new Kenndaten();
            request.KENNDATEN.ACTUAL_CRC = actualCrc;
        }
        TcpCommandHandler.START_DRIVER_SESSION(request);
        return reply(StartDriverSessionResponse.class);
    }

    // as TariffVerificationActivity fills it, with the taximeter's tariff CRC
    private TariffVerificationResponse verify(String actualCrc) throws InterruptedException {
        TariffVerificationRequest request = new TariffVerificationRequest();
        request.IMEI = XBTConfig.IMEI;
        request.ACTUAL_CRC = actualCrc;
        TcpCommandHandler.VERIFY_TARIFF(request);
        return reply(TariffVerificationResponse.class);
    }

    // as DriverShiftContinuePin (REG_TYPE 1) and DriverShiftContinueKeyActivity (3, with the
    // taximeter's driver number) fill it
    private ContinueDriverShiftResponse proceed(int regType, String driver, String pin)
            throws InterruptedException {
        // IS_PIN_CODE follows whether a PIN was passed, so a null pin sends false with a null
        // PIN_CODE.
        ContinueDriverShift request = new ContinueDriverShift();
        request.IMEI = XBTConfig.IMEI;
        request.REG_TYPE = regType;
        request.IS_PIN_CODE = pin != null;
        request.DRIVER_NUMBER = driver;
        request.PIN_CODE = pin;
        TcpCommandHandler.CONTINUE_DRIVER_SHIFT(request);
        return reply(ContinueDriverShiftResponse.class);
    }

    // a paycheck ended at the taximeter's time, cached and sent as PaycheckActivity does
    private static void sendPaycheck(int receipt, LocalDateTime taximeterTime) {
        // The date and the end time are the only clock fields the paycheck carries, at minute
        // resolution. Caching comes before sending so that the container can show the answer.
        Paycheck paycheck = new Paycheck();
        paycheck.RECEIPT_NUM = receipt;
        paycheck.DATE = taximeterTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        paycheck.END_TIME = taximeterTime.format(DateTimeFormatter.ofPattern("HH:mm"));
        PaycheckContainer.update(paycheck);
        CcsSender.getCcsConnection().sendData(TcpCommandHandler.makePAYCHECK(paycheck, false));
    }

    /**
     * Counts every captured log entry under this tag whose message contains the text, so repeated
     * messages are each counted.
     */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER").stream()
                .filter(l -> l.msg.contains(text)).count();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart (about 10 seconds), then asserts once more; a
        // condition still false fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue("no answer from the CCS stand-in", done.getAsBoolean());
    }

    /**
     * Takes the next item whatever it is. A callback of another type, or a name string, makes the
     * cast throw ClassCastException.
     */
    private <T> T reply(Class<T> type) throws InterruptedException {
        Object r = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply from the CCS stand-in", r);
        return type.cast(r);
    }

    // each callback's argument (or its name, when it has none) goes to replies
    private <T> T listener(Class<T> type) {
        // Returning null from every call fits callbacks that return void; a one-argument callback
        // records its argument, any other its method name.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> {
                    replies.add(a != null && a.length == 1 ? a[0] : m.getName());
                    return null;
                }));
    }
}
