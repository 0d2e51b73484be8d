package ch.huber.storagemanager.activities.customers.list;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.customers.edit.CustomerEditActivity;
import ch.huber.storagemanager.activities.customers.edit.CustomerEditFragment;
import ch.huber.storagemanager.database.models.Customer;

/**
 * Host of the customer list. The list fragment requires this interface and throws on attach
 * otherwise. The same screen serves as a picker when it is started with the "pickCustomer" extra.
 */
public class CustomerListActivity extends AppCompatActivity implements CustomerListFragment.OnCustomerSelectedListener {

    // Views
    private Toolbar toolbar;

    // Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_list);

        refViews();
        initToolbar();
    }

    // Bindings
    private void refViews() {
        toolbar = findViewById(R.id.customer_list_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * The edit fragment is only found when the layout holds it next to the list. In that case the
     * list gets a grey background to set the two apart. This runs in onStart because the fragment
     * views exist by then.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check if the edit fragment exists
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.customer_edit_fragment);
        if (fragment != null && fragment instanceof CustomerEditFragment) {

            // If it exists, change the background color of the list
            Fragment fragmentList = getSupportFragmentManager().findFragmentById(R.id.customer_list_fragment);
            if (fragmentList != null && fragmentList instanceof CustomerListFragment) {
                ((CustomerListFragment) fragmentList).getView().setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    /**
     * Interface method. Called when a customer is selected from the list.
     * @param customer the selected customer
     */
    @Override
    public void onCustomerSelected(Customer customer) {

        // If the list is asked to pick a customer, return to the calling activity
        if (isLaunchedToPickCustomer() && customer != null) {
            // Only a non-null customer is returned to the caller. The add button passes null,
            // which falls through to the edit path even in pick mode.
            setResultIntent(customer);
            finish();
        } else {

            // Check if the edit fragment is loaded
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.customer_edit_fragment);
            if (fragment != null && fragment instanceof CustomerEditFragment) {

                // If yes, update the information with the selected data
                ((CustomerEditFragment) fragment).setCustomer(customer);
            } else {

                // If not, launch the edit activity to display the customer data
                Intent intent = new Intent(this, CustomerEditActivity.class);
                // A null customer comes from the add button. getId() then throws, and the id sent
                // is 0.
                try {
                    intent.putExtra("customerId", customer.getId());
                } catch (NullPointerException exception) {
                    intent.putExtra("customerId", 0L);
                }
                startActivity(intent);
            }
        }
    }

    private boolean isLaunchedToPickCustomer() {
        return getIntent().getBooleanExtra("pickCustomer", false);
    }

    /**
     * The caller reads the chosen customer's id from "customerId" together with RESULT_OK.
     */
    private void setResultIntent(Customer customer) {
        Intent intent = new Intent();
        intent.putExtra("customerId", customer.getId());
        setResult(RESULT_OK, intent);
    }
}
