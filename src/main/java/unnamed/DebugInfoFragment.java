/*
 * Lists downloaded data in a dialog fragment. Rows come first from the geo database's county
 * statistics, then from the log database's product downloads. Each row is a map with "name" and
 * "entries" keys. A SimpleAdapter binds those two keys to the name and number text views of the
 * download_row layout.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fenveto.hamfinder.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Displays information about what has been downloaded into the app.
 */
public class DebugInfoFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ListView view = (ListView) inflater.inflate(R.layout.download_information, parent);
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        getActivity().getActionBar().setTitle(R.string.menu_debug);

        // Each stats array holds the name at index 0 and the entry count at index 1.
        for (String[] info : GeoDatabase.getInstance(view.getContext()).getDownloadedCountyStats()) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", info[0]);
            item.put("entries", info[1]);
            items.add(item);
        }

        // Column 0 is the product name and column 1 a millisecond timestamp shown as a locale
        // date. For example, 0 shows the epoch's day. The cursor is closed once all rows are
        // copied.
        Cursor cursor = LogDatabase.getInstance(view.getContext()).getProductDownloads();
        DateFormat dateFormat = DateFormat.getDateInstance();
        while (cursor.moveToNext()) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", cursor.getString(0));
            item.put("entries", dateFormat.format(new Date(cursor.getLong(1))));
            items.add(item);
        }
        cursor.close();

        // The key array and id array pair up by position: "name" goes to R.id.name and "entries"
        // to R.id.number.
        ListAdapter adapter =
                new SimpleAdapter(view.getContext(),
                        items,
                        R.layout.download_row,
                        new String[]{"name", "entries"},
                        new int[]{R.id.name, R.id.number});
        view.setAdapter(adapter);

        return view;

    }
}
