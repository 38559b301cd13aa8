// Stand-in for HoloEverywhere's AdapterView: the type its selection listener reports. Android's
// AdapterView does the work; HoloEverywhere's adapter widgets (Spinner) carry this type.
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {

    interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }
}
