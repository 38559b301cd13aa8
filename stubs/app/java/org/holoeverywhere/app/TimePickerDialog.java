// Stand-in for HoloEverywhere's TimePickerDialog: Android's own TimePickerDialog, reporting the
// picked time with HoloEverywhere's TimePicker (the picker its layout inflates to under a
// HoloEverywhere activity).
package org.holoeverywhere.app;

import android.content.Context;

import org.holoeverywhere.widget.TimePicker;

public class TimePickerDialog extends android.app.TimePickerDialog {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    public TimePickerDialog(Context context, final OnTimeSetListener callBack, int hourOfDay,
            int minute, boolean is24HourView) {
        super(context, new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                callBack.onTimeSet((TimePicker) view, hourOfDay, minute);
            }
        }, hourOfDay, minute, is24HourView);
    }
}
