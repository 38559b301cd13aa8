// Stand-in for HoloEverywhere's DatePickerDialog: Android's own DatePickerDialog, reporting the
// picked date with HoloEverywhere's DatePicker (the picker its layout inflates to under a
// HoloEverywhere activity).
package org.holoeverywhere.app;

import android.content.Context;

import org.holoeverywhere.widget.DatePicker;

public class DatePickerDialog extends android.app.DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePickerDialog(Context context, final OnDateSetListener callBack, int year,
            int monthOfYear, int dayOfMonth) {
        super(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                callBack.onDateSet((DatePicker) view, year, monthOfYear, dayOfMonth);
            }
        }, year, monthOfYear, dayOfMonth);
    }
}
