/*
 * Robolectric tests of TemplateManager filling receipt templates. The templates are copied from
 * stubs/auth/templates into the templates folder of the app's data dir, under the names XBTConfig
 * points to. Setup fills one Paycheck that both tests share. Each test splits the filled receipt
 * at CR and checks whole lines, so both the padding and any leftover placeholder braces show up.
 */
package lorbetro.dev.taximeter.templates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.utils.AppPaths;

/**
 * The receipt templates as the auth server sends them (stubs/auth/templates, saved under the
 * app's data dir as CMD 4 saves them), filled by TemplateManager: lines end in CR.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TemplateFillTest {

    private final Paycheck paycheck = new Paycheck();

    @Before
    public void templates() throws Exception {
        Path dir = Path.of(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        AppPaths.setAppDataDir(dir.toString());
        Files.createDirectories(dir.resolve("templates"));
        // Files.copy throws if the target already exists.
        Files.copy(Path.of("stubs/auth/templates/101.tax"), dir.resolve("templates/TAX85_101_1.tax"));
        Files.copy(Path.of("stubs/auth/templates/104.tax"), dir.resolve("templates/RSO_1.tax"));
        XBTConfig.TAX_TEMPLATE = "TAX85_101_1.tax";
        XBTConfig.RSO_TEMPLATE = "RSO_1.tax";
        // With this currency set, the filled lines show EUR.
        XBTConfig.BASE_CURRENCY = "978";
        paycheck.RECEIPT_NUM = 42;
        paycheck.DISTANCE = 12.3;
        // TOTAL_PRICE 15 prints as 15.00, while DISTANCE 12.3 prints as 12.3.
        paycheck.TOTAL_PRICE = 15;
        paycheck.START_TIME = "10:00";
        paycheck.END_TIME = "10:30";
        paycheck.DATE = "15.03.2024";
        paycheck.PVN = 21;
    }

    @Test
    public void fieldsAreRightAlignedToTheirWidthAndOnlyThePaymentsBlockIsKept() {
        // PAYMENT 2 keeps only the card line, and PAYMENT 1 below keeps only the cash line.
        paycheck.PAYMENT = 2;
        List<String> receipt = List.of(TemplateManager.prepareTAX85Paycheck(paycheck).split("\r"));
        // containsAll compares whole lines, so the leading spaces that right-align each value must
        // match exactly.
        assertTrue(receipt.containsAll(List.of("Receipt no.               42", "Distance, km            12.3",
                "TOTAL              15.00 EUR", "Paid by card")));
        // The receipt is joined with | as the failure message, so the whole receipt shows when a
        // line is wrong.
        assertFalse(String.join("|", receipt), receipt.stream().anyMatch(l -> l.contains("{")
                || l.contains("COPY") || l.contains("Paid in cash") || l.contains("client card")));

        paycheck.PAYMENT = 1;
        // The second argument, true, adds the COPY line to the receipt.
        receipt = List.of(TemplateManager.prepareTAX85Paycheck(paycheck, true).split("\r"));
        assertTrue(receipt.containsAll(List.of("          COPY", "Paid in cash")));
        assertFalse(receipt.contains("Paid by card"));
    }

    @Test
    public void sharedRideLinesFormatTheirValuesAndDropOtherPayments() {
        RSPassenger passenger = new RSPassenger();
        // PaymentType 1 keeps the cash line and drops the client-card one.
        passenger.PaymentType = 1;
        passenger.Slots = 2;
        passenger.price = 7.5;
        paycheck.ADDR_TO = "Brivibas 1";
        List<String> receipt = List.of(TemplateManager.prepareRSReceipt(passenger, null, paycheck).split("\r"));
        assertTrue(String.join("|", receipt), receipt.containsAll(List.of("     SHARED RIDE RECEIPT",
                "Trip 10:00 - 10:30, 15.03.2024", "To: Brivibas 1", "Seats: 2", "Total: EUR 7.50", "Paid in cash")));
        // 1.30 matches the VAT contained in a gross of 7.50: 7.50 × 21 / 121 ≈ 1.30.
        assertTrue(receipt.stream().anyMatch(l -> l.matches("VAT 21(\\.0)?%: EUR 1\\.30"))); // the rate is a double
        assertFalse(receipt.contains("Paid by client card"));
        assertFalse(receipt.stream().anyMatch(l -> l.contains("%s") || l.contains("{")));
    }
}
