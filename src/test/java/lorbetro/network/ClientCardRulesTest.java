package lorbetro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lorbetro.cache.PaycheckContainer;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.network.commands.CardUnifiedRequest;
import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.GetLoyaltyInfoRequest;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.LCardValidationStatus;
import lorbetro.network.commands.MobilityPaymentResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.VoucherRequest;
import lorbetro.network.commands.VoucherResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.network.interfaces.LCardInterface;
import lorbetro.network.interfaces.MobilityInterface;
import lorbetro.utils.DriverShiftInfo;
import standins.CcsServer;

/**
 * The rules the client-card and Mobility jobs rest on, as the card screens send CCS 1, 4, 15, 48,
 * 50 and 25 through TcpCommandHandler and read the replies, against the CCS stand-in's accounts
 * (stubs/ccs/cards.json): a card or Mobility payer short of the sum is refused, also once a paid
 * paycheck has taken its balance; an unknown (or expired) card is refused by each message; a
 * voucher serves one key only; and the soft taximeter takes a card's discount off the fare and
 * extras of the paycheck's total.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientCardRulesTest {

    /**
     * Separate queues keep card, Mobility and session replies apart, so one kind's callback is
     * never read as another's reply.
     */
    private final BlockingQueue<Object> cards = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> mobility = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> sessions = new LinkedBlockingQueue<>();
    private CcsServer server;

    @Before
    public void setUp() throws Exception {
        server = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        XBTConfig.CCS_SERVER_IP = "127.0.0.1";
        XBTConfig.CCS_SERVER_PORT = server.getPort();
        XBTConfig.IMEI = "imei-16";
        TcpCommandHandler.setLCardInterface(listener(LCardInterface.class, cards));
        // Validation and payment share one queue, so their replies are taken in the order the
        // commands were sent.
        TcpCommandHandler.setMobilityValidationInterface(listener(MobilityInterface.class, mobility));
        TcpCommandHandler.setMobilityPaymentInterface(listener(MobilityInterface.class, mobility));
        TcpCommandHandler.setDriverRegistrationInterface(listener(DriverRegistrationInterface.class, sessions));
    }

    @After
    public void tearDown() throws Exception {
        TcpCommandHandler.removeLCardInterface();
        TcpCommandHandler.removeMobilityValidationInterface();
        TcpCommandHandler.removeMobilityPaymentInterface();
        TcpCommandHandler.removeDriverRegistrationInterface();
        CcsSender.disconnect();
        server.close();
        // SoftTaximeter state is static; clearing it keeps the tariffs and discount of the
        // discount test out of the others.
        SoftTaximeter.clearTaximeter();
    }

    @Test
    public void cardOrMobilityPayerShortOfTheSumIsRefused() throws Exception {
        // the Mobility payer of the session's car, AB-1234, has 20.00
        StartDriverSession start = new StartDriverSession();
        start.IMEI = XBTConfig.IMEI;
        // A PIN session is needed so the server knows the session's car, whose Mobility payer is
        // charged.
        start.REG_TYPE = 1;
        start.IS_PIN_CODE = true;
        start.DRIVER_NUMBER = "101";
        start.PIN_CODE = "1234";
        TcpCommandHandler.START_DRIVER_SESSION(start);
        // Only the arrival of the session reply matters here; its content is not checked.
        assertNotNull(sessions.poll(10, TimeUnit.SECONDS));
        LCardValidationResponse mobilly = mobility(TcpCommandHandler.makeMOBILITY_VALIDATION(25.0), LCardValidationResponse.class);
        assertEquals("MOBILLY", mobilly.CARD_TYPE);
        // 25.00 asked against 20.00 held gives status 2.
        assertEquals(2, mobilly.VALIDATION_STATUS);
        assertEquals(0, mobility(TcpCommandHandler.makeMOBILITY_VALIDATION(15.0), LCardValidationResponse.class).VALIDATION_STATUS);
        // 15.00 fits within 20.00, and paying it leaves 5.00.
        MobilityPaymentResponse payment = mobility(TcpCommandHandler.makeMOBILITY_PAYMENT(15.0), MobilityPaymentResponse.class);
        assertEquals(0, payment.VALIDATION_STATUS);
        assertEquals(15.0, payment.AMOUNT, 0);
        // 5.00 left: no payment (MobilityPaymentStatus.NO_PAYMENT, which the payment screen waits on)
        assertEquals(4, mobility(TcpCommandHandler.makeMOBILITY_PAYMENT(15.0), MobilityPaymentResponse.class).VALIDATION_STATUS);

        // (a refused card's reply, with no CARD_TYPE, goes to the Mobility screen too, which ignores it)
        LCardValidationResponse shortCard = validate("1002", 2.41); // 2.00 on it
        // 2.41 against 2.00 held is short: status 2.
        assertEquals(2, shortCard.VALIDATION_STATUS);
        // The message carries the code before its text.
        assertEquals("2 - Not enough money on the card",
                LCardValidationStatus.getMessageByCode(RuntimeEnvironment.getApplication(), shortCard.VALIDATION_STATUS));
        // 48.00 fits within 50.00.
        LCardValidationResponse paying = validate("1001", 48.0); // 50.00 on it
        assertEquals(0, paying.VALIDATION_STATUS);
        assertTrue(paying.ALLOW_REGISTER);
        assertEquals("Riga Tours SIA", paying.OWNER);
        // a paycheck paid with it (PAYMENT 4) takes its total off: 2.00 are left
        Paycheck paid = new Paycheck();
        paid.RECEIPT_NUM = 16;
        paid.PAYMENT = 4;
        paid.CLIENT_CARD = "1001";
        // 50.00 − 48.00 leaves 2.00 on the card.
        paid.TOTAL_PRICE = 48.0;
        PaycheckContainer.update(paid);
        CcsSender.getCcsConnection().sendData(TcpCommandHandler.makePAYCHECK(paid, false));
        // Waits up to 10 s for the entry to go before the balance is checked. A check any earlier
        // could still see 50.00.
        for (int i = 0; i < 100 && PaycheckContainer.get(16) != null; i++) Thread.sleep(100);
        assertNull("CCS 25 answered", PaycheckContainer.get(16));
        // 2.41 is now short, while exactly 2.00 passes: a sum equal to the balance is enough.
        assertEquals(2, validate("1001", 2.41).VALIDATION_STATUS);
        assertEquals(0, validate("1001", 2.0).VALIDATION_STATUS);
    }

    @Test
    public void unknownOrExpiredCardIsRefusedByEachMessage() throws Exception {
        // no Mobility payer without a session's car
        assertEquals(1, mobility(TcpCommandHandler.makeMOBILITY_VALIDATION(1.0), LCardValidationResponse.class).VALIDATION_STATUS);
        // An unknown card gives 1.
        assertEquals(1, validate("9999", 0).VALIDATION_STATUS);
        assertEquals(3, validate("1003", 0).VALIDATION_STATUS); // expired on 31.12.2020

        GetLoyaltyInfoRequest info = new GetLoyaltyInfoRequest();
        info.IMEI = XBTConfig.IMEI;
        info.CARD_NUMBER = "9999";
        info.PERFORM_VALIDATION = true;
        TcpCommandHandler.GET_LOYALTY_INFO(info);
        GetLoyaltyInfoResponse unknown = reply(cards, GetLoyaltyInfoResponse.class);
        // getStatus gives the text alone, without the code LCardValidationStatus puts in front.
        assertEquals("The card was not found", unknown.getStatus(RuntimeEnvironment.getApplication()));
        assertEquals(1, unknown.VALIDATION_STATUS);

        // A card or a password is looked up. An unknown one of either gives 1, the expired card 3,
        // and a known password 0.
        assertEquals(1, unified("9999", null).ANSWER);
        assertEquals(1, unified(null, "moon").ANSWER);
        assertEquals(3, unified("1003", null).ANSWER);
        assertEquals(0, unified(null, "sun77").ANSWER);
    }

    @Test
    public void voucherServesOneKeyOnly() throws Exception {
        VoucherResponse used = voucher("VCH-5001", "key-1");
        assertEquals(0, used.Error);
        assertEquals(501, used.VoucherId);
        assertTrue(used.Voucher.isFixedPriceVoucher());
        assertEquals(1000, used.Voucher.FixPrice);
        // Repeating with the same key still succeeds, so a resent request for the same trip is not
        // refused.
        assertEquals(0, voucher("VCH-5001", "key-1").Error); // the same trip's request again

        VoucherResponse again = voucher("VCH-5001", "key-2");
        assertEquals("The voucher has already been used", again.getStatus(RuntimeEnvironment.getApplication()));
        // An unknown QR gives 1.
        assertEquals(1, voucher("VCH-0000", "key-2").Error);
        // key-2's refusal on VCH-5001 does not stop it using another voucher.
        assertEquals(0, voucher("VCH-5002", "key-2").Error);
    }

    @Test
    public void discountIsTakenOffTheFareAndExtrasOfTheTotal() {
        TariffDataJson t1 = new TariffDataJson();
        t1.BUSINES_NAME = "T1";
        t1.TARIFF_TYPE = 1;
        t1.BOARD_PRICE = 2.0;
        SoftTaximeter.initializeTariffs(new ArrayList<>(List.of(t1)));
        XBTConfig.driverShiftInfo = new DriverShiftInfo();
        XBTConfig.driverShiftInfo.driverNum = "101";
        XBTConfig.driverShiftInfo.shiftId = "1";

        // card 1001's DISCOUNT 0.15, as CardUnifiedRequestActivity gives it to the soft taximeter
        SoftTaximeter.setDiscount(15.0, "1001", 11);
        SoftTaximeter.startTrip();
        SoftTaximeter.setExtras(1.0);
        SoftTaximeter.setTips(0.5);
        Paycheck paycheck = SoftTaximeter.getPaycheck();
        // Amounts are in cents: 200 × 0.85 = 170.
        assertEquals(170, paycheck.FARE); // 2.00 less 0.30
        // FARE_WD holds only the fare's 30 taken off, not the 15 taken off the extras.
        assertEquals(30, paycheck.FARE_WD);
        // 100 × 0.85 = 85.
        assertEquals(85, paycheck.EXTRA); // 1.00 less 0.15
        assertEquals(50, paycheck.TIPS); // tips are the driver's, not discounted
        assertEquals(15.0, paycheck.CLIENT_DISCOUNT, 0);
        assertEquals("1001", paycheck.DISCOUNT_CARD);
        assertEquals(11, paycheck.DISCOUNT_ID);
        assertTrue(paycheck.isDiscountFare());
    }

    // as LoyaltyCardValidationActivity sends it
    private LCardValidationResponse validate(String card, double sum) throws InterruptedException {
        CcsSender.getCcsConnection().sendData(TcpCommandHandler.makeVALIDATE_CLIENT_CARD(card, sum));
        return reply(cards, LCardValidationResponse.class);
    }

    // as CardUnifiedRequestActivity fills it: a card's track or a password
    private CardUnifiedResponse unified(String card, String password) throws InterruptedException {
        CardUnifiedRequest request = new CardUnifiedRequest();
        request.IMEI = XBTConfig.IMEI;
        request.UID = "1";
        request.Card = card;
        request.Password = password;
        TcpCommandHandler.MAKE_UNIFIED_CARD_REQUEST(request);
        return reply(cards, CardUnifiedResponse.class);
    }

    // as CardUnifiedRequestActivity fills it: the scanned QR and the trip's key
    private VoucherResponse voucher(String qr, String key) throws InterruptedException {
        VoucherRequest request = new VoucherRequest();
        request.IMEI = XBTConfig.IMEI;
        request.UID = "1";
        request.Qr = qr;
        request.Key = key;
        TcpCommandHandler.MAKE_VOUCHER_REQUEST(request);
        return reply(cards, VoucherResponse.class);
    }

    // as MobilityValidationActivity and MobilityPaymentActivity send it
    private <T> T mobility(byte[] command, Class<T> type) throws InterruptedException {
        CcsSender.getCcsConnection().sendData(command);
        return reply(mobility, type);
    }

    /**
     * All three queues share this reply helper, and each caller names the queue its reply arrives
     * on.
     */
    private static <T> T reply(BlockingQueue<Object> replies, Class<T> type) throws InterruptedException {
        Object r = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply from the CCS stand-in", r);
        return type.cast(r);
    }

    // each callback's argument (or its name, when it has none) goes to the queue
    private <T> T listener(Class<T> type, BlockingQueue<Object> replies) {
        // As in the other tests, void callbacks only. Object's own methods are queued too, and
        // calls with several arguments record only the method name.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> {
                    replies.add(a != null && a.length == 1 ? a[0] : m.getName());
                    return null;
                }));
    }
}
