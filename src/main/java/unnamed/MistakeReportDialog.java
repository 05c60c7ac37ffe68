/*
 * A dialog for reporting a wrong location value. The user picks which field is wrong, types the
 * correct value and an email address. On send, the current grid square, map provider and the
 * broker's present value for that field are stored with the report in the log database. Three
 * static lookup maps turn fields and providers into stored labels. They are built lazily and
 * shared by every instance and by the static submitReport.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Broker.SubjectType;
import com.fenveto.hamfinder.R;
import com.fenveto.library.extLibExt.MapSpinner;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class MistakeReportDialog extends DialogFragment {
    /**
     * Display names for the four locator types; any other type looks up to null.
     */
    static HashMap<LocatorManager.LocatorType, String> mapProviderNames = null;
    /**
     * Insertion order is kept, so the entries go to the spinner in the order listed. The same
     * labels are stored in reports.
     */
    static LinkedHashMap<MapField, String> fieldLabels = null;
    /**
     * CONTEST maps to null, meaning there is no broker subject to read a current value from.
     */
    static LinkedHashMap<MapField, SubjectType> fieldBrokerTypes = null;

    public enum MapField{
        COUNTY,
        STATE,
        COUNTRY,
        IOTA,
        DXCC,
        SUB_DXCC,
        CONTEST,
        CQ_ZONE,
        ITU_ZONE
    }

    public MistakeReportDialog() {
        MistakeReportDialog.initMaps();
    }

    /**
     * Each map is built only while it is still null. Callers here are the constructor,
     * submitReport and onCreateDialog, so submitReport works before any dialog exists.
     */
    private static void initMaps() {
        if (mapProviderNames == null) {
            mapProviderNames = new HashMap<LocatorManager.LocatorType, String>(4);
            mapProviderNames.put(LocatorManager.LocatorType.OPEN_STREET_MAP, "Map Quest");
            mapProviderNames.put(LocatorManager.LocatorType.GEO_NAMES, "Geo Names");
            mapProviderNames.put(LocatorManager.LocatorType.GOOGLE_MAPS, "Google Maps");
            mapProviderNames.put(LocatorManager.LocatorType.OFFLINE, "Loaded Maps");
        }
        if (fieldLabels == null) {
            fieldLabels = new LinkedHashMap<MapField, String>();
            fieldLabels.put(MapField.COUNTY, "county");
            fieldLabels.put(MapField.STATE, "state");
            fieldLabels.put(MapField.COUNTRY, "country");
            fieldLabels.put(MapField.IOTA, "iota");
            fieldLabels.put(MapField.DXCC, "dxcc");
            fieldLabels.put(MapField.SUB_DXCC, "sub-dxcc");
            fieldLabels.put(MapField.CONTEST, "contest info");
            fieldLabels.put(MapField.CQ_ZONE, "cq zone");
            fieldLabels.put(MapField.ITU_ZONE, "ITU zone");
        }

        if (fieldBrokerTypes == null) {
            fieldBrokerTypes = new LinkedHashMap<MapField, SubjectType>();
            fieldBrokerTypes.put(MapField.COUNTY, SubjectType.COUNTY);
            fieldBrokerTypes.put(MapField.STATE, SubjectType.STATE);
            fieldBrokerTypes.put(MapField.COUNTRY, SubjectType.COUNTRY);
            fieldBrokerTypes.put(MapField.IOTA, SubjectType.IOTA);
            fieldBrokerTypes.put(MapField.DXCC, SubjectType.DXCC);
            fieldBrokerTypes.put(MapField.SUB_DXCC, SubjectType.SUB_DXCC);
            fieldBrokerTypes.put(MapField.CONTEST, null);
            fieldBrokerTypes.put(MapField.CQ_ZONE, SubjectType.CQ);
            fieldBrokerTypes.put(MapField.ITU_ZONE, SubjectType.ITU);

        }
    }
    /**
     * Turns the map type and field into their labels before inserting. Only SQLiteException is
     * caught, and it shows a toast through the broker's context.
     */
    public static void submitReport(String gridSquare, LocatorManager.LocatorType mapType, MapField field, String correct, String current, String email) {
        initMaps();
        Broker broker = Broker.getInstance();
        LogDatabase db = broker.getLogDatabase();
        try {
            db.insertErrorReport(gridSquare, mapProviderNames.get(mapType), fieldLabels.get(field), correct, current, email);
        } catch (SQLiteException e) {
            Toast.makeText(broker.getContext(), R.string.errorReportFailed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initMaps();
        final Activity activity = getActivity();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.mistake_form, null);
        final MapSpinner fieldSelector = (MapSpinner) rootView.findViewById(R.id.spinner);
        fieldSelector.setEntries(fieldLabels);
        final EditText correctText = (EditText) rootView.findViewById(R.id.correctValue);
        final EditText emailText = (EditText) rootView.findViewById(R.id.email);
        //try to get it from prefs
        emailText.setText(prefs.getString("email", ""));
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        build.setView(rootView)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
            .setPositiveButton(R.string.send_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Broker broker = Broker.getInstance();
                        // The map type and grid square are read when send is pressed, not when the
                        // dialog opened.
                        LocatorManager.LocatorType mapType = (LocatorManager.LocatorType) broker.getSubject(SubjectType.GEO_LOC).getValue();
                        String locator = (String) broker.getSubject(SubjectType.GRID_SQUARE).getValue();
                        MapField field = (MapField) fieldSelector.getSelectedItem();
                        String corrected = correctText.getText().toString();
                        SubjectType subjType = fieldBrokerTypes.get(field);
                        // Stays empty for CONTEST. Otherwise the concatenation turns a null
                        // subject value into the text "null".
                        String current = "";
                        if (subjType != null) {
                            current += broker.getSubject(subjType).getValue();
                        }
                        String email = emailText.getText().toString();
                        //save the email
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("email", email);
                        edit.apply();
                        MistakeReportDialog.submitReport(locator, mapType, field, corrected, current, email);
                        dialog.dismiss();
                    }
                });
        AlertDialog mistakeDialog = build.create();
        mistakeDialog.show();
        return mistakeDialog;
    }
}
