// Stand-in for HoloEverywhere's ListActivity: ActionBarSherlock's SherlockListActivity that
// inflates with HoloEverywhere's LayoutInflater, so its list is HoloEverywhere's ListView.
package org.holoeverywhere.app;

import android.view.View;

import com.actionbarsherlock.app.SherlockListActivity;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

public abstract class ListActivity extends SherlockListActivity {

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
    public ListView getListView() {
        return (ListView) super.getListView();
    }

    @Override
    protected void onListItemClick(android.widget.ListView l, View v, int position, long id) {
        onListItemClick((ListView) l, v, position, id);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
