/*
 * Shows a one-button information dialog about the geo locator source. Its view is the one
 * LocatorManager supplies for the activity. If that call throws NullPointerException, the bundled
 * unknown_geo_source layout is used instead.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;

import com.fenveto.hamfinder.R;

/**
 * Dialog informing users they may need to provide additional information on the geo locator source.
 *
 */
public class UnknownGeoSourceDialog extends BaseDialogFragment {

    @Override
    public DialogBuilder buildDialog(DialogBuilder builder) {
        View view;
        try {
            view = LocatorManager.getInstance().getView(getActivity());
        } catch (NullPointerException npe) {
            view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.unknown_geo_source, null);
        }
        // OK only dismisses. The dialog stores nothing and reports no result.
        builder.setView(view).setPositiveButton(android.R.string.ok,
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
