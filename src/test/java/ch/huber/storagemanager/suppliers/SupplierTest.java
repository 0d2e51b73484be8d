/*
 * Runs the supplier list and edit screens as a user would. It covers creating through the add
 * button, search and archive from the context menu, editing, deleting, the call, mail and web
 * buttons, the cap of three suppliers, refused input and leaving a new form with input. Most tests
 * write suppliers straight into the database with insert and open the edit screen with openEdit.
 * openEdit passes the supplierId extra, where 0 starts a new supplier and any other value loads
 * that row.
 */
package ch.huber.storagemanager.suppliers;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.suppliers.edit.SupplierEditActivity;
import ch.huber.storagemanager.activities.suppliers.list.SupplierListActivity;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.tables.DBSupplier;

import static ch.huber.storagemanager.customers.Screens.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupplierTest extends AppTestCase {

    @Test
    public void createsSuppliersFromTheListsAddButton() throws Exception {
        SupplierListActivity list = Robolectric.buildActivity(SupplierListActivity.class).setup().get();

        for (String name : new String[]{"Zeta AG", "Alpha GmbH"}) {
            list.findViewById(R.id.supplier_list_add).performClick();
            Intent started = shadowOf(list).getNextStartedActivity();
            // The -1 default tells a missing extra from the 0 the add button sends for a new
            // supplier.
            assertEquals(0L, started.getLongExtra("supplierId", -1));
            SupplierEditActivity edit = Robolectric.buildActivity(SupplierEditActivity.class, started).setup().get();
            setText(edit, R.id.new_supplier_name_edittext, name);
            setText(edit, R.id.new_supplier_zip_edittext, "8000");
            setText(edit, R.id.new_supplier_city_edittext, "Zürich");
            shadowOf(edit).clickMenuItem(R.id.supplier_edit_optionsmenu_save);
            // A finishing screen means the save was accepted. A refused save keeps the screen
            // open, as the later tests show.
            assertTrue(edit.isFinishing());
        }

        // Numbers follow the order of creation: Zeta AG, added first, gets 1 and Alpha GmbH gets
        // 2.
        List<Supplier> suppliers = DBSupplier.query(context, null, null, "supplier_number");
        assertEquals("Zeta AG", suppliers.get(0).getCompanyName());
        assertEquals(1, suppliers.get(0).getSupplierNr());
        assertEquals(2, suppliers.get(1).getSupplierNr());

        ListView listView = loaded(list).findViewById(R.id.supplier_list_list);
        assertEquals(2, listView.getCount());
        // The list shows Alpha GmbH first although it has number 2, so the list is ordered by
        // name, not by number.
        assertEquals("Alpha GmbH", rowText(listView, 0, R.id.supplier_list_row_name_textview));
        // Zip and city share one row field, joined by a space.
        assertEquals("8000 Zürich", rowText(listView, 0, R.id.supplier_list_row_plz_city_textview));
    }

    @Test
    public void searchesAndArchivesFromTheContextMenu() throws Exception {
        insert(1, "Berger", "Bern");
        insert(2, "Aebi", "Zug");
        insert(3, "Meier", "Basel");
        SupplierListActivity list = loaded(Robolectric.buildActivity(SupplierListActivity.class).setup().get());
        ListView listView = list.findViewById(R.id.supplier_list_list);
        assertEquals("Aebi", rowText(listView, 0, R.id.supplier_list_row_name_textview));

        ((SearchView) list.findViewById(R.id.supplier_list_searchview)).setQuery("er", false);
        loaded(list);
        assertEquals(2, listView.getCount());
        assertEquals("Berger", rowText(listView, 0, R.id.supplier_list_row_name_textview));

        listView.showContextMenuForChild(listView.getChildAt(1)); // Meier
        chooseDialogItem(0); // archive
        assertEquals(context.getString(R.string.moved_to_the_archive), ShadowToast.getTextOfLatestToast());

        // show the active ones only (3rd entry of the archive dialog); the search stays
        shadowOf(list).clickMenuItem(R.id.supplier_list_optionsmenu_archive);
        // Meier was archived above and the search for "er" is still set. Showing only active
        // suppliers therefore leaves Berger alone.
        chooseDialogItem(2);
        loaded(list);
        assertEquals(1, listView.getCount());
        assertEquals("Berger", rowText(listView, 0, R.id.supplier_list_row_name_textview));
    }

    @Test
    public void editsASupplier() throws Exception {
        Supplier supplier = insert(1, "Berger", "Bern");
        SupplierEditActivity edit = openEdit(supplier.getId());
        assertEquals("Berger", text(edit, R.id.new_supplier_name_edittext));
        assertEquals("1", text(edit, R.id.new_supplier_number_edittext));
        setText(edit, R.id.new_supplier_name_edittext, "Berger & Co");
        setText(edit, R.id.new_supplier_street_edittext, "Hauptstrasse 1");
        shadowOf(edit).clickMenuItem(R.id.supplier_edit_optionsmenu_save);
        assertTrue(edit.isFinishing());

        Supplier stored = DBSupplier.querySingle(context, supplier.getId());
        assertEquals("Berger & Co", stored.getCompanyName());
        assertEquals("Hauptstrasse 1", stored.getStreet());
        // Still one row: saving an existing supplier updates it rather than adding another.
        assertEquals(1, DBSupplier.query(context, null, null, null).size());
    }

    @Test
    public void deletesFromTheEditMenuAndFromTheListsContextMenu() throws Exception {
        Supplier first = insert(1, "Berger", "Bern");
        Supplier second = insert(2, "Aebi", "Zug");

        SupplierEditActivity edit = openEdit(first.getId());
        shadowOf(edit).clickMenuItem(R.id.supplier_edit_optionsmenu_delete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        // querySingle gives null for an id that no longer exists.
        assertEquals(null, DBSupplier.querySingle(context, first.getId()));

        SupplierListActivity list = loaded(Robolectric.buildActivity(SupplierListActivity.class).setup().get());
        ListView listView = list.findViewById(R.id.supplier_list_list);
        assertEquals(1, listView.getCount());
        // Only Aebi is left after the first delete, so child 0 is Aebi.
        listView.showContextMenuForChild(listView.getChildAt(0));
        chooseDialogItem(1); // delete
        assertTrue(dialogText().contains(context.getString(R.string.really_delete_this_supplier)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, DBSupplier.querySingle(context, second.getId()));
        // The list is read again after the delete and must be empty.
        assertEquals(0, loaded(list).<ListView>findViewById(R.id.supplier_list_list).getCount());
    }

    @Test
    public void callMailAndWebStartThePhoneMailAndBrowserApps() throws Exception {
        Supplier supplier = new Supplier();
        supplier.setSupplierNr(1);
        supplier.setCompanyName("Berger");
        supplier.setPhone1("+41 44 123 45 67");
        supplier.setEmail("info@berger.ch");
        supplier.setWebsite("www.berger.ch");
        // Keeps the id parsed from the returned URI so that the edit screen can load this row.
        supplier.setId(Long.parseLong(DBSupplier.insert(context, supplier).getLastPathSegment()));
        SupplierEditActivity edit = openEdit(supplier.getId());

        edit.findViewById(R.id.new_supplier_phone1_button).performClick();
        Intent call = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The number goes into the tel: URI as typed, spaces included.
        assertEquals("tel:+41 44 123 45 67", call.getData().toString());

        edit.findViewById(R.id.new_supplier_email_button).performClick();
        Intent mail = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the mailto data is the address itself.
        assertEquals("info@berger.ch", mail.getData().getSchemeSpecificPart());

        edit.findViewById(R.id.new_supplier_website_button).performClick();
        Intent web = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.berger.ch", web.getData().toString());

        // an empty phone 2 starts nothing
        edit.findViewById(R.id.new_supplier_phone2_button).performClick();
        // The three checks above each took their intent off the queue, so null here shows the
        // empty phone 2 button started nothing.
        assertEquals(null, shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void aFourthSupplierShowsTheFullVersionDialog() throws Exception {
        insert(1, "A", "");
        insert(2, "B", "");
        insert(3, "C", "");
        // Three suppliers already exist, so saving a new fourth one must be refused with the
        // dialog that names the maximum of 3.
        SupplierEditActivity edit = openEdit(0);
        setText(edit, R.id.new_supplier_name_edittext, "D");
        shadowOf(edit).clickMenuItem(R.id.supplier_edit_optionsmenu_save);

        assertTrue(dialogText().contains(context.getString(R.string.full_version)));
        assertTrue(dialogText().contains(context.getString(R.string.the_maximum_of_value_suppliers_is_reached, "3")));
        // Nothing was written and the form stays open, so the input is kept.
        assertEquals(3, DBSupplier.query(context, null, null, null).size());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void refusesAnEmptyNameAndATakenNumber() throws Exception {
        insert(1, "Berger", "Bern");
        SupplierEditActivity edit = openEdit(0);
        // Number 1 is taken, so the new form proposes 2.
        assertEquals("2", text(edit, R.id.new_supplier_number_edittext));

        shadowOf(edit).clickMenuItem(R.id.supplier_edit_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.company_name_is_required)));

        // The first refusal dialog is closed before the second save, as a user would before
        // correcting the input.
        ShadowDialog.getLatestDialog().dismiss();
        setText(edit, R.id.new_supplier_name_edittext, "Aebi");
        setText(edit, R.id.new_supplier_number_edittext, "1");
        shadowOf(edit).clickMenuItem(R.id.supplier_edit_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.supplier_with_the_given_number_already_exists)));

        assertEquals(1, DBSupplier.query(context, null, null, null).size());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void asksBeforeLeavingANewOneWithInput() {
        // An untouched new form closes on back without asking.
        SupplierEditActivity empty = openEdit(0);
        empty.onBackPressed();
        assertTrue(empty.isFinishing());

        SupplierEditActivity typed = openEdit(0);
        setText(typed, R.id.new_supplier_city_edittext, "Bern");
        typed.onBackPressed();
        // Typing only a city is enough to count as input, and the screen stays open behind the
        // question.
        assertFalse(typed.isFinishing());
        assertTrue(dialogText().contains(context.getString(R.string.do_you_want_to_cancel_processing)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(typed.isFinishing());
        // Confirming the question discards the input, so no supplier is stored.
        assertEquals(0, DBSupplier.query(context, null, null, null).size());
    }

    // ----- helpers -----

    private Supplier insert(long nr, String name, String city) {
        // Writes the row directly, without the edit screen, and keeps the id parsed from the
        // returned URI so callers can open or query it.
        Supplier supplier = new Supplier();
        supplier.setSupplierNr(nr);
        supplier.setCompanyName(name);
        supplier.setCity(city);
        supplier.setId(Long.parseLong(DBSupplier.insert(context, supplier).getLastPathSegment()));
        return supplier;
    }

    /**
     * An id of 0 opens an empty form for a new supplier, while any other id loads that row, as the
     * tests above rely on.
     */
    private SupplierEditActivity openEdit(long id) {
        Intent intent = new Intent(context, SupplierEditActivity.class).putExtra("supplierId", id);
        return Robolectric.buildActivity(SupplierEditActivity.class, intent).setup().get();
    }
}
