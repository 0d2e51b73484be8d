/*
 * Static facade over the default EventBus. Each fire method wraps its arguments in a new event
 * object and posts it, and subscribers elsewhere are matched by that object's class. Callers need
 * no bus reference. Models and lists reach subscribers as the same references that were passed in,
 * and arguments are handed on without any null checks.
 */
package ch.huber.storagemanager.events;

import ch.huber.storagemanager.cloudbackup.CloudBackupModel;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class Event {
    public static void fireOrderProductQuantityChanged(OrderProduct orderProduct) {
        EventBus.getDefault().post(new OrderProductQuantityChangedEvent(orderProduct));
    }

    public static void firePurchaseOrderProductQuantityChanged(PurchaseOrderProduct purchaseOrderProduct) {
        EventBus.getDefault().post(new PurchaseOrderProductQuantityChangedEvent(purchaseOrderProduct));
    }

    public static void fireImportExportEvent(ImportExportEvent.ImportExportState state, String text) {
        EventBus.getDefault().post(new ImportExportEvent(state, text));
    }

    public static void fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState state, String text) {
        EventBus.getDefault().post(new CloudBackupStateEvent(state, text));
    }

    public static void fireCloudBackupBackupsEvent(List<CloudBackupModel> models) {
        EventBus.getDefault().post(new CloudBackupBackupsEvent(models));
    }

    public static void fireCloudBackupBackupsDeletedEvent() {
        EventBus.getDefault().post(new CloudBackupBackupsDeletedEvent());
    }

    public static void fireDataLoadedEvent(int quantity) {
        EventBus.getDefault().post(new DataLoadedEvent(quantity));
    }
}
