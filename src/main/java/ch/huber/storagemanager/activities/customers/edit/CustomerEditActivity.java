/*
 * Hosts the customer edit fragment under a toolbar and loads the customer named by the
 * "customerId" intent extra into that fragment, once per activity instance. It also intercepts the
 * back press. While the fragment shows a new customer, back is only let through if every checked
 * text field is empty. Otherwise a yes/no dialog must confirm leaving.
 */
package ch.huber.storagemanager.activities.customers.edit;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.tables.DBCustomer;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class CustomerEditActivity extends AppCompatActivity {
	
	/**
	 * Found in refViews and installed as the support action bar, so the fragment's options menu
	 * items appear on it.
	 */
	private Toolbar toolbar;
	
	/**
	 * Guards the load in onStart so it runs once per instance. It is not written to the saved
	 * state, so a recreated activity loads from the database again.
	 */
	private boolean customerLoaded = false;
	
	/* ****************************************************************************************************************
	 * METHODS Activity
	* **************************************************************************************************************** */
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_customer_edit);
		// Must run before initToolbar, since setSupportActionBar needs the toolbar that refViews
		// looks up.
		refViews();
		
		initToolbar();
	}
	
	private void refViews() {
		toolbar = findViewById(R.id.customer_edit_toolbar);
	}
	
	private void initToolbar() {
		setSupportActionBar(toolbar);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Fills the fragment from the database only on the first start of this activity instance, so
		// input entered before the activity was hidden is kept. If the query finds nothing,
		// setCustomer falls back to a new customer.
		CustomerEditFragment fragment = (CustomerEditFragment) getSupportFragmentManager().findFragmentById(R.id.customer_edit_fragment);
		if(fragment != null && !customerLoaded) {
			Customer customer = DBCustomer.querySingle(this, getCustomerIdFromIntent());
			fragment.setCustomer(customer);
			customerLoaded = true;
		}
	}
	
	/**
	 * A missing extra yields 0, the same default the fragment uses when it reads the extra itself.
	 */
	private long getCustomerIdFromIntent() {
		return getIntent().getLongExtra("customerId", 0);
	}
	
	/* ****************************************************************************************************************
	 * METHODS ACTIONS
	* **************************************************************************************************************** */
	
	@Override
	public void onBackPressed() {
		if(hasSomethingChanged()) {
			showCancelDialog();
		} else {
			super.onBackPressed();
		}
	}
	
	private void showCancelDialog() {
		new LovelyStandardDialog(this)
				.setTopColorRes(R.color.primary_dark)
				.setIcon(R.drawable.ic_cancel_white)
				.setTitle(R.string.cancel)
				.setMessage(R.string.do_you_want_to_cancel_processing)
				.setPositiveButton(R.string.yes, view -> super.onBackPressed())
				.setNegativeButton(R.string.no, null)
				.show();
	}
	
	private boolean hasSomethingChanged() {
		boolean somethingHasChanged = false;
		
		CustomerEditFragment fragment = (CustomerEditFragment) getSupportFragmentManager().findFragmentById(R.id.customer_edit_fragment);
		if(fragment != null) {
			// an existing customer never counts as changed
			if(fragment.isEditMode()) {
				return false;
			}
			
			// The number field is left out because a new customer's form is always prefilled with
			// the next number. For example, typing only "Bern" into city makes one check false,
			// the conjunction false and the result true, so the dialog appears.
			somethingHasChanged =
					!(fragment.getName().isEmpty()
							&& fragment.getStreet().isEmpty()
							&& fragment.getZip().isEmpty()
							&& fragment.getCity().isEmpty()
							&& fragment.getCountry().isEmpty()
							&& fragment.getPhone1().isEmpty()
							&& fragment.getPhone2().isEmpty()
							&& fragment.getEmail().isEmpty()
							&& fragment.getWebsite().isEmpty()
							&& fragment.getTaxNr().isEmpty()
							&& fragment.getFiscalCode().isEmpty()
							&& fragment.getNote().isEmpty());
		}
		
		return somethingHasChanged;
	}
}
