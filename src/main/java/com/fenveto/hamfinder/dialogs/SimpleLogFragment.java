/*
 * Lets the user log or edit a contact in a compact form built on QsoEntryFragment. It supplies the
 * layout and makes both the save button and otherField's editor action run the same
 * SaveClickListener. loadEntry fills the inherited fields from the log database for editing.
 * insertEntry and updateEntry each send an analytics event before writing, and updateEntry works
 * on the entryId that loadEntry set.
 */
package com.fenveto.hamfinder.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

import unnamed.AnalyticsEvent;
import unnamed.LogDatabase;
import unnamed.QsoEntryFragment;
import unnamed.Quad;

public class SimpleLogFragment extends QsoEntryFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.simple_log_entry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final SaveClickListener saveListener = new SaveClickListener();
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        final Button logButton = (Button) rootView.findViewById(R.id.submitLog);
        logButton.setText(getSaveLabel());
        logButton.setOnClickListener(saveListener);
        // Any editor action in otherField saves the entry, and returning true consumes the action.
        otherField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveListener.onClick(v);
                return true;
            }
        });
        return rootView;
    }

    /**
     * The tuple's first item fills the call sign, the second the frequency, the third the mode and
     * the fourth otherField. entryId is kept so a later save goes through updateEntry on this row.
     */
    public void loadEntry(long oldId) {
        entryId = oldId;
        Quad<String, Double, String, String> oldVals = logDatabase.getQsoTuple(entryId);
        callSignView.setText(oldVals.getFirst());
        frequencyField.setFreq(oldVals.getSecond());
        otherField.setText("" + oldVals.getFourth());
        setMode(oldVals.getThird());
        // Closes any suggestion list that setting the call sign text opened.
        callSignView.dismissDropDown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment inside its layout container instead of showing it as a separate
        // dialog.
        setShowsDialog(false);
    }

    @Override
    protected boolean insertEntry(LogDatabase.LogEntry entry) {
        stationInfo.send(new AnalyticsEvent.EventBuilder()
                .setCategory("ui_action")
                .setAction("Log")
                .setLabel("New_Simple")
                .build());
        return logDatabase.insertLocalQso(entry.callSign, entry.frequency, entry.mode, entry.notes);
    }

    @Override
    protected boolean updateEntry(LogDatabase.LogEntry entry) {
        stationInfo.send(new AnalyticsEvent.EventBuilder()
                .setCategory("ui_action")
                .setAction("Log")
                .setLabel("Edit_Simple")
                .build());
        return logDatabase.updateQso(entryId, entry.callSign, entry.frequency, entry.mode, entry.notes);
    }

}
