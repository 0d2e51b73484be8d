/*
 * Event wrapping a PurchaseOrderProduct. The field has package access and no getter, so only code
 * in the events package can read it.
 */
package ch.huber.storagemanager.events;

import ch.huber.storagemanager.database.models.PurchaseOrderProduct;

public class PurchaseOrderProductQuantityChangedEvent {
    PurchaseOrderProduct purchaseOrderProduct;

    public PurchaseOrderProductQuantityChangedEvent(PurchaseOrderProduct purchaseOrderProduct) {
        this.purchaseOrderProduct = purchaseOrderProduct;
    }
}
