/*
 * Chat message for display. setDate parses a timestamp string, getDateText and toString format it,
 * and compareTo orders messages by it. The date stays null until setDate is called, so formatting
 * or comparing before that throws a NullPointerException.
 */
package belmeria.megachat.structures;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorbetro.log.Log;

public class IncomingMessage implements Comparable<IncomingMessage> {
    private final String TAG = IncomingMessage.class.getSimpleName();
    private Date date;
    public String from;
    public String to;
    public int type;
    public String text;
    public String content;
    public boolean isOperator;
    public boolean isOperatorTo;
    public boolean isArchived = false;

    public void setDate(String d) {
        // Expects a timestamp such as 2020-05-01T14:30:00, read in the default time zone. On a
        // string that cannot be parsed, the date falls back to the current time, so the message
        // sorts as the newest instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            date = sdf.parse(d);
        } catch (ParseException e) {
            Log.e(TAG, "cannot parse date", e);
            date = new Date();
        }
    }

    public String getDateText() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MM/dd", Locale.getDefault());
        return sdf.format(date);
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        // Type 0 leaves out the receiver; every other type prints "from - to" before the text.
        if (type == 0) {
            return String.format("%s  %s   %s", sdf.format(date), from, text);
        } else {
            return String.format("%s  %s - %s   %s", sdf.format(date), from, to, text);
        }
    }

    public int compareTo(IncomingMessage otherMessage) {
        return date.compareTo(otherMessage.date);
    }
}
