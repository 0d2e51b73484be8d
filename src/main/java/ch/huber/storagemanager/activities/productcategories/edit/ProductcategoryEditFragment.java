/*
 * A form for creating or editing one product category. The category it works on is held in a
 * field. initProductCategory loads it, or falls back to a new object, copies it into the two text
 * fields and refreshes the options menu. Saving validates the input, copies the fields back into
 * the held object and inserts or updates it, depending on whether its id is positive. After a save
 * or delete, the fragment either finishes the host activity or resets to a blank form when the
 * list fragment shares the screen.
 */
package ch.huber.storagemanager.activities.productcategories.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.ProductCategoryTable;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class ProductcategoryEditFragment extends Fragment {
    private TextInputEditText title, description;

    /**
     * Its id decides the mode: positive means editing an existing record, anything else means
     * creating a new one.
     */
    private ProductCategory productCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_productcategory_edit, container, false);
        refViews(v);
        // Shows a blank form at once; the host activity may replace it with a stored record
        // afterwards.
        initProductCategory(null);
        return v;
    }

    private void refViews(View v) {
        title = (TextInputEditText) v.findViewById(R.id.new_product_category_title_edittext);
        description = (TextInputEditText) v.findViewById(R.id.new_product_category_description_edittext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * A null id, an id with no stored record, or a NullPointerException raised during the lookup
     * all end in a blank new category, because the explicit throw routes the not-found case into
     * the same catch.
     */
    public void initProductCategory(Long productCategoryId) {
        try {
            productCategory = getProductCategory(productCategoryId);
            if (productCategory == null) {
                throw new NullPointerException();
            }
        } catch (NullPointerException e) {
            productCategory = getNewProductCategory();
        }

        fillProductCategoryToView(productCategory);

        // make sure the menu gets invalidated every time the view changes (new/edit)
        getActivity().invalidateOptionsMenu();
    }

    private ProductCategory getProductCategory(Long productCategoryId) {
        return DBProductCategory.querySingle(getActivity(), productCategoryId);
    }

    private ProductCategory getNewProductCategory() {
        return new ProductCategory();
    }

    private void fillProductCategoryToView(ProductCategory productCategory) {
        setTitle(productCategory.getTitle());
        setDescription(productCategory.getDescription());
    }

    /**
     * Mutates the held object in place; its id is left untouched, so the mode stays the same.
     */
    private void fillViewToProductCategory() {
        productCategory.setTitle(getTitle());
        productCategory.setDescription(getDescription());
    }

    /**
     * Validation runs before the fields are copied, so a rejected save leaves the held object
     * unchanged.
     */
    private boolean save() {
        if (!isValid()) {
            return false;
        }


        fillViewToProductCategory();
        saveProductCategory();


        // only finish when the list fragment is not shown beside this one
        if (getFragmentManager().findFragmentById(R.id.productcategory_list_fragment) == null) {
            getActivity().finish();
        }
        else {
            // The fresh object switches the form back to new mode, so the next save inserts and
            // the delete item is hidden again.
            initProductCategory(null); // reset form
        }
        return true;
    }

    /**
     * The free-version limit is checked first, so no other error is shown once the limit is
     * reached. The empty check only rejects zero-length text; a title of only spaces passes.
     */
    private boolean isValid() {
        if (isLimitOfFreeVersionReached()) {
            showDownloadDialogPaidVersion();
            return false;
        }

        if (getTitle().isEmpty()) {
            Dialogs.showError(getActivity(), getString(R.string.title_is_required));
            return false;
        }
        // Exact match on the whole title. A match is rejected unless it is the record being
        // edited.
        ProductCategory existing = DBProductCategory.querySingle(getActivity(), "title=?", new String[]{getTitle()}, null );
        // Example: editing id 5 while keeping its own title finds id 5 itself and is accepted. In
        // new mode, any match is rejected.
        if (existing != null) {
            // as in new-mode the productCategory cannot exist -> if productCategory with that name exist, then it is another productCategory
            if (!isEditMode() || existing.getId() != productCategory.getId()) {
                Dialogs.showError(getActivity(), getString(R.string.category_with_the_given_name_already_exists));
                return false;
            }
        }
        return true;
    }

    private void showDownloadDialogPaidVersion() {
        // The "2" passed into the message matches the record count tested in
        // isLimitOfFreeVersionReached.
        String msg = getString(R.string.the_maximum_of_value_categories_is_reached, "2") + " " + getString(R.string.for_no_restrictions_buy_the_full_version);
        VersionHelper.showDownloadDialog(getActivity(), msg);
    }

    /**
     * Only new mode can add a record, so edit mode never hits the limit. In new mode, with two
     * stored categories, the count equals 2 and adding a third is refused.
     */
    private boolean isLimitOfFreeVersionReached() {
        if (VersionHelper.isPaidVersion()) {
            return false;
        }

        // if edit mode, we won't get higher than the free limit anyway
        if (isEditMode()) {
            return false;
        }

        ProductCategoryTable table = new ProductCategoryTable(getActivity());
        return table.countRecords() == 2;
    }

    /**
     * The mode, and therefore insert or update, is read after the fields have been copied in, but
     * copying never changes the id.
     */
    private void saveProductCategory() {
        if (isEditMode()) {
            DBProductCategory.update(getActivity(), productCategory);
            ToastHelper.showToastInfo(getActivity(), R.string.category_updated);
        }
        else {
            DBProductCategory.insert(getActivity(), productCategory);
            ToastHelper.showToastSuccess(getActivity(), R.string.category_saved);
        }
    }

    private boolean isEditMode() {
        return productCategory.getId() > 0;
    }

    /**
     * Rebuilt after each invalidateOptionsMenu in initProductCategory, so the delete item tracks
     * the current mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_productcategory_edit, menu);
        menu.findItem(R.id.productcategory_edit_optionsmenu_save).setVisible(true);
        menu.findItem(R.id.productcategory_edit_optionsmenu_delete).setVisible(isEditMode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.productcategory_edit_optionsmenu_save:
                save();
                break;
            case R.id.productcategory_edit_optionsmenu_delete:
                // Any product whose category column equals this id blocks the delete; only when
                // none is found is the confirmation dialog shown.
                if (DBProduct.querySingle(getActivity(), "category=?", new String[]{String.valueOf(productCategory.getId())}, null) != null) {
                    Dialogs.showError(getActivity(), getString(R.string.cannot_delete_this_category_product_exists));
                    break;
                }
                showProductCategoryDeleteDialog(productCategory);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * @param productCategory that gets deleted
     */
    private void showProductCategoryDeleteDialog(final ProductCategory productCategory) {
        // On confirmation, deletes the captured category, then finishes or resets the form with
        // the same rule as save.
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.really_delete_this_category)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBProductCategory.delete(getActivity(), productCategory);
                        ToastHelper.showToastInfo(getActivity(), R.string.category_deleted);

                        // only finish when the list fragment is not shown beside this one
                        if (getFragmentManager().findFragmentById(R.id.productcategory_list_fragment) == null) {
                            getActivity().finish();
                        }
                        else {
                            initProductCategory(null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Reads the live text of the field, not the held object.
     */
    private String getTitle() {
        return title.getText().toString();
    }

    private void setTitle(String s) {
        title.setText(s);
    }

    private String getDescription() {
        return description.getText().toString();
    }

    private void setDescription(String s) {
        description.setText(s);
    }
}
