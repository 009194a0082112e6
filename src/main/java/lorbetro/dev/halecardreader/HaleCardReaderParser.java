package lorbetro.dev.halecardreader;

import android.os.Handler;

import lorbetro.log.Log;

/**
 * The Hale card reader sits on the box's POS port (POS_TERMINAL 4) and sends the track of each
 * card swiped through it as text; the track goes to the reading screen's handler as MSG_TRACK.
 */
public class HaleCardReaderParser {

    public static final String TAG = "HALE_CARD_READER";

    public static final int MSG_TRACK = 1;

    /**
     * One handler at a time; setHandler() replaces any earlier one.
     */
    private static Handler trackHandler;

    public static void setHandler(Handler handler) {
        trackHandler = handler;
    }

    public static void removeHandler() {
        trackHandler = null;
    }

    public static void parse(byte[] data) {
        // trim() drops the line end and any spaces or control characters around the track.
        String track = new String(data).trim();
        Log.d(TAG, "TRACK = " + track);
        // With no reading screen open, a swiped card is only logged.
        if (trackHandler != null) {
            // Delivered on the handler's own thread, so the reading screen gets the track on its
            // UI thread.
            trackHandler.obtainMessage(MSG_TRACK, track).sendToTarget();
        }
    }
}
