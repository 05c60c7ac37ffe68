/*
 * Asks the user to confirm deleting one log entry. newInstance stores the entry id in the
 * arguments. buildDialog reads it back and wires yes to delete the entry through the broker's log
 * database. Either button dismisses the dialog.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

/**
 * A dialog asking the user to confirm deleting an entry.
 */
public class DeleteConfirmationDialog extends BaseConfirmDialog {

    public static DeleteConfirmationDialog newInstance(long id) {
        Bundle args = new Bundle();
        args.putLong("id", id);
        DeleteConfirmationDialog that = new DeleteConfirmationDialog();
        that.setArguments(args);
        return that;
    }


    @Override
    public BaseDialogFragment.DialogBuilder buildDialog(BaseDialogFragment.DialogBuilder builder) {
        // The id is read once into a final local so the yes listener can capture it.
        final long id = getArguments().getLong("id");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_delete_confirmation, null);

        builder.setView(view)
                .setPositiveButton(android.R.string.yes,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes and then dismisses without checking the outcome. No
                                // result is passed back to the caller.
                                Broker.getInstance().getLogDatabase().deleteEntry(id);
                                dismiss();
                            }
                        }
                )
                .setNegativeButton(android.R.string.no,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        }
                );
        return builder;
    }


}
