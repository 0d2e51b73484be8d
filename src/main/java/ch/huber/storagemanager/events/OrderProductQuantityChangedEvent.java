/*
 * Wraps an OrderProduct for the event bus. Its field has package access and no getter.
 */
package ch.huber.storagemanager.events;

import ch.huber.storagemanager.database.models.OrderProduct;

public class OrderProductQuantityChangedEvent {
    OrderProduct orderProduct;

    public OrderProductQuantityChangedEvent(OrderProduct orderProduct) {
        this.orderProduct = orderProduct;
    }
}
