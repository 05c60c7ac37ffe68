/*
 * A Spinner built from a key-to-label map that shows the labels and returns the key of the
 * selected row from getSelectedItem. setEntries must be called before the selection is read. It
 * starts with the first key selected and updates that key from the item-selected callback.
 */
package com.fenveto.library.extLibExt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

public class MapSpinner<K> extends Spinner {
ArrayList<String> labels;
    ArrayList<K> keys;
    K selectedKey = null;
    Context context;
    public MapSpinner(Context context, AttributeSet attrs) {
             super(context, attrs);
             this.context=context;
         }

    public void setEntries(HashMap<K, String> map) {

        // keys and labels are filled in the same order, so row position n maps back to
        // keys.get(n). That order is whatever the HashMap's iteration gives, not insertion order.
        keys = new ArrayList<K>(map.keySet());
        labels  = new ArrayList<String>(map.size());
        for (K k : keys) {
            labels.add(map.get(k));
        }
        ArrayList<String> stringArray = new ArrayList<String>(labels);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, stringArray);  
          setAdapter(arrayAdapter);
        // The map must not be empty, or get(0) throws IndexOutOfBoundsException.
        selectedKey = keys.get(0);
        this.setOnItemSelectedListener(new OnItemSelectedListener() {  
            @Override  
            public void onItemSelected(AdapterView<?> adapterView,  
                    View view, int position, long id) {
                selectedKey = keys.get(position);
            }  
  
            @Override  
            public void onNothingSelected(AdapterView<?> arg0) {
  
            }  
        });  
}
    @Override
    public K getSelectedItem() {
        return selectedKey;
    }
}
