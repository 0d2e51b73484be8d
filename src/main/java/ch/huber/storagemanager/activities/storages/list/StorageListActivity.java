package ch.huber.storagemanager.activities.storages.list;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.storageareas.list.StorageAreaListActivity;
import ch.huber.storagemanager.adapters.StorageCursorAdapter;
import ch.huber.storagemanager.provider.StorageProvider;

/**
 * Lists the storages. A selection opens the storage areas of that storage. When started with
 * "pickStorage", it instead returns the chosen id to the caller. When started with
 * "pickStorageArea", the storage's areas are opened to pick one, and the picked "storageAreaId"
 * is returned to the caller.
 */
public class StorageListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int INTENT_PICK_STORAGE_AREA = 1;

    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyListText;

    private CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_list);

        refViews();
        initToolbar();
        initList();

        // All rows are loaded, so the loader needs no arguments.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private void refViews() {
        toolbar = findViewById(R.id.storage_list_toolbar);
        listView = findViewById(R.id.storage_list_list);
        emptyListText = findViewById(R.id.storage_list_empty);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initList() {
        // The adapter starts without a cursor; rows appear once the loader delivers one.
        adapter = new StorageCursorAdapter(this, null, false);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyListText);
        listView.setOnItemClickListener(new OnListItemClicked());
    }

    private boolean isLaunchedToPickStorage() {
        return getIntent().getBooleanExtra("pickStorage", false);
    }

    private boolean isLaunchedToPickStorageArea() {
        return getIntent().getBooleanExtra("pickStorageArea", false);
    }

    private void launchStorageAreaListActivity(long storageId) {
        Intent intent = new Intent(this, StorageAreaListActivity.class);
        intent.putExtra("storageId", storageId);
        if (isLaunchedToPickStorageArea()) {
            intent.putExtra("pickStorageArea", true);
            startActivityForResult(intent, INTENT_PICK_STORAGE_AREA);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The picked area's result is handed on unchanged to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == INTENT_PICK_STORAGE_AREA && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * The caller reads the picked id from the "storageId" extra.
     */
    private void setResultIntent(long storageId) {
        Intent intent = new Intent();
        intent.putExtra("storageId", storageId);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, StorageProvider.CONTENT_URI, null, null, null, "nr ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    private class OnListItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is the row's _id, i.e. the storage id.
            if (isLaunchedToPickStorage()) {
                setResultIntent(id);
                finish();
            } else {
                launchStorageAreaListActivity(id);
            }
        }
    }
}
