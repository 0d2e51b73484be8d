/*
 * Drives the storage-area list and edit screens as a user would: adding, renaming and deleting
 * areas, and the refusals on save. Each edit screen is built from the intent the list just
 * started, so every tap on the list must be followed by one openEdit call. The list fills on a
 * background thread, so each check of its count goes through idleUntil, which runs the main looper
 * until the count matches or fails the test. Areas are counted against the one that exists before
 * any is added, which the sort comment below calls Default.
 */
package ch.huber.storagemanager.storageareas;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.storageareas.edit.StorageAreaEditActivity;
import ch.huber.storagemanager.activities.storageareas.list.StorageAreaListActivity;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;

import static ch.huber.storagemanager.products.Screens.clickDialogButton;
import static ch.huber.storagemanager.products.Screens.dialogText;
import static ch.huber.storagemanager.products.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StorageAreaTest extends AppTestCase {

    /**
     * Takes the intent from the list's queue of started activities, which also removes it from
     * that queue. It then checks that the intent opens the edit screen and builds that screen from
     * it, so the extras the list put in reach the edit screen. If the list started nothing, next
     * is null and the test fails here.
     */
    private StorageAreaEditActivity openEdit(StorageAreaListActivity list) {
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(StorageAreaEditActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StorageAreaEditActivity.class, next).setup().get();
    }

    /**
     * Only types the name and taps save. Callers check the result: isFinishing for an accepted
     * save, the latest dialog for a refused one.
     */
    private void save(StorageAreaEditActivity edit, String name) {
        ((EditText) edit.findViewById(R.id.new_storagearea_name_edittext)).setText(name);
        shadowOf(edit).clickMenuItem(R.id.storagearea_edit_optionsmenu_save);
    }

    /** Two areas are created in the only storage, one is renamed, the other deleted. */
    @Test
    public void createEditAndDeleteStorageAreas() throws Exception {
        StorageAreaListActivity list = Robolectric.buildActivity(StorageAreaListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.storagearea_list_list);
        idleUntil(() -> listView.getCount() == 1);

        list.findViewById(R.id.storagearea_list_add).performClick();
        StorageAreaEditActivity edit = openEdit(list);
        // The area that already exists holds number 1, so a new area is offered the next number,
        // 2.
        assertEquals("2", ((EditText) edit.findViewById(R.id.new_storagearea_number_edittext)).getText().toString());
        save(edit, "Shelf A");
        assertTrue(edit.isFinishing());
        list.findViewById(R.id.storagearea_list_add).performClick();
        save(openEdit(list), "Shelf B");
        // The count reaches 3 only after the loader has reloaded: the first area plus Shelf A and
        // Shelf B.
        idleUntil(() -> listView.getCount() == 3);

        shadowOf(listView).performItemClick(1); // sorted by name: Default, Shelf A, Shelf B
        edit = openEdit(list);
        save(edit, "Shelf C");
        assertTrue(edit.isFinishing());

        // The checks at the end leave Shelf C as the second area by name, which shows that this
        // tap deletes Shelf B and not the renamed area.
        shadowOf(listView).performItemClick(2);
        edit = openEdit(list);
        shadowOf(edit).clickMenuItem(R.id.storagearea_edit_optionsmenu_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> listView.getCount() == 2);

        // Sorted by name, the area the list started with comes first and the renamed one second.
        List<StorageArea> areas = DBStorageArea.query(context, null, null, "name");
        assertEquals("Shelf C", areas.get(1).getName());
        assertEquals(areas.get(0).getStorageId(), areas.get(1).getStorageId());
    }

    /** An empty name or a number in use is refused, and so is a sixth area (free maximum of 5). */
    @Test
    public void refusesEmptyNameNumberInUseAndASixthArea() {
        // Built without an intent, so the screen starts a new area. It stays open after each
        // refused save and is reused for all three cases.
        StorageAreaEditActivity edit = Robolectric.buildActivity(StorageAreaEditActivity.class).setup().get();
        save(edit, "");
        assertTrue(dialogText().contains(context.getString(R.string.name_is_required)));

        ((EditText) edit.findViewById(R.id.new_storagearea_number_edittext)).setText("1");
        save(edit, "Shelf A");
        assertTrue(dialogText().contains(context.getString(R.string.storagearea_with_the_given_number_already_exists)));
        assertEquals(1, DBStorageArea.query(context, null, null, null).size());

        // Adds areas 2 to 5 straight into the database, giving five areas with the first one. The
        // next save is then the sixth.
        for (int nr = 2; nr <= 5; nr++) {
            StorageArea area = new StorageArea();
            area.setStorageId(1);
            area.setNr(nr);
            area.setName("Shelf " + nr);
            DBStorageArea.insert(context, area);
        }
        ((EditText) edit.findViewById(R.id.new_storagearea_number_edittext)).setText("6");
        save(edit, "Shelf 6");
        assertTrue(dialogText().contains(context.getString(R.string.the_maximum_of_value_storageareas_is_reached, "5")));
        assertEquals(5, DBStorageArea.query(context, null, null, null).size());
    }
}
