/*
 * Shows the log database in a LogbookView. Its columns come from the logbook_columns preference in
 * DEFAULT mode, or from a fixed set in ERROR_CHECK mode. Row clicks and the full-edit menu item go
 * to the attached activity's ActionListener. The delete item removes an entry at once or opens a
 * confirmation dialog, depending on confirmDelete. The delete_confirmation preference can turn
 * confirmation off for good or for a timed window. That window's deadline is stored as
 * deleteTimeInMillis, and a Timer task writes ALWAYS back when it ends. While resumed, local
 * broadcasts refresh the view after log updates and upload error reports on network activity.
 */
package com.fenveto.hamfinder;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import com.mobeta.android.dslv.DragSortListPreference;

import unnamed.LogbookView;
import unnamed.LogDatabase;
import unnamed.DeleteConfirmationDialog;

/**
 * A fragment to display values from the log in a view
 */

public class LogBookFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener {

    /**
     * Fetched in the constructor, which blocks until Broker.initialize has run.
     */
    LogDatabase database;
    LogbookView logView;
    ActionListener listener;
    Timer timer = new Timer(); //At this line a new Thread will be created (for timer)

    PendingIntent pendingIntent = null;
    /**
     * Replaced in onCreate by the mode argument from newInstance, when present.
     */
    private Mode mode = Mode.DEFAULT;

    /**
     * True means delete asks first; set from delete_confirmation in onCreate and
     * onSharedPreferenceChanged, and set back to true when a window ends.
     */
    boolean confirmDelete = true;

    private BroadcastReceiver logUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
            // An intent without an id extra gives 0.
            long id = intent.getLongExtra("id", 0L);
            logView.setPosition(id);
        }

    };
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired by Broker.sendNetworkActivity.
            database.uploadErrorReports();
        }

    };
    /**
     * Starts unscheduled; every reschedule cancels the current task and replaces it with a new
     * one.
     */
    private TimerTask deleteTask = newDeleteTask();

    public LogBookFragment()
    {
        database = Broker.getInstance().getLogDatabase();
    }

    /**
     * Create fragment.
     *
     * @param mode    Mode of the logbook to display
     * @return A new logbook fragment
     */
    public static LogBookFragment newInstance(Mode mode) {
        LogBookFragment fragment = new LogBookFragment();
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    // A scheduled TimerTask cannot be scheduled again, so each schedule needs a fresh one
    private TimerTask newDeleteTask()
    {
        return new TimerTask() {
            @Override
            public void run() {
                resetDeleteConfirmation();
            }
        };
    }

    private void deleteEntry(long id)
    {
        Broker.getInstance().getLogDatabase().deleteEntry(id);
    }

    private LogDatabase.Column[] getColumns()
    {
        String[] items;
        LogDatabase.Column[] columns = null;

        // Only these two modes exist; DEFAULT reads preferences and so needs an attached activity.
        switch (mode) {
            case DEFAULT:
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                try {
                    items = DragSortListPreference.parse(defaultPrefs.getString("logbook_columns", null));
                } catch (NullPointerException ex) {
                    // An unset preference makes parsing throw NullPointerException, which falls
                    // back to the default array.
                    items = getActivity().getResources().getStringArray(R.array.pref_logbook_defaults);
                }
                columns = new LogDatabase.Column[items.length];
                for (int i = 0; i < items.length; i++) {
                    String item = items[i];

                    // Upper-cased with Locale.US to match Column constant names whatever the
                    // device locale; an item naming no constant throws IllegalArgumentException.
                    columns[i] = LogDatabase.Column.valueOf(item.toUpperCase(Locale.US));
                }
                break;
            case ERROR_CHECK:
                // A fixed set of five columns that ignores the logbook_columns preference.
                columns = new LogDatabase.Column[] {LogDatabase.Column.CALL, LogDatabase.Column.TIME,
                        LogDatabase.Column.MODE, LogDatabase.Column.FREQUENCY,
                        LogDatabase.Column.BAND};
                break;
        }
        return columns;
    }


    private void resetDeleteConfirmation()
    {
        confirmDelete = true;
        // The broker's context, as the timer may fire after the fragment has left its activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Broker.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Writing "ALWAYS" fires onSharedPreferenceChanged, which sets confirmDelete true,
        // schedules nothing, since deleteTime stays 0, and drops the stored deadline.
        editor.putString("delete_confirmation", "ALWAYS");
        editor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logView = new LogbookView(getActivity());
        return logView;
    }

    public void refresh()
    {
        // getColumns needs the activity, so a refresh while detached is dropped.
        if (isAdded())
            logView.setLogColumns(getColumns());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The activity must implement ActionListener, or this cast throws ClassCastException.
        setListener((ActionListener) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);

        // 0 when no timed window is stored, which leaves the stored choice as it is; a deadline
        // passed while the fragment was gone resets at once.
        long deleteTime = defaultPrefs.getLong("deleteTimeInMillis", 0L);
        long nowDate = System.currentTimeMillis();
        // A never choice or a timed window still running turns confirmation off in a new fragment.
        confirmDelete = "ALWAYS".equals(defaultPrefs.getString("delete_confirmation", "ALWAYS"));
        // Example: a 5min window chosen at time T stores T+300000. A fragment created at T+60000
        // schedules the reset for T+300000, while one created at T+400000 resets at once.
        if (deleteTime > 0L && deleteTime < nowDate) {
            resetDeleteConfirmation();
        } else if (deleteTime > 0L) {
            // Cancel and replace, since a TimerTask can be scheduled only once.
            timer.purge();
            deleteTask.cancel();
            deleteTask = newDeleteTask();
            timer.schedule(deleteTask, new java.util.Date(deleteTime));
        }
        Bundle args = getArguments();
        if (args != null)
            mode = (Mode) args.getSerializable("mode");
    }


    /**
     * Add the listener for item selection
     *
     * @param listener Listener notified of actions on log items
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        // Reads the row id from the AdapterContextMenuInfo of the list registered in onResume.
        long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;

        switch (item.getItemId()) {
            case R.id.full_edit:
                if (listener != null)
                    listener.onItemAction(true, id);
                // The item counts as handled even when no listener is set.
                result = true;
                break;
            case R.id.delete:
                if (!confirmDelete) {
                    deleteEntry(id);
                } else {
                    // The dialog receives the row id so it can delete that entry once confirmed.
                    DeleteConfirmationDialog dialog = DeleteConfirmationDialog.newInstance(id);
                    dialog.show(getActivity().getSupportFragmentManager(), "DeleteConfirmation");
                }
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only the list view gets the log item menu.
        if (view instanceof ListView)
            getActivity().getMenuInflater().inflate(R.menu.context_log_item, menu);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        if (listener != null)
            listener.onItemAction(false, id);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("logbook_columns"))
            refresh();
        else if (key.equals("delete_confirmation")) {
            long deleteTime = 0;
            String pref = sharedPreferences.getString(key, "ALWAYS");
            long nowDate = System.currentTimeMillis();
            // A value outside these five cases leaves confirmDelete as it was and, with deleteTime
            // 0, clears the stored deadline.
            switch (pref) {
                case "ALWAYS":
                    confirmDelete = true;
                    break;
                case "NEVER":
                    confirmDelete = false;
                    break;
                case "1hour":
                    confirmDelete = false;
                    // 3600000 ms is one hour: chosen at T, confirmation returns at T+3600000.
                    deleteTime = 3600000L + nowDate;
                    break;
                case "15min":
                    confirmDelete = false;
                    // 900000 ms is fifteen minutes.
                    deleteTime = 900000L + nowDate;
                    break;
                case "5min":
                    confirmDelete = false;
                    // 300000 ms is five minutes.
                    deleteTime = 300000L + nowDate;
                    break;
            }
            if (deleteTime > 0L) {
                timer.purge();
                deleteTask.cancel();
                deleteTask = newDeleteTask();
                timer.schedule(deleteTask, new java.util.Date(deleteTime));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stored so a later onCreate can reschedule or expire it; writing this key calls
                // this method again, which then matches neither branch.
                editor.putLong("deleteTimeInMillis", deleteTime);
                editor.apply();
            } else {
                // A choice without a window drops any pending reset and stored deadline, so
                // neither brings back confirmation later.
                deleteTask.cancel();
                sharedPreferences.edit().remove("deleteTimeInMillis").apply();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getActivity());
        localBroadcaster.registerReceiver(logUpdatedReceiver, new IntentFilter("logbook-updated"));
        localBroadcaster.registerReceiver(networkReceiver, new IntentFilter("network-activity"));
        // Columns are rebuilt on every resume, which picks up changes made while paused.
        logView.setupLog(getColumns());
        logView.setOnItemClickListener(this);
        // Enables onCreateContextMenu for the list rows.
        registerForContextMenu(logView.getListView());

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getActivity());
        localBroadcaster.unregisterReceiver(logUpdatedReceiver);
        localBroadcaster.unregisterReceiver(networkReceiver);
        // Refreshes the log view after the receivers are removed.
        logView.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A new fragment reschedules the reset from the stored deadline in onCreate.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        // Ends the timer thread, and with it any pending reset in this fragment.
        timer.cancel();
    }


    /**
     * Types of logbooks to display
     */
    public enum Mode {
        /**
         * DEFAULT follows the logbook_columns preference; ERROR_CHECK shows the fixed columns from
         * getColumns.
         */
        DEFAULT, ERROR_CHECK
    }

    /**
     * Listener for user clicks
     */
    public interface ActionListener {
        /**
         * full_edit passes true for isFullEdit; a row click passes false.
         */
        void onItemAction(boolean isFullEdit, long id);
    }

}
