// Stand-in for HoloEverywhere's Activity: ActionBarSherlock's SherlockActivity that inflates with
// HoloEverywhere's LayoutInflater and hands Android's context menu on in ActionBarSherlock's types.
package org.holoeverywhere.app;

import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.LayoutInflater;

public abstract class Activity extends SherlockActivity {

    private LayoutInflater layoutInflater;

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (layoutInflater == null) {
                layoutInflater = new LayoutInflater(this);
            }
            return layoutInflater;
        }
        return super.getSystemService(name);
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v,
            android.view.ContextMenu.ContextMenuInfo menuInfo) {
        onCreateContextMenu(new ContextMenuWrapper(menu), v, menuInfo);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            android.view.ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        return onContextItemSelected(new MenuItemWrapper(item));
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /** Android's context menu seen as ActionBarSherlock's ContextMenu. */
    private static class ContextMenuWrapper extends MenuWrapper implements ContextMenu {

        ContextMenuWrapper(android.view.ContextMenu menu) {
            super(menu);
        }

        @Override
        public ContextMenu setHeaderTitle(CharSequence title) {
            ((android.view.ContextMenu) unwrap()).setHeaderTitle(title);
            return this;
        }
    }
}
