package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * DialogHelper turns an S05 dialog into the option list DialogHandler shows as up to five
 * buttons; an option that is not sent comes back empty, which hides its button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionListDialogTest {

    private static ChooseFromOptionListDialogLayout layout(String textLines) {
        DialogDisplayDataBuilder builder = new DialogDisplayDataBuilder();
        builder.setTextLines(textLines);
        // Throws ClassCastException if DialogHelper picks another layout for S05.
        return (ChooseFromOptionListDialogLayout) new DialogHelper("S05", builder.getDialogDisplayDataString()).getLayout();
    }

    @Test
    public void optionsFollowTheHeaderAndMissingOnesAreEmpty() {
        // The first text line is the header and the following ones, up to five, are the options.
        ChooseFromOptionListDialogLayout three = layout("Choose account\rCheque\rSavings\rCredit");
        assertEquals("Choose account", three.getHeader());
        assertEquals("Cheque", three.getLine1());
        assertEquals("Savings", three.getLine2());
        assertEquals("Credit", three.getLine3());
        assertEquals("", three.getLine4());
        assertEquals("", three.getLine5());

        ChooseFromOptionListDialogLayout five = layout("Language\rEN\r\rLV\rLT\rRU");
        assertEquals("", five.getLine2());
        assertEquals("RU", five.getLine5());
    }
}
