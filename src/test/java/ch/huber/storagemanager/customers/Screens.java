/*
 * Robolectric helpers for screen tests. `loaded` idles the main looper and polls the first
 * fragment's loader executor until it stays quiet, then measures and lays out the window. Once the
 * window is laid out, the row and field readers can read the built views. The dialog helpers all
 * act on Robolectric's latest dialog, walking its decor view for texts or for its first ListView.
 * After a click they idle the main looper so posted callbacks run before the caller asserts.
 */
package ch.huber.storagemanager.customers;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the customer, supplier and company tests do on a screen: wait for a list, read its rows,
 * fill fields, read and answer the latest dialog.
 */
public class Screens {

    /** Waits until the list's loader (on the loaders' own threads) has delivered, then lays the list out. */
    public static <T extends FragmentActivity> T loaded(T activity) throws Exception {
        // Only the first fragment of the support fragment manager and its loader with id 0 are
        // watched; if that loader is absent, getLoader returns null and the reflective invoke
        // below throws.
        LoaderManager loaders = LoaderManager.getInstance(activity.getSupportFragmentManager().getFragments().get(0));
        // getExecutor is not public, so it is reached by reflection; the pool it returns runs the
        // loader's background work, which idling the main looper alone does not drain.
        Method getExecutor = AsyncTaskLoader.class.getDeclaredMethod("getExecutor");
        getExecutor.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) getExecutor.invoke(loaders.getLoader(0));
        // Stops after three checks in a row find nothing active, nothing queued and no loader
        // running, or after 500 rounds of at least 10 ms each; it then returns without error. One
        // idle check is not enough, because the result is handed over on the main looper after the
        // worker thread is done.
        for (int i = 0, quiet = 0; i < 500 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && !loaders.hasRunningLoaders();
            // Any busy check resets the count, so the three quiet checks must be consecutive.
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(10);
        }
        // An exact 720 by 1280 measure followed by layout gives every view in the window a size
        // before the test reads or clicks it.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return activity;
    }

    /**
     * Builds the row anew from the adapter with no view to reuse, so positions outside the visible
     * area work too; id must name a TextView in the row layout or the cast or lookup throws.
     */
    public static String rowText(ListView listView, int position, int id) {
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every TextView of the latest dialog, depth first in child order, each followed by a newline;
     * button labels are included, since Button extends TextView.
     */
    public static String dialogText() {
        StringBuilder text = new StringBuilder();
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Hidden and empty views are not skipped: an empty TextView adds just a newline.
     */
    public static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * which is one of AlertDialog's button constants; the latest dialog must be an androidx
     * AlertDialog or the cast throws.
     */
    public static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an entry of the latest list dialog (choice dialog or context menu). */
    public static void chooseDialogItem(int position) {
        // Idling first lets a dialog or context menu shown by posted work become the latest dialog
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The row view handed to performItemClick is made fresh from the adapter, along with the
        // position and the adapter's id for it.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first; returns the first ListView in child order, or null when there is none, in which
     * case chooseDialogItem throws on the null list.
     */
    public static ListView findListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
