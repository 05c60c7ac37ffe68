package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenveto.hamfinder.QthMapActivity;
import com.fenveto.hamfinder.R;
import com.fenveto.hamfinder.export.WriteADIF;
import com.fenveto.library.ManageAddOnPurchaseActivity;

import java.util.HashMap;

/**
 * Adapter for drawer listview.
 * Idea is that each item is the name of an activity.
 * When clicked it starts that activity.
 */
public class DrawerAdapter implements AdapterView.OnItemClickListener {
    Context context;
    HashMap<String, Class<?>> activities;
    FragmentManager host;
    // Name of the current activity, which is left out of the list
    private String excludedTitle;
    /**
     *
     * @param context Context
     * @param host FragmentManager
     * @param currentActivity string resource with the name of the current activity
     */
    public DrawerAdapter(Context context, FragmentManager host, int currentActivity )
    {
        this.context=context;
        this.host=host;
        // Resolved once. Entries whose text equals it are left out, so the drawer never lists the
        // current screen.
        excludedTitle=context.getString(currentActivity);
        activities=new HashMap<String, Class<?>>();
        addEntry(R.string.upgrade_activity, ManageAddOnPurchaseActivity.class);
        addEntry(R.string.qth_map_activity, QthMapActivity.class);
        addEntry(R.string.export_to_adif, WriteADIF.class);

        // HashMap has no order, so the list order need not match the addEntry order.
        adapter=new ArrayAdapter<String>(context,R.layout.drawer_list_item );
        for(String key:activities.keySet())
        {
            adapter.add(key);
        }

    }

    /**
     * A repeated name replaces the earlier class.
     */
    private void addEntry(int nameResource, Class<?> theClass) {
        String name=context.getString(nameResource);
        if(!excludedTitle.equals(name))
        {
            activities.put(name,theClass);
        }

    }

    ArrayAdapter<String> adapter;

    public ArrayAdapter<String> getAdapter() {
        return adapter;
    }

    @Override

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's shown text is the lookup key. The view must be the TextView from
        // drawer_list_item, and a text with no entry does nothing.
        TextView label= (TextView) view;
        Class<?> activity=activities.get(label.getText());
        if(activity!=null)
        {
            Intent intent=new Intent(context,activity);
            context.startActivity(intent);
        }


    }
}
