/*
 * Drives ShiftHistoryActivity under Robolectric by feeding it server replies through
 * TcpCommandHandler.parseCommand, with no live connection, then checks which fragment fills
 * container_shift_details. Each reply is a JSON message serialized into the MESSAGE string of an
 * outer packet. The main looper is idled after every reply or click so that posted UI work has run
 * before the asserts. The tests share static state: the XBTConfig server address, CompanyInfo's
 * company and TcpCommandHandler's shift-time interface. tearDown clears the last two after each
 * test.
 */
package belmeria.ui.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.network.TcpCommandHandler;

import belmeria.companies.XCompany;
import belmeria.preferences.CompanyInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShiftHistoryActivityTest {

    /**
     * Runs after every test, so a company or a shift-time listener left by one test is not seen by
     * the next.
     */
    @After
    public void tearDown() {
        TcpCommandHandler.removeShiftTimeInterface();
        CompanyInfo.setCompany(null);
    }

    /** The screen waits behind the progress fragment, lists a shift's transactions, and its close returns to the details. */
    @Test
    public void progressThenTransactionListThenDetails() throws Exception {
        // Only the configuration is set here; each reply the activity gets in these tests comes
        // from parseCommand below.
        XBTConfig.CCS_SERVER_IP = "127.0.0.1";
        XBTConfig.CCS_SERVER_PORT = 1;
        XCompany company = new XCompany();
        company.setName("Test company");
        CompanyInfo.setCompany(company);

        // setup() takes the activity to resumed. Idling the main looper lets its posted fragment
        // work run, so the progress fragment's txt_info already reads "get prev" before any reply.
        ShiftHistoryActivity activity = Robolectric.buildActivity(ShiftHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View container = activity.findViewById(R.id.container_shift_details);
        assertEquals("get prev", ((TextView) container.findViewById(R.id.txt_info)).getText().toString());

        JSONObject transaction = new JSONObject().put("Name", "Trip").put("SourceCode", "CARD").put("Amount", 12.5);
        JSONObject message = new JSONObject().put("MESSAGE_TYPE", 100).put("Error", 0)
                .put("CreatedTransactions", new JSONArray().put(transaction));
        // A MESSAGE_TYPE 100 reply with Error 0 and one created transaction. The message is itself
        // a JSON string inside the packet, so it is encoded twice.
        TcpCommandHandler.parseCommand(new JSONObject().put("NUMBER_PACKET", 1).put("MESSAGE", message.toString()).toString());
        shadowOf(Looper.getMainLooper()).idle();

        // txt_info being gone means the progress fragment was replaced by the transaction list.
        assertNull(container.findViewById(R.id.txt_info));
        RecyclerView list = container.findViewById(R.id.list_transactions);
        // A RecyclerView has no child rows until it is measured and laid out, and Robolectric does
        // neither here on its own; 480 by 800 leaves room for the single row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Trip", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("CARD", ((TextView) row.findViewById(R.id.txt_source_code)).getText().toString());
        // The double 12.5 reaches the row's text as "12.5".
        assertEquals("12.5", ((TextView) row.findViewById(R.id.txt_amount)).getText().toString());

        // Closing the list puts the details fragment back into the same container, which shows the
        // company name set at the start.
        container.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(container.findViewById(R.id.list_transactions));
        assertEquals("Test company", ((TextView) container.findViewById(R.id.txt_company)).getText().toString());
    }

    @Test
    public void recreatedWithTheTransactionListShown() throws Exception {
        XBTConfig.CCS_SERVER_IP = "127.0.0.1";
        XBTConfig.CCS_SERVER_PORT = 1;
        CompanyInfo.setCompany(new XCompany());

        ActivityController<ShiftHistoryActivity> controller = Robolectric.buildActivity(ShiftHistoryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = new JSONObject().put("MESSAGE_TYPE", 100).put("Error", 0)
                .put("CreatedTransactions", new JSONArray().put(new JSONObject().put("Name", "Trip").put("SourceCode", "CARD").put("Amount", 12.5)));
        TcpCommandHandler.parseCommand(new JSONObject().put("NUMBER_PACKET", 1).put("MESSAGE", message.toString()).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.list_transactions));

        // After a recreate with the list on screen, the new activity instance still has its
        // details container.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.container_shift_details));
    }

    @Test
    public void backFromTheTransactionListKeepsPagingTheShifts() throws Exception {
        XBTConfig.CCS_SERVER_IP = "127.0.0.1";
        XBTConfig.CCS_SERVER_PORT = 1;
        CompanyInfo.setCompany(new XCompany());

        ShiftHistoryActivity activity = Robolectric.buildActivity(ShiftHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = new JSONObject().put("MESSAGE_TYPE", 100).put("Error", 0)
                .put("CreatedTransactions", new JSONArray().put(new JSONObject().put("Name", "Trip").put("SourceCode", "CARD").put("Amount", 12.5)));
        TcpCommandHandler.parseCommand(new JSONObject().put("NUMBER_PACKET", 1).put("MESSAGE", message.toString()).toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Back with the list shown pops the list instead of finishing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(activity.findViewById(R.id.list_transactions));

        // Paging to the previous shift still works after that: a type 102 reply carrying ShiftId 7
        // fills txt_shift_no2 with "7".
        activity.click_scrollPrev(null);
        message = new JSONObject().put("MESSAGE_TYPE", 102).put("Error", 0).put("ShiftId", 7);
        TcpCommandHandler.parseCommand(new JSONObject().put("NUMBER_PACKET", 1).put("MESSAGE", message.toString()).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", ((TextView) activity.findViewById(R.id.txt_shift_no2)).getText().toString());
    }
}
