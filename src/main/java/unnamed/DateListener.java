package unnamed;

import java.util.Date;

/**
 * Receives the result of a DatePickerFragment or TimePickerFragment.
 */
public interface DateListener {
    void onDateSelected(int id, Date date);

    void onDateDismissed(int id, Date date);
}
