package ch.huber.storagemanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.pm.ProviderInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import ch.huber.storagemanager.database.DatabaseOpenHelper;
import ch.huber.storagemanager.stub.documents.LocalDocumentsProvider;

/**
 * Base of the Robolectric tests: each test starts with a fresh application, so the database
 * helper's singleton, which would still hold the last test's closed database, is dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context;

    @Before
    public void freshDatabase() throws Exception {
        Field helper = DatabaseOpenHelper.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    /** Authority of the system's documents provider, whose stand-in documentsTree registers. */
    protected static final String DOCUMENTS = "com.android.externalstorage.documents";

    /** Registers the documents provider stand-in as the system would. */
    static void registerDocumentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
    }

    /**
     * Registers the documents provider stand-in as the system would and returns the tree URI that
     * the folder chooser hands back for the given folder, which is created when missing.
     */
    protected Uri documentsTree(String folder) {
        registerDocumentsProvider();
        new File(context.getFilesDir(), "documents/" + folder).mkdirs();
        return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, folder);
    }

    /**
     * Writes the activity's screen to target/NAME.png, for a person to look at. Needs
     * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)} on the test class.
     */
    protected static File writePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
