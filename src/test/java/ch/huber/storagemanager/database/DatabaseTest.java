package ch.huber.storagemanager.database;

import org.junit.Test;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;

import static org.junit.Assert.assertEquals;

public class DatabaseTest extends AppTestCase {

    @Test
    public void freshDatabaseHasDefaultStorageAndArea() {
        List<Storage> storages = DBStorage.query(context, null, null, null);
        assertEquals(1, storages.size());
        List<StorageArea> areas = DBStorageArea.query(context, null, null, null);
        assertEquals(1, areas.size());
        assertEquals(storages.get(0).getId(), areas.get(0).getStorageId());
    }
}
