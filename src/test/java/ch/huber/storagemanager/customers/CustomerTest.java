/*
 * Covers the customer list and edit screens. It tests creating from the list's add button,
 * searching and sorting, editing the discount, deleting from the edit menu and from the list's
 * context menu, and the intents of the phone, mail and web buttons. It also tests the limit of
 * three customers, the checks on name and number, and the question on pressing back. Customers are
 * inserted straight through DBCustomer, and the edit screen is opened with a customerId extra,
 * where 0 means a new customer. The list is read after the loaded helper from Screens, and fields
 * and dialogs through the other Screens helpers.
 */
package ch.huber.storagemanager.customers;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.customers.edit.CustomerEditActivity;
import ch.huber.storagemanager.activities.customers.list.CustomerListActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.tables.DBCustomer;

import static ch.huber.storagemanager.customers.Screens.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerTest extends AppTestCase {

    /**
     * Two customers are saved in turn without typing a number; they get numbers 1 and 2 in save
     * order, while the list shows them sorted by name.
     */
    @Test
    public void createsCustomersFromTheListsAddButton() throws Exception {
        CustomerListActivity list = Robolectric.buildActivity(CustomerListActivity.class).setup().get();

        for (String name : new String[]{"Zeta AG", "Alpha GmbH"}) {
            list.findViewById(R.id.customer_list_add).performClick();
            Intent started = shadowOf(list).getNextStartedActivity();
            // The add button passes 0 as customerId; a missing extra would give the default -1
            // here.
            assertEquals(0L, started.getLongExtra("customerId", -1));
            CustomerEditActivity edit = Robolectric.buildActivity(CustomerEditActivity.class, started).setup().get();
            setText(edit, R.id.new_customer_name_edittext, name);
            setText(edit, R.id.new_customer_zip_edittext, "8000");
            setText(edit, R.id.new_customer_city_edittext, "Zürich");
            shadowOf(edit).clickMenuItem(R.id.customer_edit_optionsmenu_save);
            assertTrue(edit.isFinishing());
        }

        List<Customer> customers = DBCustomer.query(context, null, null, "customer_number");
        assertEquals("Zeta AG", customers.get(0).getCompanyName());
        // The first one saved gets number 1, even though its name sorts last.
        assertEquals(1, customers.get(0).getCustomerNr());
        assertEquals(2, customers.get(1).getCustomerNr());

        ListView listView = loaded(list).findViewById(R.id.customer_list_list);
        assertEquals(2, listView.getCount());
        assertEquals("Alpha GmbH", rowText(listView, 0, R.id.customer_list_row_name_textview));
        // The row joins the zip code and the city with a space.
        assertEquals("8000 Zürich", rowText(listView, 0, R.id.customer_list_row_plz_city_textview));
        writePng(list, "customer-list");
    }

    @Test
    public void searchesAndSortsTheList() throws Exception {
        // The numbers and cities are given in an order that differs from the order of the names.
        insert(1, "Berger", "Bern");
        insert(2, "Aebi", "Zug");
        insert(3, "Meier", "Basel");
        CustomerListActivity list = loaded(Robolectric.buildActivity(CustomerListActivity.class).setup().get());
        ListView listView = list.findViewById(R.id.customer_list_list);
        // Without a sort chosen, the first row is the name that comes first in the alphabet.
        assertEquals("Aebi", rowText(listView, 0, R.id.customer_list_row_name_textview));

        ((SearchView) list.findViewById(R.id.customer_list_searchview)).setQuery("er", false);
        loaded(list);
        assertEquals(2, listView.getCount());
        assertEquals("Berger", rowText(listView, 0, R.id.customer_list_row_name_textview));

        // sort by city (4th entry of the sort dialog): Basel before Bern
        shadowOf(list).clickMenuItem(R.id.customer_list_optionsmenu_sort);
        chooseDialogItem(3);
        loaded(list);
        assertEquals("Meier", rowText(listView, 0, R.id.customer_list_row_name_textview));
        // The search stays in force after sorting, so there are still two rows.
        assertEquals(2, listView.getCount());
    }

    @Test
    public void editsACustomerAndKeepsItsDiscount() throws Exception {
        Customer customer = insert(1, "Berger", "Bern");
        CustomerEditActivity edit = openEdit(customer.getId());
        assertEquals("Berger", text(edit, R.id.new_customer_name_edittext));
        setText(edit, R.id.new_customer_name_edittext, "Berger & Co");
        // The discount is typed with a decimal comma and is stored as 12.5.
        setText(edit, R.id.new_customer_discount_edittext, "12,5");
        ((CheckBox) edit.findViewById(R.id.new_customer_discount_in_percent_checkbox)).setChecked(true);
        shadowOf(edit).clickMenuItem(R.id.customer_edit_optionsmenu_save);
        assertTrue(edit.isFinishing());

        Customer stored = DBCustomer.querySingle(context, customer.getId());
        assertEquals("Berger & Co", stored.getCompanyName());
        assertEquals(12.5f, stored.getDiscount(), 0.001f);
        assertTrue(stored.isDiscountInPercent());

        CustomerEditActivity again = openEdit(customer.getId());
        // Any comma in the shown text is turned into a dot before parsing, so either decimal sign
        // passes.
        assertEquals(12.5f, Float.parseFloat(text(again, R.id.new_customer_discount_edittext).replace(",", ".")), 0.001f);
        assertTrue(((CheckBox) again.findViewById(R.id.new_customer_discount_in_percent_checkbox)).isChecked());
    }

    @Test
    public void deletesFromTheEditMenuAndFromTheListsContextMenu() throws Exception {
        // One customer is deleted from the edit menu and the other from the list's context menu,
        // each after a confirmation.
        Customer first = insert(1, "Berger", "Bern");
        Customer second = insert(2, "Aebi", "Zug");

        CustomerEditActivity edit = openEdit(first.getId());
        shadowOf(edit).clickMenuItem(R.id.customer_edit_optionsmenu_delete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        // querySingle by id gives null once the row is gone.
        assertEquals(null, DBCustomer.querySingle(context, first.getId()));

        CustomerListActivity list = loaded(Robolectric.buildActivity(CustomerListActivity.class).setup().get());
        ListView listView = list.findViewById(R.id.customer_list_list);
        assertEquals(1, listView.getCount());
        // Opens the context menu of the first visible row, the only one left.
        listView.showContextMenuForChild(listView.getChildAt(0));
        chooseDialogItem(1); // delete
        assertTrue(dialogText().contains(context.getString(R.string.really_delete_this_customer)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, DBCustomer.querySingle(context, second.getId()));
        // After reloading, the list is empty.
        assertEquals(0, loaded(list).<ListView>findViewById(R.id.customer_list_list).getCount());
    }

    @Test
    public void callMailAndWebStartThePhoneMailAndBrowserApps() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerNr(1);
        customer.setCompanyName("Berger");
        customer.setPhone1("+41 44 123 45 67");
        customer.setEmail("info@berger.ch");
        customer.setWebsite("www.berger.ch");
        // insert returns a URI whose last path segment is the new row id; it is set on the object
        // so that openEdit finds that row.
        customer.setId(Long.parseLong(DBCustomer.insert(context, customer).getLastPathSegment()));
        CustomerEditActivity edit = openEdit(customer.getId());

        edit.findViewById(R.id.new_customer_phone1_button).performClick();
        Intent call = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI keeps the number as typed, spaces included.
        assertEquals("tel:+41 44 123 45 67", call.getData().toString());

        edit.findViewById(R.id.new_customer_email_button).performClick();
        Intent mail = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@berger.ch", mail.getData().getSchemeSpecificPart());

        edit.findViewById(R.id.new_customer_website_button).performClick();
        Intent web = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.berger.ch", web.getData().toString());

        // an empty phone 2 starts nothing
        edit.findViewById(R.id.new_customer_phone2_button).performClick();
        // Nothing was started, so there is no next intent.
        assertEquals(null, shadowOf(edit).getNextStartedActivity());
    }

    /**
     * With three customers stored, saving a fourth shows the full version dialog with a maximum of
     * 3, and the screen stays open without saving.
     */
    @Test
    public void aFourthCustomerShowsTheFullVersionDialog() throws Exception {
        insert(1, "A", "");
        insert(2, "B", "");
        insert(3, "C", "");
        CustomerEditActivity edit = openEdit(0);
        setText(edit, R.id.new_customer_name_edittext, "D");
        shadowOf(edit).clickMenuItem(R.id.customer_edit_optionsmenu_save);

        assertTrue(dialogText().contains(context.getString(R.string.full_version)));
        assertTrue(dialogText().contains(context.getString(R.string.the_maximum_of_value_customers_is_reached, "3")));
        assertEquals(3, DBCustomer.query(context, null, null, null).size());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void refusesAnEmptyNameAndATakenNumber() throws Exception {
        insert(1, "Berger", "Bern");
        CustomerEditActivity edit = openEdit(0);
        // A new customer is offered the next free number, one past the existing 1.
        assertEquals("2", text(edit, R.id.new_customer_number_edittext));

        shadowOf(edit).clickMenuItem(R.id.customer_edit_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.company_name_is_required)));

        // The first dialog is dismissed before the second save.
        ShadowDialog.getLatestDialog().dismiss();
        setText(edit, R.id.new_customer_name_edittext, "Aebi");
        setText(edit, R.id.new_customer_number_edittext, "1");
        shadowOf(edit).clickMenuItem(R.id.customer_edit_optionsmenu_save);
        // Number 1 is already in use by the stored customer.
        assertTrue(dialogText().contains(context.getString(R.string.customer_with_the_given_number_already_exists)));

        assertEquals(1, DBCustomer.query(context, null, null, null).size());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void asksBeforeLeavingANewOneWithInput() {
        // Back on an untouched new customer closes the screen at once. Once something is typed, it
        // asks first, and confirming closes the screen without saving anything.
        CustomerEditActivity empty = openEdit(0);
        empty.onBackPressed();
        assertTrue(empty.isFinishing());

        CustomerEditActivity typed = openEdit(0);
        setText(typed, R.id.new_customer_city_edittext, "Bern");
        typed.onBackPressed();
        assertFalse(typed.isFinishing());
        assertTrue(dialogText().contains(context.getString(R.string.do_you_want_to_cancel_processing)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(typed.isFinishing());
        assertEquals(0, DBCustomer.query(context, null, null, null).size());
    }

    // ----- helpers -----

    private Customer insert(long nr, String name, String city) {
        // Stores a customer with the given number, name and city, and sets the row id taken from
        // the URI that insert returns.
        Customer customer = new Customer();
        customer.setCustomerNr(nr);
        customer.setCompanyName(name);
        customer.setCity(city);
        customer.setId(Long.parseLong(DBCustomer.insert(context, customer).getLastPathSegment()));
        return customer;
    }

    private CustomerEditActivity openEdit(long id) {
        // An id of 0 opens an empty new customer, and any other id loads the stored one.
        Intent intent = new Intent(context, CustomerEditActivity.class).putExtra("customerId", id);
        return Robolectric.buildActivity(CustomerEditActivity.class, intent).setup().get();
    }
}
