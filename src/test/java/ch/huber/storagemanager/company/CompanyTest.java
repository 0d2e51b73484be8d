/*
 * Checks the company screen. Typed fields and a logo picked through a content chooser are saved to
 * the company table and the company image folder, and a fresh screen shows them again. Saving
 * without a name is refused with a dialog, and nothing is stored. Native graphics mode makes
 * bitmaps really encode and decode, so the width and height of the shown logo can be compared with
 * those of the picked picture. Field and dialog helpers come from Screens in the customers tests.
 */
package ch.huber.storagemanager.company;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.company.CompanyActivity;
import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.tables.DBCompany;

import static ch.huber.storagemanager.customers.Screens.dialogText;
import static ch.huber.storagemanager.customers.Screens.setText;
import static ch.huber.storagemanager.customers.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyTest extends AppTestCase {

    @Test
    public void savesCompanyDataAndLogoAndShowsThemAgain() throws Exception {
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        setText(company, R.id.company_name_edittext, "Huber Handel");
        setText(company, R.id.company_city_edittext, "Luzern");
        setText(company, R.id.company_iban_edittext, "CH93 0076 2011 6238 5295 7");

        // the logo comes from the system's picture picker
        company.findViewById(R.id.company_choose_file).performClick();
        Intent pick = shadowOf(company).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the picker with a file URI of a 6 by 4 picture.
        shadowOf(company).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(6, 4))));
        // A width of 6 shows the picked picture has replaced the layout's placeholder.
        assertEquals(6, shownLogo(company).getWidth());

        shadowOf(company).clickMenuItem(R.id.company_optionsmenu_save);
        assertEquals(context.getString(R.string.company_data_saved), ShadowToast.getTextOfLatestToast());
        // A successful save closes the screen.
        assertTrue(company.isFinishing());
        Company stored = DBCompany.querySingle(context, null, null, null);
        assertEquals("Huber Handel", stored.getCompanyName());
        // The logo is stored as logo.png, although the picked file is named picked.png.
        assertEquals("logo.png", stored.getLogoFileName());
        assertTrue(new File(FileHandler.getCompanyImageDirectory(context), "logo.png").exists());

        CompanyActivity again = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        assertEquals("Huber Handel", text(again, R.id.company_name_edittext));
        assertEquals("CH93 0076 2011 6238 5295 7", text(again, R.id.company_iban_edittext));
        // Once a company is stored, the phone button is visible; on an empty screen it is gone, as
        // the next test checks.
        assertEquals(View.VISIBLE, again.findViewById(R.id.company_phone1_button).getVisibility());
        // The reopened screen shows the stored logo with its height of 4.
        assertEquals(4, shownLogo(again).getHeight());
    }

    @Test
    public void refusesACompanyWithoutName() {
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        assertEquals(View.GONE, company.findViewById(R.id.company_phone1_button).getVisibility());
        setText(company, R.id.company_city_edittext, "Luzern");
        shadowOf(company).clickMenuItem(R.id.company_optionsmenu_save);

        assertTrue(dialogText().contains(context.getString(R.string.company_name_is_required)));
        assertFalse(company.isFinishing());
        // querySingle gives null here because no company row exists.
        assertNull(DBCompany.querySingle(context, null, null, null));
    }

    /** A small picture, as the picker would hand one back. */
    private File png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The same cache file is overwritten on each call.
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Waits for the picture loader (its own threads) to put the logo into the view. */
    private static Bitmap shownLogo(Activity activity) throws Exception {
        ImageView logo = activity.findViewById(R.id.company_logo);
        // The placeholder the layout shows before a logo is loaded; it is told apart by its
        // intrinsic width.
        Drawable layoutImage = activity.getDrawable(android.R.drawable.ic_menu_gallery);
        for (int i = 0; i < 500; i++) {
            // the loader hands results over in batches after a short delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Drawable shown = logo.getDrawable();
            // A bitmap whose width differs from the placeholder's counts as the loaded logo.
            if (shown instanceof BitmapDrawable && shown.getIntrinsicWidth() != layoutImage.getIntrinsicWidth()) {
                return ((BitmapDrawable) shown).getBitmap();
            }
            Thread.sleep(10);
        }
        // After 500 rounds, about five seconds of sleeping, it returns whatever bitmap is shown
        // and leaves the decision to the caller's size check.
        return ((BitmapDrawable) logo.getDrawable()).getBitmap();
    }
}
