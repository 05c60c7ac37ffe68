/*
 * Shows a dialog that changes the year, month and day of a Calendar kept in the fragment.
 * DatePickerBuilder adds the starting date and time zone to the shared arguments. buildDialog
 * rebuilds the calendar from them each time the view is made, and the picker writes every change
 * into it. OK and Cancel both pass calendar.getTime() to the DateListener found by findListener,
 * with the request code as id, then dismiss.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Picks the day of a date; the time of day stays as given. The result goes to the DateListener.
 */
public class DatePickerFragment extends BaseDialogFragment {

    public static class DatePickerBuilder extends FragmentBuilder<DatePickerBuilder> {
        public DatePickerBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        public DatePickerBuilder setDate(Date date) {
            args.putSerializable("date", date);
            return this;
        }

        /** The zone the picker shows and sets the date in; the device's zone without it. */
        public DatePickerBuilder setTimeZone(TimeZone zone) {
            args.putSerializable("zone", zone);
            return this;
        }

        public DatePickerBuilder set24Hour(boolean is24Hour) {
            args.putBoolean("24hour", is24Hour);
            return this;
        }

        @Override
        protected BaseDialogFragment createFragment() {
            return new DatePickerFragment();
        }
    }

    /**
     * Created in buildDialog, so it is null until the view exists. createPicker and both button
     * listeners rely on it.
     */
    protected Calendar calendar;

    public static DatePickerBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new DatePickerBuilder(context, fragmentManager);
    }

    protected View createPicker() {
        DatePicker picker = new DatePicker(getActivity());
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // set changes only year, month and day. A calendar at 14:30 that is moved
                        // to another day still reads 14:30.
                        calendar.set(year, monthOfYear, dayOfMonth);
                    }
                });
        return picker;
    }

    @Override
    protected DialogBuilder buildDialog(DialogBuilder builder) {
        TimeZone zone = (TimeZone) getArguments().getSerializable("zone");
        // The calendar works in the given zone, so a date near midnight can fall on a different
        // day than in the device's zone.
        calendar = zone == null ? Calendar.getInstance() : Calendar.getInstance(zone);
        Date date = (Date) getArguments().getSerializable("date");
        if (date != null) {
            // Without a date argument the calendar keeps the current time from getInstance.
            calendar.setTime(date);
        }
        if (getArguments().getInt("title") != 0) {
            builder.setTitle(getArguments().getInt("title"));
        }
        builder.setView(createPicker())
                .setPositiveButton(getArguments().getInt("positive", android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findListener(DateListener.class).onDateSelected(getRequestCode(), calendar.getTime());
                        dismiss();
                    }
                })
                .setNegativeButton(getArguments().getInt("negative", android.R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel also reports the calendar, including any day already changed in
                        // the picker. It is up to the listener whether to keep it.
                        findListener(DateListener.class).onDateDismissed(getRequestCode(), calendar.getTime());
                        dismiss();
                    }
                });
        return builder;
    }
}
