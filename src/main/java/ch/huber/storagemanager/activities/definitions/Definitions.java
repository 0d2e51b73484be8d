/*
 * Decides from the application's package name whether the free edition is running, and holds fixed
 * maximum counts for each kind of record.
 */
package ch.huber.storagemanager.activities.definitions;

import android.content.Context;

public class Definitions {

    /**
     * @return whether this is the free version
     */
    public static boolean isFreeVersion(Context context) {
        // The test is a case-insensitive substring match, so "free" anywhere in the package name,
        // in any letter case, makes this return true.
        return context.getApplicationContext()
                .getPackageName()
                .toLowerCase()
                .contains("free");
    }

    public static final int
            MAX_PRODUCTCATEGORIES = 2,
            MAX_PRODUCTS = 5,
            MAX_OFFERS = 3,
            MAX_CUSTOMERS = 3,
            MAX_ORDERS = 3,
            MAX_STORAGES = 3,
            MAX_STORAGEAREAS = 5,
            MAX_SUPPLIERS = 3,
            MAX_PURCHASEORDERS = 3;
}
