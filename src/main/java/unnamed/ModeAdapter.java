/*
 * Filters mode suggestions for an auto-complete field. The filter builds the list from the two
 * mode lists off the UI thread, then swaps it into the adapter's own copy of the items.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the mode field: the enabled modes while the text is empty or already a mode,
 * otherwise every known mode that starts with the text.
 */
public class ModeAdapter extends ArrayAdapter<String> {
    private final List<String> allModes;
    private final List<String> enabledModes;
    /**
     * Case-sensitive matching: typing "ft" becomes "FT" and yields every known mode that starts
     * with FT. Typing a complete known mode, such as "FT8", brings back the full enabled list
     * instead.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Uses a fixed locale so the upper-casing does not change with the device locale.
            // Entries in allModes must be upper case to ever match.
            String text = constraint == null ? "" : constraint.toString().toUpperCase(Locale.US);
            List<String> result;
            if (text.isEmpty() || allModes.contains(text)) {
                result = new ArrayList<>(enabledModes);
            } else {
                result = new ArrayList<>();
                for (String mode : allModes) {
                    if (mode.startsWith(text)) {
                        result.add(mode);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Stops clear() and addAll() from each refreshing the view; the single
            // notifyDataSetChanged() at the end does that.
            setNotifyOnChange(false);
            clear();
            addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public ModeAdapter(Context context, int resource, List<String> allModes, List<String> enabledModes) {
        // Passes a copy because clear() in publishResults empties the adapter's list, while the
        // filter still reads enabledModes.
        super(context, resource, new ArrayList<>(enabledModes));
        this.allModes = allModes;
        this.enabledModes = enabledModes;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
