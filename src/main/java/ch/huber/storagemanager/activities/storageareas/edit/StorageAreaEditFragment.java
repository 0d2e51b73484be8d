/*
 * Form for creating or editing one storage area: setStorageArea loads the area by id or starts a
 * new one and fills the number, name, barcode and storage fields, and the options menu saves or
 * deletes it. The storageArea field is the shared state; edit mode means its id is above 0, which
 * drives the products row, the delete item, validation, and insert versus update. Storage and
 * barcode fields are filled from picker and scanner results arriving in onActivityResult. After
 * save or delete the activity finishes, unless a storage area list fragment is on screen, in which
 * case the form resets to a new area.
 */
package ch.huber.storagemanager.activities.storageareas.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity;
import ch.huber.storagemanager.activities.storages.list.StorageListActivity;
import ch.huber.storagemanager.database.StorageAreaTable;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.scanner.ScannerHelper;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.List;

public class StorageAreaEditFragment extends Fragment {

    /**
     * Request code for the storage picker; onActivityResult uses it to tell that result apart from
     * the scanner's, which arrives under IntentIntegrator.REQUEST_CODE.
     */
    private static final int INTENT_PICK_STORAGE = 1;

    // region Views
    private LinearLayout imageViewsWrapper;
    private ImageView showProducts;
    private TextInputEditText nr;
    private TextInputEditText name;
    private TextInputEditText barcode;
    private ImageView scanBarcode;
    private TextInputEditText storage;

    // endregion Views

    // region Constructors
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_storagearea_edit, container, false);
        initViews(layout);
        return layout;
    }

    private void initViews(View layout) {
        // Views must be bound before listeners are attached and before setStorageArea writes into
        // them, or those calls dereference null fields.
        refViews(layout);
        setListeners();
        // The extra defaults to 0 when absent; 0 or below means a new area, so null is passed.
        if (getStorageAreaIdFromIntent() > 0) {
            setStorageArea(getStorageAreaIdFromIntent(), getStorageIdFromIntent());
        } else {
            setStorageArea(null, getStorageIdFromIntent());
        }
        setVisibility();
    }

    private long getStorageAreaIdFromIntent() {
        return getActivity().getIntent().getLongExtra("storageAreaId", 0);
    }

    private long getStorageIdFromIntent() {
        return getActivity().getIntent().getLongExtra("storageId", 0);
    }

    private void refViews(View layout) {
        imageViewsWrapper = layout.findViewById(R.id.new_storagearea_imageviews_container_linearlayout);
        showProducts = layout.findViewById(R.id.new_storagearea_imageviews_products_imageview);
        nr = layout.findViewById(R.id.new_storagearea_number_edittext);
        name = layout.findViewById(R.id.new_storagearea_name_edittext);
        barcode = layout.findViewById(R.id.new_storagearea_barcode_edittext);
        scanBarcode = layout.findViewById(R.id.new_storagearea_barcode_button);
        storage = layout.findViewById(R.id.new_storagearea_storage_edittext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the save
        // and delete items would not appear.
        setHasOptionsMenu(true);

    }
    // endregion Constructors

    // region Properties
    private StorageArea storageArea;

    /**
     * Loads the area for areaId, or makes a new one bound to storageId when areaId is null or no
     * row is found, then pre-assigns a storage when exactly one exists. Example: areaId null,
     * storageId 0 and a single stored Storage with id 7 give a new area with storage id 7; with
     * two storages the id stays 0 and isValid later rejects the save.
     */
    public void setStorageArea(Long areaId, Long storageId) {
        if (areaId == null) {
            storageArea = null;
        } else {
            storageArea = getStorageArea(areaId);
        }
        if (storageArea == null) {
            storageArea = getNewStorageArea();
            storageArea.setStorageId(storageId);
        }
        if (storageArea.getStorageId() <= 0) {
            List<Storage> storages = DBStorage.query(getActivity(), null, null, null);
            if (storages.size() == 1) {
                storageArea.setStorageId(storages.get(0).getId());
            }
        }
        fillStorageAreaToView(storageArea);

        setVisibility();
        // Rebuilding the menu makes the delete item's visibility follow the edit mode of the area
        // just loaded.
        getActivity().invalidateOptionsMenu();
    }
    // endregion Properties

    // region Methods
    private void setVisibility() {
        // The products row is shown only for a saved area, since the product list it opens is
        // filtered by the area's id.
        if (isEditMode()) {
            imageViewsWrapper.setVisibility(View.VISIBLE);
        } else {
            imageViewsWrapper.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        showProducts.setOnClickListener(new OnImageViewClickedListener());
        scanBarcode.setOnClickListener(new OnImageViewClickedListener());
        storage.setOnClickListener(new OnStorageClicked());
    }

    private void launchScanner() {
        ScannerHelper.launchScannerFromFragment(this);
    }

    private void launchProductStorageListActivity(StorageArea area) {
        Intent intent = new Intent(getActivity(), ProductStorageListActivity.class);
        intent.putExtra("storageAreaId", area.getId());
        startActivity(intent);
    }

    private void launchStorageListActivity() {
        Intent intent = new Intent(getActivity(), StorageListActivity.class);
        // The result arrives under INTENT_PICK_STORAGE and is handled by
        // handlePickStorageResultIntent.
        intent.putExtra("pickStorage", true);
        startActivityForResult(intent, INTENT_PICK_STORAGE);
    }

    private StorageArea getStorageArea(long areaId) {
        return DBStorageArea.querySingle(getActivity(), areaId);
    }

    private Storage getStorage(long storageId) {
        return DBStorage.querySingle(getActivity(), storageId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code; other codes are ignored here and passed on to the
        // superclass.
        switch (requestCode) {
            case INTENT_PICK_STORAGE:
                handlePickStorageResultIntent(resultCode, data);
                break;
            case IntentIntegrator.REQUEST_CODE:
                handleScannerResultIntent(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleScannerResultIntent(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // The scan contents are null when no code was read, such as on cancel, and the barcode
        // field then keeps its text.
        if (scanResult.getContents() != null) {
            barcode.setText(scanResult.getContents());
        }
    }

    private void handlePickStorageResultIntent(int resultCode, Intent data) {
        // Only a confirmed pick is applied, and only when the returned id still matches a stored
        // Storage; the model gets the id and the field shows that storage's name.
        if (resultCode == Activity.RESULT_OK) {
            Storage pickedStorage = getStorage(data.getLongExtra("storageId", 0));
            if (pickedStorage != null) {
                storageArea.setStorageId(data.getLongExtra("storageId", 0));
                setStorage(pickedStorage.getName());
            }
        }
    }

    private StorageArea getNewStorageArea() {
        return new StorageArea();
    }

    private void fillStorageAreaToView(StorageArea area) {
        // A saved area shows its own number; a new one is offered the next number from
        // StorageAreaTable.
        if (isEditMode()) {
            setNr(storageArea.getNr());
        } else {
            StorageAreaTable table = new StorageAreaTable(getActivity());
            setNr(table.getNextNumber());
        }
        setName(area.getName());
        setBarcode(area.getBarcode());

        // When no storage matches the area's storage id, such as id 0, the storage field keeps its
        // previous text.
        Storage assignedStorage = DBStorage.querySingle(getActivity(), area.getStorageId());
        if (assignedStorage != null) {
            setStorage(assignedStorage.getName());
        }
    }

    /**
     * The storage id is not copied here because it lives only on the model, set by setStorageArea
     * or the storage picker.
     */
    private void fillViewToStorageArea() {
        storageArea.setNr(getNr());
        storageArea.setName(getName());
        storageArea.setBarcode(getBarcode());
    }

    private boolean save() {
        if (!isValid()) {
            return false;
        }
        fillViewToStorageArea();
        saveStorageArea();
        // With the list fragment also on screen, the form resets to a new area in the intent's
        // storage; otherwise the activity closes.
        if (getFragmentManager().findFragmentById(R.id.storagearea_list_fragment) == null) {
            getActivity().finish();
        } else {
            setStorageArea(null, getStorageIdFromIntent());
        }
        return true;
    }

    /**
     * Checks run in this order and stop at the first failure, each showing its own dialog:
     * free-version limit, non-empty name, positive number, unique number, unique name, unique
     * non-empty barcode, and assigned storage.
     */
    private boolean isValid() {
        if (isLimitOfFreeVersionReached()) {
            showDownloadDialogPaidVersion();
            return false;
        }
        if (this.getName().isEmpty()) {
            Dialogs.showError(getActivity(), getString(R.string.name_is_required));
            return false;
        }
        // getNr returns 0 for empty or non-numeric input, so such text fails here.
        if (this.getNr() <= 0) {
            Dialogs.showError(getActivity(), getString(R.string.storagearea_with_the_given_number_already_exists));
            return false;
        }
        // For a new area (id 0 or below), any row with this number conflicts; for a saved area,
        // only a row with another id does, so re-saving under its own number passes.
        StorageArea other = DBStorageArea.querySingle(getActivity(), "nr=?", new String[]{String.valueOf(this.getNr())}, null);
        if (other != null) {
            if (storageArea.getId() <= 0) {
                Dialogs.showError(getActivity(), getString(R.string.storagearea_with_the_given_number_already_exists));
                return false;
            }
            if (this.storageArea.getId() != other.getId()) {
                Dialogs.showError(getActivity(), getString(R.string.storagearea_with_the_given_number_already_exists));
                return false;
            }
        }
        // A name in use blocks saving unless it is the name of the area being edited.
        StorageArea sameName = DBStorageArea.querySingle(getActivity(), "name=?", new String[]{this.getName()}, null);
        if (sameName != null && (!isEditMode() || this.storageArea.getId() != sameName.getId())) {
            Dialogs.showError(getActivity(), getString(R.string.storagearea_with_the_given_name_already_exists));
            name.requestFocus();
            return false;
        }
        StorageArea existingArea = DBStorageArea.querySingle(getActivity(), "barcode = ?", new String[]{barcode.getText().toString()}, null);
        // An empty barcode never conflicts, even when another row also has an empty barcode,
        // because of the isEmpty check.
        if (existingArea != null && !barcode.getText().toString().isEmpty() && this.storageArea.getId() != existingArea.getId()) {
            Dialogs.showError(getActivity(), getString(R.string.storagearea_with_the_given_barcode_already_exists));
            barcode.requestFocus();
            return false;
        }
        // A storage id of 0 or below means no storage was assigned, whether by the intent, the
        // single-storage default or the picker.
        if (storageArea.getStorageId() <= 0) {
            Dialogs.showError(getActivity(), getString(R.string.storage_not_found));
            return false;
        }
        return true;
    }

    private void showDownloadDialogPaidVersion() {
        String message = getString(R.string.the_maximum_of_value_storageareas_is_reached, "5");
        message += " " + getString(R.string.for_no_restrictions_buy_the_full_version);
        VersionHelper.showDownloadDialog(getActivity(), message);
    }

    private boolean isLimitOfFreeVersionReached() {
        // When VersionHelper reports a paid version, or a saved area is being edited, the limit
        // does not apply; it applies only when inserting a new area.
        if (VersionHelper.isPaidVersion()) {
            return false;
        }
        if (this.isEditMode()) {
            return false;
        }
        // The stored areas are counted fresh from the table on each save attempt.
        StorageAreaTable table = new StorageAreaTable(getActivity());
        // the free version allows at most 5 storage areas
        return table.countRecords() == 5;
    }

    private void saveStorageArea() {
        // Edit mode chooses update over insert, and each path shows its own toast.
        if (isEditMode()) {
            DBStorageArea.update(getActivity(), storageArea);
            ToastHelper.showToastInfo(getActivity(), R.string.storagearea_updated);
        } else {
            DBStorageArea.insert(getActivity(), storageArea);
            ToastHelper.showToastSuccess(getActivity(), R.string.storagearea_saved);
        }
    }

    private boolean isEditMode() {
        return storageArea.getId() > 0;
    }
    // endregion Methods

    // region Options Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_storagearea_edit, menu);
        menu.findItem(R.id.storagearea_edit_optionsmenu_save).setVisible(true);
        // Delete is shown only for a saved area; the null check covers a menu built before
        // storageArea is assigned.
        menu.findItem(R.id.storagearea_edit_optionsmenu_delete).setVisible((storageArea != null && isEditMode()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items then fall through to the superclass call, whose result is returned.
        switch (item.getItemId()) {
            case R.id.storagearea_edit_optionsmenu_delete:
                deleteClicked();
                break;
            case R.id.storagearea_edit_optionsmenu_save:
                save();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteClicked() {
        // Collects every product link to this area and refuses deletion if any has stock above 0.
        // Example: stocks 0, 0 and 2.5 stop at the third with an error, and the dialog is never
        // shown.
        List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(getActivity(), "storageAreaId = ?", new String[]{String.valueOf(storageArea.getId())}, null);
        for (ProductStorageArea productStorageArea : productStorageAreas) {
            float productStock = ProductStockHelper.get(getActivity(), productStorageArea);
            if (productStock > 0) {
                Dialogs.showError(getActivity(), getString(R.string.cannot_delete_this_storagearea_product_exists));
                return;
            }
        }
        showStorageAreaDeleteDialog(storageArea);
    }

    /**
     * Asks for confirmation; only the positive button deletes, and then the form closes or resets
     * the same way as after a save.
     */
    private void showStorageAreaDeleteDialog(final StorageArea storageArea) {
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getDeleteMessage(storageArea))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DBStorageArea.delete(getActivity(), storageArea);
                        ToastHelper.showToastInfo(getActivity(), R.string.storagearea_deleted);
                        if (getFragmentManager().findFragmentById(R.id.storagearea_list_fragment) == null) {
                            getActivity().finish();
                        } else {
                            setStorageArea(null, getStorageIdFromIntent());
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Builds the confirmation text: when at least one product link references the area, a warning
     * that transactions and product storages are deleted too comes before the question, which
     * always ends the message.
     */
    private String getDeleteMessage(StorageArea area) {
        // products
        String message = "";
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(getActivity(), "storageAreaId = ?", new String[]{String.valueOf(area.getId())}, null);
        if (productStorageArea != null) {
            message += getString(R.string.dependencies_are_also_deleted) + ":\n\n";
            message += " - " + getString(R.string.transactions) + "\n";
            message += " - " + getString(R.string.product_storages) + "\n";
        }
        message += "\n";
        message += getString(R.string.really_delete_this_storagearea);
        return message;
    }
    // endregion OptionsMenu

    // region Properties
    public long getNr() {
        // Empty or non-numeric text, or a number beyond the long range, yields 0 instead of
        // throwing; for example "12" gives 12 and "" gives 0.
        try {
            return Long.parseLong(nr.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setNr(long nr) {
        this.nr.setText(String.valueOf(nr));
    }

    private String getName() {
        return this.name.getText().toString();
    }

    private void setName(String name) {
        this.name.setText(name);
    }

    private String getBarcode() {
        return this.barcode.getText().toString();
    }

    private void setBarcode(String barcode) {
        this.barcode.setText(barcode);
    }

    private String getStorage() {
        return this.storage.getText().toString();
    }

    private void setStorage(String storage) {
        this.storage.setText(storage);
    }

    // endregion Properties

    // region ClickListener
    private class OnImageViewClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Both image views get their own instance of this class; the clicked view's id picks
            // the action, and any other id does nothing.
            switch (view.getId()) {
                case R.id.new_storagearea_imageviews_products_imageview:
                    // This uses the current storageArea, so the product list opens for whichever
                    // area the form holds at the time of the click.
                    launchProductStorageListActivity(storageArea);
                    break;
                case R.id.new_storagearea_barcode_button:
                    launchScanner();
                    break;
            }
        }
    }

    private class OnStorageClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The chosen storage comes back through onActivityResult under INTENT_PICK_STORAGE.
            launchStorageListActivity();
        }
    }
    // endregion ClickListener
}
