/*
 * Checks that the storage list shows every storage and that tapping one passes its id to the
 * storage-area list. That area list then shows only the areas of the tapped storage. The test
 * inserts a second storage, with one area, directly into the database before any screen starts.
 */
package ch.huber.storagemanager.storages;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.storageareas.list.StorageAreaListActivity;
import ch.huber.storagemanager.activities.storages.list.StorageListActivity;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;

import static ch.huber.storagemanager.products.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StorageListTest extends AppTestCase {

    /** The storages are listed; tapping one opens only its storage areas. */
    @Test
    public void listsStoragesAndOpensTheAreasOfOne() throws Exception {
        Storage cellar = new Storage();
        cellar.setNr(2);
        cellar.setName("Cellar");
        // The insert returns the new row's URI, and its last path segment is the row id.
        long cellarId = Long.parseLong(DBStorage.insert(context, cellar).getLastPathSegment());
        StorageArea shelf = new StorageArea();
        shelf.setStorageId(cellarId);
        shelf.setNr(2);
        shelf.setName("Cellar shelf");
        DBStorageArea.insert(context, shelf);

        StorageListActivity storages = Robolectric.buildActivity(StorageListActivity.class).setup().get();
        ListView storageList = storages.findViewById(R.id.storage_list_list);
        // Two rows: the storage that exists from the start and the cellar.
        idleUntil(() -> storageList.getCount() == 2);

        shadowOf(storageList).performItemClick(1);
        Intent next = shadowOf(storages).getNextStartedActivity();
        assertEquals(StorageAreaListActivity.class.getName(), next.getComponent().getClassName());
        // The id arrives as the storageId extra. The 0 default would show up here if the extra
        // were missing.
        assertEquals(cellarId, next.getLongExtra("storageId", 0));

        StorageAreaListActivity areas = Robolectric.buildActivity(StorageAreaListActivity.class, next).setup().get();
        ListView areaList = areas.findViewById(R.id.storagearea_list_list);
        // One row, although another storage already has an area, shows that the list is filtered
        // to the cellar.
        idleUntil(() -> areaList.getCount() == 1);
        assertEquals("Cellar", areas.getTitle().toString());
        // Asks the adapter for the row view directly, so the test does not depend on whether the
        // list has laid out its children.
        View row = areaList.getAdapter().getView(0, null, areaList);
        assertEquals("Cellar shelf", ((TextView) row.findViewById(R.id.storagearea_list_row_name_textview)).getText().toString());
    }
}
