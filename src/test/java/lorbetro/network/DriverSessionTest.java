/*
 * Checks the PIN registration of the soft taximeter against a local CcsServer and its drivers
 * file, in one fixed order. A wrong PIN is refused, and a get finds nothing. A right PIN starts a
 * session with the driver's car and tariffs, the confirm gives the same SHIFT_ID, and a get then
 * finds that session. Answers arrive through Recorder, which puts each response object, or a
 * string for connection trouble, into the replies queue. reply() casts the next item, so an
 * unexpected callback fails the test at that point.
 */
package lorbetro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lorbetro.config.XBTConfig;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSession;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import standins.CcsServer;

/**
 * The soft-taximeter PIN registration's CCS exchange, as SoftTaxRegistrationPinActivity and
 * SoftTaxConfirmationActivity make it through TcpCommandHandler and LCardServerConnection, against
 * the CCS stand-in and its drivers file: an unknown PIN is refused as "No driver"; a known one
 * starts a session with the driver's tariffs, confirm gives its shift, and only then does get find
 * the session (status 0 with a SHIFT_ID, the screen's test for a running shift).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriverSessionTest {

    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    private CcsServer server;

    @Before
    public void setUp() throws Exception {
        // The second argument is 0, and the client is pointed at the port that getPort reports.
        server = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        XBTConfig.CCS_SERVER_IP = "127.0.0.1";
        XBTConfig.CCS_SERVER_PORT = server.getPort();
        XBTConfig.IMEI = "imei-1";
        // Only the driver-registration listener is set, so every answer this test expects must
        // come through Recorder.
        TcpCommandHandler.setDriverRegistrationInterface(new Recorder());
    }

    @After
    public void tearDown() throws Exception {
        TcpCommandHandler.removeDriverRegistrationInterface();
        CcsSender.disconnect();
        server.close();
    }

    @Test
    public void pinStartsConfirmsAndFindsTheSession() throws Exception {
        // PIN 0000 does not match driver 101, and getStatus renders the code and text together as
        // "1 - No driver".
        TcpCommandHandler.START_DRIVER_SESSION(start("101", "0000"));
        StartDriverSessionResponse refused = reply(StartDriverSessionResponse.class);
        assertEquals("1 - No driver", refused.getStatus());

        // Before any confirmed session, the get answers 1.
        getSession();
        assertEquals(1, reply(GetDriverSessionResponse.class).VALIDATION_STATUS);

        TcpCommandHandler.START_DRIVER_SESSION(start("101", "1234"));
        StartDriverSessionResponse started = reply(StartDriverSessionResponse.class);
        assertEquals(0, started.VALIDATION_STATUS);
        assertEquals("Anna Berzina", started.DRIVER_NAME);
        assertEquals("AB-1234", started.CAR_NUMBER);
        // The first tariff of driver 101 in the drivers file is type 1 at 0.8 per km.
        assertEquals(1, started.TARIFF_DATA.get(0).TARIFF_TYPE);
        assertEquals(0.8, started.TARIFF_DATA.get(0).KM_PRICE, 0);

        // The confirm's shift id must equal the one the start reply already gave.
        TcpCommandHandler.CONFIRM_DRIVER_SESSION(0.0);
        ConfirmDriverSessionResponse confirmed = reply(ConfirmDriverSessionResponse.class);
        assertEquals(0, confirmed.VALIDATION_STATUS);
        assertEquals(started.SHIFT_ID, confirmed.SHIFT_ID);

        // Only after the confirm does the get report status 0 with the same shift, driver name and
        // both tariffs.
        getSession();
        GetDriverSessionResponse running = reply(GetDriverSessionResponse.class);
        assertEquals(0, running.VALIDATION_STATUS);
        assertEquals(started.SHIFT_ID, running.SHIFT_ID);
        assertEquals("Anna Berzina", running.DRIVER_NAME);
        assertEquals(2, running.TARIFF_DATA.size());
    }

    // as SoftTaxRegistrationPinActivity.startRegistration fills it
    private static StartDriverSession start(String driver, String pin) {
        // The same UID and REG_TYPE 1 are used for both the refused and the accepted start, so
        // only the PIN decides the outcome.
        StartDriverSession request = new StartDriverSession();
        request.IMEI = XBTConfig.IMEI;
        request.UID = "1";
        request.IS_PIN_CODE = true;
        request.REG_TYPE = 1;
        request.DRIVER_NUMBER = driver;
        request.PIN_CODE = pin;
        return request;
    }

    private static void getSession() {
        GetDriverSession request = new GetDriverSession();
        request.IMEI = XBTConfig.IMEI;
        request.UID = "1";
        TcpCommandHandler.GET_DRIVER_SESSION(request);
    }

    /**
     * Waits up to 10 seconds for the next item; a null fails with a message, and an item of the
     * wrong type throws on the cast.
     */
    private <T> T reply(Class<T> type) throws InterruptedException {
        Object r = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply from the CCS stand-in", r);
        return type.cast(r);
    }

    /**
     * Each response callback adds its argument, so the queue keeps the order of the answers.
     */
    private class Recorder implements DriverRegistrationInterface {
        public void startDriverSessionResponse(StartDriverSessionResponse r) { replies.add(r); }
        public void getDriverSessionResponse(GetDriverSessionResponse r) { replies.add(r); }
        public void terminateSessionResponse(TerminateDriverSessionResponse r) { replies.add(r); }
        public void continueSessionResponse(ContinueDriverShiftResponse r) { replies.add(r); }
        public void confirmDriverSessionResponse(ConfirmDriverSessionResponse r) { replies.add(r); }
        /**
         * Connection trouble is recorded as a string, so the next reply() throws on the cast
         * rather than waiting.
         */
        public void connectionProblem() { replies.add("connection problem"); }
        public void socketTimeout() { replies.add("socket timeout"); }
    }
}
