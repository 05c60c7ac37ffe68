package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/**
 * A list whose items are ready-made views; each row is the item itself.
 */
public class ViewListAdapter extends ArrayAdapter<View> {

    public ViewListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ViewListAdapter(Context context, int resource, View[] views) {
        super(context, resource, views);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getItem(position);
        ViewParent former = view.getParent();
        if (former instanceof ViewGroup) {
            // removeViewInLayout, because a former ListView refuses removeView.
            ((ViewGroup) former).removeViewInLayout(view);
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }
}
