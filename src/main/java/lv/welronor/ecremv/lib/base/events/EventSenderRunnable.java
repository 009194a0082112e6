/*
 * Delivers events on one consumer thread. Any thread calls sendEvent to queue an event. The run
 * loop, started on its own thread, takes events one at a time in queue order and hands each back
 * to its source transaction or ECR connection through handleSentEvent.
 */
package lv.welronor.ecremv.lib.base.events;

import java.util.EventObject;
import java.util.concurrent.ConcurrentLinkedQueue;

import lv.welronor.ecremv.lib.base.events.ecrConnection.EcrConnectionEvent;
import lv.welronor.ecremv.lib.base.events.transaction.TransactionEvent;

public class EventSenderRunnable implements Runnable {

    /**
     * A lock-free concurrent queue, so sendEvent callers and the run thread can use it at the same
     * time.
     */
    private ConcurrentLinkedQueue<EventObject> eventQueue = new ConcurrentLinkedQueue<EventObject>();

    public void run() {
        while (true) {

            // poll returns null when the queue is empty, and null matches neither instanceof
            // check, so an idle loop polls about every 50 ms.
            EventObject eventObject = eventQueue.poll();

            if (eventObject instanceof TransactionEvent) {
                TransactionEvent transactionEvent = (TransactionEvent) eventObject;
                transactionEvent.getTransaction().handleSentEvent(transactionEvent);

            } else if (eventObject instanceof EcrConnectionEvent) {
                EcrConnectionEvent ecrConnectionEvent = (EcrConnectionEvent) eventObject;
                ecrConnectionEvent.getEcrConnection().handleSentEvent(ecrConnectionEvent);

            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }

        }
    }

    public void sendEvent(EventObject eventObject) {
        eventQueue.offer(eventObject);
    }

}
