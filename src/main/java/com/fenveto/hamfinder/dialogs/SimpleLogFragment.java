package com.fenveto.hamfinder.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

import unnamed.LogDatabase;
import unnamed.QsoEntryFragment;
import unnamed.Quad;
import unnamed.tz;

/**
 * Short log entry form with call sign, frequency, mode and comment, saved through the simple add
 * and update calls of logDatabase.
 */
public class SimpleLogFragment extends QsoEntryFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.simple_log_entry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final SubmitClickListener submitDialog = new SubmitClickListener();
        View rootView = inflateEntryView(inflater, container, savedInstanceState);
        final Button logButton = (Button) rootView.findViewById(R.id.submitLog);
        logButton.setText(getSubmitText());
        logButton.setOnClickListener(submitDialog);
        // Any editor action on the comment field submits the entry just like the button. Returning
        // true consumes the event.
        commentField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitDialog.onClick(v);
                return true;
            }
        });
        return rootView;
    }

    /**
     * entryId is set first because the lookup and any later updateEntry use it. The Quad holds
     * call sign, frequency, mode and comment, in that order.
     */
    public void loadEntry(long oldId) {
        entryId = oldId;
        Quad<String, Double, String, String> oldVals = logDatabase.getSimpleEntry(entryId);
        callSignField.setText(oldVals.getFirst());
        frequencyField.setFreq((double)oldVals.getSecond());
        commentField.setText("" + oldVals.getFourth());
        setMode(oldVals.getThird());
        // Setting the call sign text can open its suggestion list, so it is closed afterwards.
        callSignField.dismissDropDown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(false);
    }

    @Override
    protected boolean saveNewEntry(LogDatabase.LogEntry e) {
        tracker.a(new tz.a()
                .a("ui_action")
                .b("Log")
                .c("New_Simple")
                .a());
        return logDatabase.addEntry(e.callSign, e.frequency, e.mode, e.comment);
    }

    @Override
    protected boolean saveEditedEntry(LogDatabase.LogEntry e) {
        tracker.a(new tz.a()
                .a("ui_action")
                .b("Log")
                .c("Edit_Simple")
                .a());
        return logDatabase.updateEntry(entryId, e.callSign, e.frequency, e.mode, e.comment);
    }

}
