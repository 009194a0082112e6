/*
 * Feeds FUN20 result bodies built by hand to ResultCommandMessage and reads them through the
 * result classes, which cut the data into fixed-width records. The host totals records are then
 * passed to an ECR3Transaction whose connection and error hooks are empty, so that only its
 * receipt filling runs. Each amount comes out in major units with its currency on its own receipt
 * line.
 */
package lv.welronor.ecremv.lib.ecr3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.List;
import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.command.result.CurrencyTotal;
import lv.welronor.ecremv.lib.base.command.result.HostListResult;
import lv.welronor.ecremv.lib.base.command.result.HostTotalsResult;
import lv.welronor.ecremv.lib.base.command.result.LanguageSelectResult;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.receipt.Receipt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Command results cut the POS's result data into fixed records, and the totals receipt prints
 * their minor-unit amounts with the currency.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandResultRecordsTest {

    /**
     * Builds the length prefix as 0 plus one byte, so the body must stay under 256 bytes.
     */
    private static ResultCommandMessage result(String data) {
        byte[] body = ("FUN20." + data).getBytes();
        ResultCommandMessage message = new ResultCommandMessage(Id.FUN);
        message.parseRawMessage(new RawReceivedMessage(new byte[]{0, (byte) body.length}, body));
        return message;
    }

    @Test
    public void resultsSplitIntoFixedRecords() {
        // The leading "01" is not taken as a language; the rest is read in two-letter codes up to
        // the carriage return.
        LanguageSelectResult languages = new LanguageSelectResult(null, result("01ENLVLT\r"));
        assertArrayEquals(new String[]{"EN", "LV", "LT"}, languages.getSupportedLanguages());

        // Each host record is 36 characters: 10 acquirer, 15 merchant, 1 single character, 8
        // terminal id and 2 spaces.
        String host1 = "ACQUIRER 1MERCHANT 000001A12345678  ";
        String host2 = "ACQUIRER 2MERCHANT 000002B87654321  ";
        List<HostListResult.Host> hosts = new HostListResult(null, result(host1 + host2)).getHosts();
        assertEquals(2, hosts.size());
        assertEquals("MERCHANT 000002", hosts.get(1).getMerchant());
        assertEquals("87654321", hosts.get(1).getTerminalId());
    }

    @Test
    public void totalsReceiptPrintsEachCurrencyRecord() {
        // Each currency record is 35 characters: a 3-digit currency code followed by two
        // 4+12-digit fields, such as 0012 with 000000001250, then 0001 with 000000000300.
        List<CurrencyTotal> totals = new HostTotalsResult(null,
                result("9780012000000001250" + "0001000000000300" + "6430002000000010000" + "0000000000000000")).getCurrencyTotals();
        assertEquals(2, totals.size());
        assertEquals("643", totals.get(1).getCurrencyCode());

        Receipt receipt = new Receipt(40, "\n");
        // Only fillHostTotalsReceipt is called, so every hook returns null or does nothing.
        ECR3Transaction transaction = new ECR3Transaction() {
            protected ECR3Connection getConnection() { return null; }
            protected ECR3DialogEvent getOnDialog() { return null; }
            protected String getErrorCode() { return null; }
            protected void setErrorCode(String value) { }
            protected String getErrorMessage() { return null; }
            protected void setErrorMessage(String value) { }
            protected String getReceiptMerchant() { return null; }
            protected void setReceiptMerchant(String value) { }
            protected String getReceiptCardHolder() { return null; }
            protected void setReceiptCardHolder(String value) { }
        };
        assertEquals(4, transaction.fillHostTotalsReceipt(receipt, 0, totals, UiLanguage.EN));

        String[] lines = receipt.toString().split("\n");
        // 1250 minor units print as 12.50 with the EUR code; the second EUR field's 300 gives
        // 3.00, and 643 prints as RUB.
        assertTrue(lines[0], lines[0].endsWith(" 12.50 EUR"));
        assertTrue(lines[1], lines[1].endsWith(" 3.00 EUR"));
        assertTrue(lines[2], lines[2].endsWith(" 100.00 RUB"));
        assertTrue(lines[3], lines[3].endsWith(" 0.00 RUB"));
    }
}
