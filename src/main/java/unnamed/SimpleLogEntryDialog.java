/*
 * A short QSO entry dialog that keeps only call sign, frequency, mode and a free-text field. It
 * builds its view into the given dialog builder. The other field's editor action works like the
 * save button. loadEntry prepares arguments for editing a stored entry. insertEntry and
 * updateEntry send an analytics event before writing to the log database.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

public class SimpleLogEntryDialog extends QsoEntryFragment {
    public static SimpleLogEntryDialog newInstance() {
        return new SimpleLogEntryDialog();
    }

    @Override
    protected int getLayoutId() { return R.layout.simple_log_entry_dialog; }

    @Override
    public BaseDialogFragment.DialogBuilder buildDialog(final BaseDialogFragment.DialogBuilder builder) {
        // The content view comes from createView with no container and becomes the dialog's view.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = createView(inflater, null, null);
        final SaveClickListener defaultButtonListener = new SaveClickListener();
        builder.setView(root)
            .setNegativeButton(getCancelLabel(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                })
            .setPositiveButton(getSaveLabel(), defaultButtonListener);
        // Any editor action on the other field, such as the keyboard's done key, runs the save
        // listener and consumes the event.
        otherField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    defaultButtonListener.onClick(v);
                    return true;
                }
            });
        return builder;
    }

    /**
     * Sets entryId for updateEntry and puts the stored fields into the arguments under callSign,
     * freq, mode, other and id.
     */
    public void loadEntry(long entryId) {
        this.entryId = entryId;
        // The tuple holds call sign, frequency, mode and other, in that order.
        Quad<String, Double, String, String> data = logDatabase.getQsoTuple(entryId);
        Bundle args = new Bundle();
        args.putString("callSign", data.getFirst());
        args.putDouble("freq", data.getSecond());
        args.putString("mode", data.getThird());
        args.putString("other", data.getFourth());
        args.putLong("id", entryId);
        setArguments(args);
    }

    @Override
    protected boolean insertEntry(LogDatabase.LogEntry entry) {
        stationInfo.send(new AnalyticsEvent.EventBuilder()
                .setCategory("ui_action")
                .setAction("Log")
                .setLabel("New_Simple")
                .build());
        // Only these four fields are written for a new entry.
        return logDatabase.insertLocalQso(entry.callSign, entry.frequency, entry.mode, entry.notes);
    }

    @Override
    protected boolean updateEntry(LogDatabase.LogEntry entry) {
        stationInfo.send(new AnalyticsEvent.EventBuilder()
                .setCategory("ui_action")
                .setAction("Log")
                .setLabel("Edit_Simple")
                .build());
        // Updates the row held in entryId, which loadEntry sets.
        return logDatabase.updateQso(entryId, entry.callSign, entry.frequency, entry.mode, entry.notes);
    }
}
