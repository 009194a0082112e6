/*
 * A chat contact holding its messages, a counter of non-archived messages added since the last
 * reset, and the time of the last addition. toString shows the name followed by that counter, for
 * example "Anna (3)".
 */
package belmeria.megachat.structures;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Addressee{
    public String name;
    private int count;
    public boolean isSelected = false;
    private ArrayList<IncomingMessage> messages = new ArrayList<>();
    private Date datetime = new Date();

    public int getCount() {
        return count;
    }

    /**
     * Returns the internal list itself, so changes made through it skip the counter and the
     * timestamp.
     */
    public ArrayList<IncomingMessage> getMesages() {
        return messages;
    }

    public void addMessage(IncomingMessage msg) {
        messages.add(msg);
        // Archived messages are stored but leave the counter unchanged; the timestamp is updated
        // either way.
        if(!msg.isArchived){
            count++;
        }
        datetime = new Date();
    }

    public void resetCount() {
        count = 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s (%d)", name, count);
    }

    public Date getLastUpdateTime(){
        return datetime;
    }
}
