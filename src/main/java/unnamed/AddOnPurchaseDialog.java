/*
 * Shows a yes/no dialog about what an add-on needs in order to work. newInstance packs a message
 * resource id, a preference key and a warning text id into the fragment arguments. buildDialog
 * reads the message back, reports it to the broker, and sets the view built by buildWarningView.
 * Choosing yes opens the add-on purchase screen.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;
import com.fenveto.library.ManageAddOnPurchaseActivity;

/**
 * A dialog providing information on what is needed to make a specific add on work.
 *
 */
public class AddOnPurchaseDialog extends LayoutFragment {

    /**
     * Stores the arguments under the keys "text", "pref" and "warningText". buildDialog reads
     * "text" back by the same key, so the keys must stay in step.
     */
    public static AddOnPurchaseDialog newInstance(int message, String preferenceKey) {
        Bundle bundle = new Bundle();
        bundle.putInt("text", message);
        bundle.putString("pref", preferenceKey);
        bundle.putInt("warningText", R.string.warnNextTime);
        AddOnPurchaseDialog that = new AddOnPurchaseDialog();
        that.setArguments(bundle);
        return that;
    }

    @Override
    public BaseDialogFragment.DialogBuilder buildDialog(BaseDialogFragment.DialogBuilder builder) {
        final int what;
        what = getArguments().getInt("text");
        // Reports the resolved message string, not its resource id, under "ui_action" each time
        // the dialog is built.
        Broker.getInstance().reportErrorMessage("ui_action", getString(what));

        builder.setView(buildWarningView())
                .setPositiveButton(android.R.string.yes,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Yes starts ManageAddOnPurchaseActivity before dismissing, so the
                                // purchase screen opens from this dialog's activity.
                                Intent intent = new Intent(getActivity(), ManageAddOnPurchaseActivity.class);
                                startActivity(intent);
                                dismiss();
                            }
                        }
                )
                .setNegativeButton(android.R.string.no,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        }
                )
        ;
        return builder;
    }



}
