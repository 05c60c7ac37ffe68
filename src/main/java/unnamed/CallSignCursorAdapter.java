/*
 * Feeds call sign rows into an auto-complete list. newView inflates the row layout, and bindView
 * fills it from the cursor columns callsign (0), count (2) and time (3), which the
 * CallSignDatabase queries produce in that order. convertToString puts the call sign back into the
 * text field when a row is picked.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * View used for call sign auto complete
 */
public class CallSignCursorAdapter extends CursorAdapter {
   /**
    * Shared formatters in the default locale; bindView compares their output to tell whether a
    * contact fell on today.
    */
   private static final DateFormat dateFormat =
            DateFormat.getDateInstance(DateFormat.SHORT);
    private static final DateFormat timeFormat =
            DateFormat.getTimeInstance(DateFormat.SHORT);

    public CallSignCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).
                inflate(R.layout.call_sign_autocomplete_view, parent, false);
    }

    /**
     * Draws the view
     * @param view
     * @param context
     * @param cursor
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView call = (TextView) view.findViewById(R.id.call);
        call.setText(cursor.getString(0));

        final TextView num = (TextView) view.findViewById(R.id.num);
        final TextView date = (TextView) view.findViewById(R.id.date);



        // Directory-only rows carry 0 here, so the count line is hidden; a count of 1 gives "1
        // QSO" and a count of 3 gives "3 QSOs".
        int count = cursor.getInt(2);
        if (count > 0) {
            if (count == 1) num.setText(count + " QSO");
            else num.setText(count + " QSOs");
            num.setVisibility(View.VISIBLE);
        } else {
            num.setText("");
            num.setVisibility(View.GONE);
        }

        long qsoDate = cursor.getLong(3);
        if (qsoDate > 0) {
            long time = cursor.getLong(3);
            // The limit is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, two days, which fits in an
            // int. Contacts newer than that get the highlight colour, and older ones get black.
            if ((System.currentTimeMillis() - time) < (24*60*60*1000*2)) {
                date.setTextColor(0xFFDE0B0B);
            } else {
                date.setTextColor(0xFF000000);
            }
            Date contactDate = new Date(time);
            // Equal short date strings mean the contact was today, so only its time is shown;
            // otherwise only the date is shown.
            if ( CallSignCursorAdapter.dateFormat.format(contactDate).equals(
                    CallSignCursorAdapter.dateFormat.format(new Date())) ) {
                date.setText(CallSignCursorAdapter.timeFormat.format(contactDate));
            } else {
                date.setText(CallSignCursorAdapter.dateFormat.format(contactDate));
            }
            date.setVisibility(View.VISIBLE);
        } else {
            date.setText("");
            date.setVisibility(View.GONE);
        }
        // freq is the 4th

    }

    /**
     * Get the callsign for the autofilter
     * @param cursor
     * @return callsign linked to the cursor position
     */
    public String getCallSign(Cursor cursor) {

        return cursor.getString(0);
    }
    /**
     * Get the callsign for the autofilter
     * @param cursor
     * @return callsign linked to the cursor position
     */
    @Override
    public CharSequence convertToString(final Cursor cursor) {
        return getCallSign(cursor);
    }


}
