package ch.huber.storagemanager.orders;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import org.robolectric.fakes.RoboMenuItem;

/**
 * A context menu item as the system hands it over after a long press on a list row: with the
 * row's position and id as its menu info.
 */
class ContextItem extends RoboMenuItem {
    private final AdapterView.AdapterContextMenuInfo info;

    ContextItem(int itemId, ListView list, int position) {
        super(itemId);
        info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return info;
    }
}
