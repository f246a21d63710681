/*
 * Array adapter whose items pair a hidden key with a displayed value. Both getView and
 * getDropDownView let the base adapter build the row and then overwrite its text with the item's
 * value. Items come from direct adds or from setKeyValue, which builds pairs from parallel arrays
 * or a two-column array; setEntries and setEntryValues fill the adapter once both arrays are set.
 * Lookups by position return the key or the value of the item there.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class KeyValueArrayAdapter extends ArrayAdapter<KeyValueArrayAdapter.KeyValue> {
    public KeyValueArrayAdapter(Context context, int resource, int textViewResourceId, KeyValue[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public KeyValueArrayAdapter(Context context, int resource, int textViewResourceId, List<KeyValue> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public KeyValueArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public KeyValueArrayAdapter(Context context, int resource, KeyValue[] objects) {
        super(context, resource, objects);
    }

    public KeyValueArrayAdapter(Context context, int resource, List<KeyValue> objects) {
        super(context, resource, objects);
    }

    public KeyValueArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row resource to yield a TextView; the text set by the base class
        // is then replaced with the item's value.
        TextView textView  = (TextView) super.getView(position, convertView, parent);
        KeyValue keyValue = getItem(position);
        textView.setText(keyValue.value);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView  = (TextView) super.getDropDownView(position, convertView, parent);
        KeyValue keyValue = getItem(position);
        textView.setText(keyValue.value);
        return textView;
    }

    public void setKeyValue(String[] keys, String[] values){
        // Mismatched lengths throw before anything is added, so no partial list is built.
        if( keys.length != values.length ){
            throw new RuntimeException("The length of keys and values is not in agreement.");
        }

        for( int i=0, count=keys.length; i<count; i++ ){
            add( new KeyValue(keys[i], values[i]) );
        }
    }

    public void setKeyValue(String[][] keyValues) {
        // Each inner array needs at least two elements: index 0 is the key and index 1 the
        // displayed value, e.g. {"1","Morning"} adds key "1" shown as "Morning".
        for( int i=0, count=keyValues.length; i<count; i++ ){
            add( new KeyValue(keyValues[i][0], keyValues[i][1]) );
        }
    }

    private String[] entries;

    private String[] entryValues;

    /**
     * Entries are the displayed values and entry values the keys; whichever is set second triggers
     * the fill, and any later call to either adds all pairs again on top of the existing items.
     */
    public void setEntries(String[] entries) {
        this.entries = entries;
        if( entryValues != null ) {
            setKeyValue( entryValues, entries );
        }
    }

    public void setEntryValues(String[] entryValues) {
        this.entryValues = entryValues;
        if( entries != null ) {
            setKeyValue( entryValues, entries );
        }
    }


    public String getValue( int position ){
        KeyValue item = getItem(position);
        return item.value;
    }

    public String getKey( int position ){
        KeyValue item = getItem(position);
        return item.key;
    }

    /**
     * Entry maps to the displayed value and entry value to the key, matching how setEntries and
     * setEntryValues pass them to setKeyValue.
     */
    public String getEntry( int position ){
        return getValue( position );
    }
    public String getEntryValue( int position ){
        return getKey( position );
    }

    public static class KeyValue {
        public String key;
        public String value;
        public KeyValue(String key, String value ){
            this.key = key;
            this.value = value;
        }
    }
}
