/*
 * Tests MegaChatLayout alone in a bare Activity, feeding it addressee lists and messages directly
 * instead of through a server. The login car1 and the XCompany set on CompanyInfo are static state
 * shared with other code; tearDown clears the company. Each call that changes the data is followed
 * by idling the main looper before the lists are read, and rows are read by asking the adapter for
 * a new view.
 */
package belmeria.megachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import dalrotro.xtaxi.R;

import belmeria.companies.XCompany;
import belmeria.megachat.config.MegaChatConfig;
import belmeria.megachat.network.commands.ReceivedMessage;
import belmeria.preferences.CompanyInfo;

/**
 * A plain Application, so the manifest's application class is not created for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MegaChatLayoutTest {

    @After
    public void tearDown() {
        // CompanyInfo holds the company statically, so it is reset to keep it from reaching other
        // tests.
        CompanyInfo.setCompany(null);
    }

    /**
     * Fields are set directly; in this test TYPE 0 goes with no receiver (to all) and TYPE 1 with
     * one.
     */
    private static ReceivedMessage message(int type, String from, boolean fromOperator, String to, String text, String date) {
        ReceivedMessage m = new ReceivedMessage();
        m.TYPE = type;
        m.SENDER = from;
        m.FROM_OPERATOR = fromOperator;
        m.RECEIVER = to;
        m.TEXT = text;
        m.DATE = date;
        return m;
    }

    private static String row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter build a new row; the cast expects each row to be a
        // TextView.
        return ((TextView) adapter.getView(position, null, list)).getText().toString();
    }

    private static boolean activated(ListView list, int position) {
        // Read from a newly built row, so it reflects the adapter's selection rather than a view
        // already on screen.
        return list.getAdapter().getView(position, null, list).isActivated();
    }

    /** Addressee lists follow the server, rows show unread counts and the selection, and the conversation follows the selected addressee. */
    @Test
    public void addresseesSelectionAndConversation() {
        CompanyInfo.setCompany(new XCompany());
        // Messages with RECEIVER car1 are the ones addressed to this car.
        MegaChatConfig.login = "car1";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MegaChatLayout chat = new MegaChatLayout(activity, null);
        // Constructed in code, so onFinishInflate is called by hand before the lists are looked
        // up.
        chat.onFinishInflate();
        ListView operators = chat.findViewById(R.id.list_operators);
        ListView cars = chat.findViewById(R.id.list_drivers);
        ListView conversation = chat.findViewById(R.id.list_active_chat);

        // Two operators and one car.
        chat.addresseesUpdated(new ArrayList<>(Arrays.asList("op1", "op2")), new ArrayList<>(Collections.singletonList("car2")));
        shadowOf(Looper.getMainLooper()).idle();
        // With true the batch counts as read, so car2 shows (0) afterwards.
        chat.messagesReceived(new ArrayList<>(Arrays.asList(
                message(0, "car2", false, null, "hello all", "2020-01-31T14:05:00"),
                message(1, "op1", true, "car1", "to you", "2020-01-31T14:06:00"))), true);
        shadowOf(Looper.getMainLooper()).idle();

        // With no addressee selected, only the TYPE 0 message is listed; op1's message to car1
        // shows once op1 is selected.
        assertEquals(1, conversation.getAdapter().getCount());
        assertTrue(row(conversation, 0).endsWith("car2   hello all"));
        assertEquals(2, operators.getAdapter().getCount());
        assertEquals("car2 (0)", row(cars, 0));

        // With false the message counts as unread, so op2's row shows (1).
        chat.messagesReceived(new ArrayList<>(Collections.singletonList(
                message(1, "op2", true, "car1", "unread", "2020-01-31T14:07:00"))), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("op2 (1)", row(operators, 1));

        // Selecting op1 lists only its message as "op1 - car1" and marks its row activated.
        operators.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, conversation.getAdapter().getCount());
        assertTrue(row(conversation, 0).endsWith("op1 - car1   to you"));
        assertTrue(activated(operators, 0));
        assertFalse(activated(operators, 1));

        // One selection spans both lists: choosing car2 clears op2, and car2's conversation is
        // empty because its only message went to all.
        operators.performItemClick(null, 1, 1);
        assertFalse(activated(operators, 0));
        assertTrue(activated(operators, 1));
        cars.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, conversation.getAdapter().getCount());
        assertFalse(activated(operators, 1));
        assertTrue(activated(cars, 0));

        // The new lists replace the old ones: op1 and car2 are gone, and op2 now shows (0).
        chat.addresseesUpdated(new ArrayList<>(Collections.singletonList("op2")), new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, operators.getAdapter().getCount());
        assertEquals("op2 (0)", row(operators, 0));
        assertEquals(0, cars.getAdapter().getCount());
    }
}
