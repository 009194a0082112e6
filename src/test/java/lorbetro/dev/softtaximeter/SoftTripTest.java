package lorbetro.dev.softtaximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.dev.taximeter.ui.CheckoutActivity;

/**
 * A soft (GPS) taximeter trip on the main screen with tariff T1 of CCS 22 (boarding 1.50, per km
 * 0.80, per minute 0.25): driving is charged by the km, standing by the minute.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftTripTest {

    private static final double[][] ROUTE = {{56.9496, 24.1052}, {56.9500, 24.1100}, {56.9520, 24.1200}, {56.9550, 24.1300}};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fix times are this wall time plus elapsedRealtime, so they move with Robolectric's clock.
     */
    private final long epoch = System.currentTimeMillis();
    private XXXTaxiActivity screen;
    private View stax;

    @Test
    public void tripChargesBoardingKilometresAndStandingTime() throws Exception {
        openMainScreen();

        gps(ROUTE[0], 40);
        click(R.id.tab_stax);
        stax = screen.findViewById(R.id.layout_stax); // other panels reuse some of its ids
        assertEquals("0.00", text(R.id.txt_fare));
        assertEquals("Tariff: T1", text(R.id.txt_tariff_name));
        click(R.id.btn_start);
        assertEquals("1.50", text(R.id.txt_fare));
        assertEquals("TARIFF", text(R.id.txt_status));

        float[] leg = new float[1];
        double metres = 0;
        for (int i = 1; i < ROUTE.length; i++) {
            // Six seconds of Robolectric's clock between fixes keeps them more than the 5 s apart
            // that the GPS service's filter wants.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            gps(ROUTE[i], 40);
            Location.distanceBetween(ROUTE[i - 1][0], ROUTE[i - 1][1], ROUTE[i][0], ROUTE[i][1], leg);
            metres += leg[0];
        }
        // standing in traffic a few metres on: the taximeter times it by the wall clock
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 0.00003° of latitude is about 3 m, and 0.5 km/h is close to standing.
        gps(new double[] {ROUTE[ROUTE.length - 1][0] + 0.00003, ROUTE[ROUTE.length - 1][1]}, 0.5);
        // The distance is shown in km to one decimal: 1234 m gives 12, then 1.2.
        assertEquals(String.valueOf(Math.round(metres / 100) / 10.0), text(R.id.txt_distance));
        String[] time = text(R.id.txt_total_time).split(":");
        int seconds = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        // T1 charges moving by the km and standing by the minute: at least the 2 s slept, at most the trip's time
        double fare = Double.parseDouble(text(R.id.txt_fare)), moving = 1.50 + 0.80 * metres / 1000;
        // The ±0.005 allows for the fare shown to two decimals. Two seconds of standing adds about
        // 0.008.
        assertTrue(fare + " after " + seconds + " s", fare >= moving + 0.25 * 2 / 60 - 0.005 && fare <= moving + 0.25 * seconds / 60 + 0.005);

        click(R.id.btn_stop);
        assertEquals("CHECKOUT", text(R.id.txt_status));
        click(R.id.btn_checkout);
        Intent checkout = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
    }

    @Test
    public void crawlingBelowTheKmPerMinuteRatioIsChargedByTheMinute() throws Exception {
        openMainScreen();
        gps(ROUTE[0], 0);
        click(R.id.tab_stax);
        stax = screen.findViewById(R.id.layout_stax);
        click(R.id.btn_start);
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        gps(new double[] {ROUTE[0][0] + 0.0018, ROUTE[0][1]}, 10); // 200 m on at 10 km/h: 0.17 km/min, under T1's 0.25/0.80
        String[] time = text(R.id.txt_total_time).split(":");
        int seconds = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        // At least the 3 s slept.
        assertTrue(seconds + " s", seconds >= 3);
        // Only boarding and the minute rate apply here: 6 s gives 1.50 + 0.025 = 1.525.
        assertEquals(1.50 + 0.25 * seconds / 60, Double.parseDouble(text(R.id.txt_fare)), 0.005);
    }

    /** The main screen of driver 101's shift, with the GPS service it starts. */
    private void openMainScreen() throws Exception {
        MainScreenSetup.signIn(MainScreenSetup.settings("company-soft.json", "imei-5"));
        ((XTaxiApplication) app).initXbtConfig();
        screen = MainScreenSetup.openWithGps(MainScreenSetup.driver101Shift());
        SoftTaximeter.finishTrip(); // free, as in a new process (the tests share its statics)
    }

    private void gps(double[] at, double kmh) {
        MainScreenSetup.gps(at[0], at[1], kmh, epoch + SystemClock.elapsedRealtime());
    }

    private void click(int id) {
        // Before the tab is opened stax is null, so the whole window is searched.
        View v = (stax != null ? stax : screen.getWindow().getDecorView()).findViewById(id);
        // A hidden view fails here with its id name, instead of a click that goes nowhere.
        assertTrue(screen.getResources().getResourceEntryName(id) + " is shown", v.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps closer than 1 s are ignored
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) stax.findViewById(id)).getText().toString();
    }
}
