/*
 * Robolectric tests of the main screen's soft-taximeter panel. Setup signs in with
 * company-soft.json plus STAX_EPS 1.0, opens XXXTaxiActivity for driver 101's shift and switches
 * to the panel's tab. Robolectric does not run the activities the panel starts: started() takes
 * the next intent the application recorded, checks its class and builds that activity from it, so
 * each step of a flow is driven from the test. click() drains the main looper after each tap, so
 * the next line already sees that tap's effects.
 */
package lorbetro.dev.softtaximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.dev.softtaximeter.ui.ChooseTariffActivity;
import lorbetro.dev.softtaximeter.ui.SoftTaxManualPriceCorrection;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;

/**
 * What the driver sets by hand on the main screen's soft taximeter (company-soft.json with a price
 * correction of up to 1.00, STAX_EPS): the tariff, chosen in ChooseTariffActivity, and the price at
 * checkout, corrected in SoftTaxManualPriceCorrection.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftTaxManualInputTest {

    private Application app;
    private ActivityController<XXXTaxiActivity> screen;
    private View stax;

    @Before
    public void mainScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-5");
        // Added to the JSON before signIn, so the sign-in carries this correction limit.
        settings.addProperty("STAX_EPS", 1.0);
        MainScreenSetup.signIn(settings);
        ((XTaxiApplication) app).initXbtConfig();
        DriverShiftInfo shift = MainScreenSetup.driver101Shift();
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir()); // as WelcomeScreen does
        // setup() runs the activity through resume, so its views can pass the isShown() check in
        // click().
        screen = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
        click(screen.get().findViewById(R.id.tab_stax));
        stax = screen.get().findViewById(R.id.layout_stax); // other panels reuse some of its ids
    }

    @After
    public void exit() { // the soft taximeter is the process's: the next test finds it free, with no backup
        SoftTaximeter.clearTaximeter();
        SoftTaximeter.finishTrip();
        screen.pause().stop().destroy();
    }

    @Test
    public void tariffChosenByHandIsShownAndCharged() {
        // T1 is the tariff shown before any choice is made.
        assertEquals("Tariff: T1", text(R.id.txt_tariff_name));
        click(stax.findViewById(R.id.layout_tariff));
        Activity chooser = started(ChooseTariffActivity.class);
        ListView list = chooser.findViewById(R.id.tariff_list);
        // The view the adapter builds for position 1 is passed as the clicked view, with position
        // 1 and id 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // T2
        // Runs the work the pick posted before the chooser's state and the label are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
        assertEquals("Tariff: T2", text(R.id.txt_tariff_name));
        click(stax.findViewById(R.id.btn_start));
        // T2's boarding differs from the 1.50 that T1 charges in the other test.
        assertEquals("2.00", text(R.id.txt_fare)); // T2's boarding
    }

    @Test
    public void priceCorrectedAtCheckoutAndAnEmptyOneRefused() {
        // The trip is started and stopped at once, so its price is the boarding alone, 1.50, which
        // the correction screen shows prefilled.
        click(stax.findViewById(R.id.btn_start));
        click(stax.findViewById(R.id.btn_stop));
        click(stax.findViewById(R.id.btn_checkout));
        Activity correction = started(SoftTaxManualPriceCorrection.class);
        EditText price = correction.findViewById(R.id.txt_stax_price);
        assertEquals("1.50", price.getText().toString());

        View yes = button(correction, "Yes");
        price.setText("");
        click(yes);
        // The latest AlertDialog shown in the process; its text is read through the platform's
        // message view.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(correction.getString(R.string.msg_err_wrong_manual_price),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The refusal keeps the correction screen open for another try.
        assertFalse(correction.isFinishing());
        error.dismiss();

        // 2.30 is 0.80 above 1.50, inside the 1.00 that STAX_EPS allows.
        price.setText("2.30");
        click(yes);
        assertTrue(correction.isFinishing());
        // The corrected price becomes the checkout screen's total.
        Activity checkout = started(CheckoutActivity.class);
        assertEquals("2.30", ((TextView) checkout.findViewById(R.id.txt_total)).getText().toString());
    }

    private static View button(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text as a case-insensitive substring, and the first match
        // is taken; with no match, get(0) throws.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private Activity started(Class<? extends Activity> cls) {
        // getNextStartedActivity removes the intent it returns, so successive calls check the
        // starts in order; with none left it is null and getComponent() throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static void click(View v) {
        // isShown() requires the view and all its ancestors to be visible, so a view on a hidden
        // panel fails here.
        assertTrue(v + " is shown", v.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps closer than 1 s are ignored
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Looked up in the panel, not in the whole activity.
        return ((TextView) stax.findViewById(id)).getText().toString();
    }
}
