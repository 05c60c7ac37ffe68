/*
 * Reuses the date picker's builder and dialog, but supplies a TimePicker that edits only the
 * inherited calendar's hour and minute. The 12- or 24-hour display comes from the fragment's
 * "24hour" argument.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks the hour and minute of a date; the day stays as given.
 */
public class TimePickerFragment extends DatePickerFragment {

    public static DatePickerBuilder createTimeBuilder(Context context, FragmentManager fragmentManager) {
        // The builder's setup is inherited; only createFragment changes, so the dialog it builds
        // is this time picker.
        return new DatePickerBuilder(context, fragmentManager) {
            @Override
            protected BaseDialogFragment createFragment() {
                return new TimePickerFragment();
            }
        };
    }

    @Override
    protected View createPicker() {
        TimePicker picker = new TimePicker(getActivity());
        // A missing "24hour" argument reads as false, which gives the 12-hour view.
        picker.setIs24HourView(getArguments().getBoolean("24hour"));
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Each change is written to the calendar at once, and its date fields are left as
                // they were.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
            }
        });
        return picker;
    }
}
