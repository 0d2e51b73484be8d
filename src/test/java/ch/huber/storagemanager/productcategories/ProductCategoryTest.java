/*
 * Robolectric tests for the category list and edit screens, starting from the single default
 * category in the database. openEdit takes the intent the list last started, checks that it
 * targets the edit screen and builds that screen from it; save types a title and presses the save
 * menu item. Because the list loads asynchronously, row counts are awaited with idleUntil, and
 * stored results are read back through DBProductCategory.
 */
package ch.huber.storagemanager.productcategories;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.productcategories.edit.ProductcategoryEditActivity;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;

import static ch.huber.storagemanager.products.Screens.clickDialogButton;
import static ch.huber.storagemanager.products.Screens.dialogText;
import static ch.huber.storagemanager.products.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductCategoryTest extends AppTestCase {

    /**
     * getNextStartedActivity consumes the intent, so each call sees the next screen the list
     * started.
     */
    private ProductcategoryEditActivity openEdit(ProductCategoryListActivity list) {
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductcategoryEditActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ProductcategoryEditActivity.class, next).setup().get();
    }

    private void save(ProductcategoryEditActivity edit, String title) {
        ((EditText) edit.findViewById(R.id.new_product_category_title_edittext)).setText(title);
        shadowOf(edit).clickMenuItem(R.id.productcategory_edit_optionsmenu_save);
    }

    /** Rename the default category, create a second, a third hits the free maximum, delete one. */
    @Test
    public void listCreateEditDeleteUpToTheFreeMaximum() throws Exception {
        ProductCategoryListActivity list = Robolectric.buildActivity(ProductCategoryListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.productcategory_list_list);
        // The default category is the one row at the start.
        idleUntil(() -> listView.getCount() == 1);

        shadowOf(listView).performItemClick(0);
        ProductcategoryEditActivity edit = openEdit(list);
        // Tapping the only row edits the default category, so Drinks is a rename, not a new
        // category.
        save(edit, "Drinks");
        assertTrue(edit.isFinishing());

        list.findViewById(R.id.productcategory_list_add).performClick();
        edit = openEdit(list);
        save(edit, "Food");
        assertTrue(edit.isFinishing());
        idleUntil(() -> listView.getCount() == 2);

        list.findViewById(R.id.productcategory_list_add).performClick();
        edit = openEdit(list);
        save(edit, "Toys");
        // The third category is refused with the limit message formatted with 2, and the table
        // still holds two.
        assertTrue(dialogText().contains(context.getString(R.string.the_maximum_of_value_categories_is_reached, "2")));
        assertEquals(2, DBProductCategory.query(context, null, null, null).size());

        // Row 1 is Food, since Drinks is what remains after the delete.
        shadowOf(listView).performItemClick(1);
        edit = openEdit(list);
        shadowOf(edit).clickMenuItem(R.id.productcategory_edit_optionsmenu_delete);
        // Deletion needs the confirm dialog's positive button.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> listView.getCount() == 1);
        assertEquals("Drinks", DBProductCategory.query(context, null, null, null).get(0).getTitle());
    }

    /** An empty or doubled title is refused, also on renaming, and a category that products use is not deleted. */
    @Test
    public void refusesEmptyOrDoubledTitleAndDeletingAUsedCategory() {
        // With no intent, the edit screen starts a new category.
        ProductcategoryEditActivity edit = Robolectric.buildActivity(ProductcategoryEditActivity.class).setup().get();
        save(edit, "");
        assertTrue(dialogText().contains(context.getString(R.string.title_is_required)));
        // The default category's own title, in the current locale, counts as a duplicate.
        save(edit, context.getString(R.string.default_category));
        assertTrue(dialogText().contains(context.getString(R.string.category_with_the_given_name_already_exists)));
        assertEquals(1, DBProductCategory.query(context, null, null, null).size());

        ProductCategory used = DBProductCategory.query(context, null, null, null).get(0);
        Product product = new Product();
        product.setTitle("Tea");
        // A product pointing at the category is what blocks its deletion below.
        product.setCategory(used.getId());
        DBProduct.insert(context, product);
        Intent intent = new Intent(context, ProductcategoryEditActivity.class)
                .putExtra(ProductcategoryEditActivity.INTENT_PRODUCTCATEGORY_ID, used.getId());
        edit = Robolectric.buildActivity(ProductcategoryEditActivity.class, intent).setup().get();
        shadowOf(edit).clickMenuItem(R.id.productcategory_edit_optionsmenu_delete);
        assertTrue(dialogText().contains(context.getString(R.string.cannot_delete_this_category_product_exists)));
        assertEquals(1, DBProductCategory.query(context, null, null, null).size());

        // Renaming it to the title of another category is refused as well.
        ProductCategory food = new ProductCategory();
        food.setTitle("Food");
        // Inserted directly, so the rename below has a second title to clash with.
        DBProductCategory.insert(context, food);
        save(edit, "Food");
        assertTrue(dialogText().contains(context.getString(R.string.category_with_the_given_name_already_exists)));
        // Only the inserted Food row exists, so the rename was not written.
        assertEquals(1, DBProductCategory.query(context, "title=?", new String[]{"Food"}, null).size());
    }
}
