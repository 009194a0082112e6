package lorbetro.dev.halecardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The Hale card reader's frames as HaleCardReaderParser takes them: a card swiped while no reading
 * screen is open is dropped, not handed to the next one; a swipe's track comes trimmed of the
 * reader's line end, cut at its "=".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HaleCardReaderParserTest {

    @Test
    public void swipeWithoutAReadingScreenIsDroppedAndATrackIsTrimmed() {
        // This swipe comes before any reading screen exists, so it must not complete the screen
        // opened next.
        HaleCardReaderParser.parse("6001000000000999=2512".getBytes());
        Intent read = new Intent().putExtra("$validation", false);
        ActivityController<HaleCardReaderActivity> reader = Robolectric.buildActivity(HaleCardReaderActivity.class, read).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Still open: the earlier swipe was not handed to it.
        assertFalse(reader.get().isFinishing());

        // The "\r\n" line end and everything from "=" are cut, leaving "6001000000000101".
        HaleCardReaderParser.parse("6001000000000101=2512\r\n".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
        assertEquals("6001000000000101", shadowOf(reader.get()).getResultIntent().getStringExtra("$track"));
    }
}
