/*
 * Edits the single company record: name, address, contact and bank details, plus a logo image.
 * onCreate loads the one Company row from DBCompany, or an empty Company if none exists, and fills
 * the inputs from it. Saving validates the name, copies the inputs back into the same object, then
 * updates or inserts it depending on its id and closes the screen. The logo comes from the camera
 * or gallery through ImagePicker, is cropped, copied into the company image directory under a
 * fixed name, and shown with Picasso.
 */
package ch.huber.storagemanager.activities.company;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.tables.DBCompany;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.linchaolong.android.imagepicker.ImagePicker;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.linchaolong.android.imagepicker.cropper.CropImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CompanyActivity extends AppCompatActivity {
    /**
     * One shared picker starts camera and gallery requests, and the activity and permission
     * results are handed to this same instance.
     */
    private ImagePicker imagePicker = new ImagePicker();

    private Toolbar toolbar;
    private ImageView logo;
    private ImageButton camera;
    private ImageButton selectPicture;
    private TextInputEditText name;
    private TextInputEditText addressAddition;
    private TextInputEditText street;
    private TextInputEditText zipCode;
    private TextInputEditText city;
    private TextInputEditText country;
    private TextInputEditText phone1;
    private ImageButton phone1Call;
    private TextInputEditText phone2;
    private ImageButton phone2Call;
    private TextInputEditText fax;
    private ImageButton faxButton;
    private TextInputEditText email;
    private ImageButton emailButton;
    private TextInputEditText website;
    private ImageButton websiteButton;
    private TextInputEditText taxNr;
    private TextInputEditText fiscalCode;
    private TextInputEditText bankName;
    private TextInputEditText iban;
    private TextInputEditText bic;
    private TextInputEditText accountNumber;
    private TextInputEditText accountHolder;
    private TextInputEditText branchCode;
    private TextInputEditText reference;
    
    /**
     * The record being edited. getCompany sets it in onCreate and it is never null afterward.
     * saveFile and fillValuesFromViewToCompanyModel write into this object, and saving persists
     * it.
     */
    private Company company;
    
    
    /**
     * Request code for this activity's own storage permission request. onRequestPermissionsResult
     * hands every other code to imagePicker, so a picker request that used this same code would be
     * handled here instead.
     */
    private static final int PERMISSION_READ_EXTERNAL_STORAGE = 1;

    /**
     * Base name of the stored logo, to which the cropped file's extension is appended. For
     * example, a crop ending in .png is stored as logo.png.
     */
    public static final String LOGO_FILE_NAME = "logo";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        refViews();
        initToolbar();
        // company must be loaded before fillValuesFromCompanyModelToView and setVisibility,
        // because both read it.
        getCompany();
        setListeners();
        
        fillValuesFromCompanyModelToView();
        setVisibility();
    }

    private void refViews() {
        toolbar = findViewById(R.id.company_toolbar);
        logo = findViewById(R.id.company_logo);
        camera = findViewById(R.id.company_camera);
        selectPicture = findViewById(R.id.company_choose_file);
        name = findViewById(R.id.company_name_edittext);
        addressAddition = findViewById(R.id.company_address_addition_edittext);
        street = findViewById(R.id.company_street_edittext);
        zipCode = findViewById(R.id.company_zip_edittext);
        city = findViewById(R.id.company_city_edittext);
        country = findViewById(R.id.company_country_edittext);
        phone1 = findViewById(R.id.company_phone1_edittext);
        phone1Call = findViewById(R.id.company_phone1_button);
        phone2 = findViewById(R.id.company_phone2_edittext);
        phone2Call = findViewById(R.id.company_phone2_button);
        fax = findViewById(R.id.company_fax_edittext);
        faxButton = findViewById(R.id.company_fax_button);
        email = findViewById(R.id.company_email_edittext);
        emailButton = findViewById(R.id.company_email_button);
        website = findViewById(R.id.company_website_edittext);
        websiteButton = findViewById(R.id.company_website_button);
        taxNr = findViewById(R.id.company_tax_edittext);
        fiscalCode = findViewById(R.id.company_fiscalcode_edittext);
        bankName = findViewById(R.id.company_bankname_edittext);
        iban = findViewById(R.id.company_iban_edittext);
        bic = findViewById(R.id.company_bic_edittext);
        accountNumber = findViewById(R.id.company_account_number_edittext);
        accountHolder = findViewById(R.id.company_account_holder_edittext);
        branchCode = findViewById(R.id.company_branch_code_edittext);
        reference = findViewById(R.id.company_reference_edittext);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void getCompany() {
        company = DBCompany.querySingle(this, null,null, null);

        // A null result means no company row exists yet. A fresh Company is used instead, so the
        // rest of the screen never has to handle null.
        if (company == null) {
            company = new Company();
        }
    }

    private void setListeners() {
        logo.setOnClickListener(new ButtonClicked());
        camera.setOnClickListener(new ButtonClicked());
        selectPicture.setOnClickListener(new ButtonClicked());
        phone1Call.setOnClickListener(new ButtonClicked());
        phone2Call.setOnClickListener(new ButtonClicked());
        faxButton.setOnClickListener(new ButtonClicked());
        emailButton.setOnClickListener(new ButtonClicked());
        websiteButton.setOnClickListener(new ButtonClicked());
    }

    private void setVisibility() {
        // For a record that is not yet stored, the call, fax, email and website buttons are
        // hidden. Visibility is set only once in onCreate, and saving closes the screen anyway.
        if (!isEditMode()) {
            phone1Call.setVisibility(View.GONE);
            phone2Call.setVisibility(View.GONE);
            faxButton.setVisibility(View.GONE);
            emailButton.setVisibility(View.GONE);
            websiteButton.setVisibility(View.GONE);
        }
    }

    public boolean isEditMode() {
        // A positive id marks a stored row. The hidden buttons and the choice between update and
        // insert on save both rest on this test.
        return this.company.getId() > 0;
    }

    private void saveFile(Uri imageUri) {
        File uploadedFile = new File(imageUri.getPath());
        // The extension is taken from the last dot of the last path segment, dot included. For
        // example, a segment crop.jpg gives .jpg, so the target becomes logo.jpg.
        String fileExtension = imageUri.getLastPathSegment().substring(imageUri.getLastPathSegment().lastIndexOf("."));

        File originFile = uploadedFile;
        File targetFile = new File(FileHandler.getCompanyImageDirectory(this), LOGO_FILE_NAME + fileExtension);

        // The file is copied, not moved, into the company image directory, so it is written to
        // disk at once.
        FileHandler.copyFile(originFile, targetFile);

        // The new logo name is set only on the in-memory model. It reaches the database only if
        // the user saves; leaving without saving keeps the copied file but not the name.
        company.setLogoFileName(LOGO_FILE_NAME + fileExtension);
    }

    private void fillValuesFromCompanyModelToView() {
        setLogo();
        name.setText(company.getCompanyName());
        addressAddition.setText(company.getAddressAddition());
        street.setText(company.getStreet());
        zipCode.setText(company.getZipCode());
        city.setText(company.getCity());
        country.setText(company.getCountry());
        phone1.setText(company.getPhone1());
        phone2.setText(company.getPhone2());
        fax.setText(company.getFax());
        email.setText(company.getEmail());
        website.setText(company.getWebsite());
        taxNr.setText(company.getTaxNr());
        fiscalCode.setText(company.getFiscalCode());
        bankName.setText(company.getBankName());
        iban.setText(company.getIbanCode());
        bic.setText(company.getBicCode());
        accountNumber.setText(company.getAccountNumber());
        accountHolder.setText(company.getAccountHolder());
        branchCode.setText(company.getBranchCode());
        reference.setText(company.getReference());
    }

    private void setLogo() {
        File file = company.getLogo(this);

        // getLogo can return null when there is no logo. In that case the ImageView keeps whatever
        // it already shows.
        if (file != null) {
            Picasso.with(this).invalidate(file); // otherwise an old cached image will be shown
            Picasso.with(this).load(file).into(logo);
        }
    }
    
    /**
     * Every input is written back, overwriting all text fields of the model, so empty inputs are
     * stored as empty strings.
     */
    private void fillValuesFromViewToCompanyModel() {
        company.setCompanyName(name.getText().toString());
        company.setAddressAddition(addressAddition.getText().toString());
        company.setStreet(street.getText().toString());
        company.setZipCode(zipCode.getText().toString());
        company.setCity(city.getText().toString());
        company.setCountry(country.getText().toString());
        company.setPhone1(phone1.getText().toString());
        company.setPhone2(phone2.getText().toString());
        company.setFax(fax.getText().toString());
        company.setEmail(email.getText().toString());
        company.setWebsite(website.getText().toString());
        company.setTaxNr(taxNr.getText().toString());
        company.setFiscalCode(fiscalCode.getText().toString());
        company.setBankName(bankName.getText().toString());
        company.setIbanCode(iban.getText().toString());
        company.setBicCode(bic.getText().toString());
        company.setAccountNumber(accountNumber.getText().toString());
        company.setAccountHolder(accountHolder.getText().toString());
        company.setBranchCode(branchCode.getText().toString());
        company.setReference(reference.getText().toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 1 belongs to this activity. Any other request code is assumed to come from
        // imagePicker and is passed on to it.
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL_STORAGE:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) permissionReadExternalStorageGranted();
                else permissionReadExternalStorageDenied();
                break;
            default:
                imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Also called directly from the logo click when the permission is already held. It hands the
     * logo file to IntentHelper to open, and does nothing when no logo exists.
     */
    private void permissionReadExternalStorageGranted() {
        File file = company.getLogo(this);

        if (file != null) {
            IntentHelper.launchOpenFileIntent(this, Uri.fromFile(file));
        }
    }

    private void permissionReadExternalStorageDenied() {
        ToastHelper.showToastError(this, R.string.permission_denied);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is passed to imagePicker, which then reports to the ImageCallback
        // given to startCamera or startGallery.
        imagePicker.onActivityResult(this, requestCode, resultCode, data);
    }

    private boolean validateInputs() {
        // Errors are gathered into one message shown in a single dialog. Only an empty name fills
        // it, and a name of spaces alone passes because isEmpty does not trim.
        String errorMessage = "";

        if (name.getText().toString().isEmpty())
            errorMessage = getString(R.string.company_name_is_required);

        if (!errorMessage.isEmpty()) {
            Dialogs.showError(this, errorMessage);

            return false;
        }

        return true;
    }


    /**
     * Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_company, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.company_optionsmenu_save) {
            // When validation fails, the error dialog stays on screen and true is returned so the
            // item still counts as handled.
            if (!validateInputs()) return true;

            fillValuesFromViewToCompanyModel();

            // Chooses the same way as isEditMode: a stored row is updated, and a new one is
            // inserted.
            if (company.getId() > 0)
                DBCompany.update(this, company);
            else
                DBCompany.insert(this, company);

            ToastHelper.showToastSuccess(this, R.string.company_data_saved);

            // The screen closes only after a save. Leaving by any other way drops the edited text.
            finish();
        }

        return true;
    }


    /**
     * Click Listener
     */
    private class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One listener class serves every button and picks the action from the clicked view's
            // id.
            switch (v.getId()) {
                case R.id.company_camera:
                    imagePicker.startCamera(CompanyActivity.this, new ImageCallback());
                    break;
                case R.id.company_choose_file:
                    imagePicker.startGallery(CompanyActivity.this, new ImageCallback());
                    break;
                case R.id.company_logo:
                    // Opening the logo needs the read-storage permission. When it is missing, the
                    // request is made and the flow continues in onRequestPermissionsResult under
                    // PERMISSION_READ_EXTERNAL_STORAGE.
                    if (!PermissionHelper.hasPermission(CompanyActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        PermissionHelper.requestPermission(CompanyActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_READ_EXTERNAL_STORAGE);
                    } else {
                        permissionReadExternalStorageGranted();
                    }
                    break;
                case R.id.company_phone1_button:
                    // A button beside an empty field does nothing. The fax number is dialled
                    // through the same phone intent as the two phone fields.
                    if (!phone1.getText().toString().isEmpty())
                        IntentHelper.launchPhoneIntent(CompanyActivity.this, phone1.getText().toString());
                    break;
                case R.id.company_phone2_button:
                    if (!phone2.getText().toString().isEmpty())
                        IntentHelper.launchPhoneIntent(CompanyActivity.this, phone2.getText().toString());
                    break;
                case R.id.company_fax_button:
                    if (!fax.getText().toString().isEmpty())
                        IntentHelper.launchPhoneIntent(CompanyActivity.this, fax.getText().toString());
                    break;
                case R.id.company_email_button:
                    // The email intent is started with an empty subject and an empty body.
                    if (!email.getText().toString().isEmpty())
                        IntentHelper.launchEmailIntent(CompanyActivity.this, email.getText().toString(), "", "");
                    break;
                case R.id.company_website_button:
                    if (!website.getText().toString().isEmpty())
                        IntentHelper.launchWebBrowserIntent(CompanyActivity.this, website.getText().toString());
                    break;
            }
        }
    }


    /**
     * Callback
     */
    private class ImageCallback extends ImagePicker.Callback {
        @Override
        public void onCropImage(Uri imageUri) {
            // The file is copied first so that setLogo loads the new image. Because the stored
            // name is always logo plus the extension, a new crop of the same type lands at the
            // same path as the old one, which is why setLogo clears Picasso's cache.
            saveFile(imageUri);
            setLogo();
        }

        @Override
        public void cropConfig(CropImage.ActivityBuilder builder) {
            super.cropConfig(builder);
            // Cropping uses a free aspect ratio, single-touch handling and visible guidelines, and
            // zero padding starts the crop window at the image edges.
            builder.setMultiTouchEnabled(false)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setFixAspectRatio(false)
                    .setInitialCropWindowPaddingRatio(0f);
        }

        /**
         * The uncropped pick is ignored; only the cropped result from onCropImage is stored.
         */
        @Override
        public void onPickImage(Uri uri) {
            // Ignore
        }


        @Override
        public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
            // After the base handling, a denial of a camera or gallery permission is also shown as
            // an error toast.
            super.onPermissionDenied(requestCode, permissions, grantResults);
            ToastHelper.showToastError(CompanyActivity.this, R.string.permission_denied);
        }
    }

}
