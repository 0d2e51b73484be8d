/*
 * Event carrying a single int quantity, posted by Event.fireDataLoadedEvent.
 */
package ch.huber.storagemanager.events;

public class DataLoadedEvent {
    private int quantity;

    public DataLoadedEvent(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return this.quantity;
    }
}
