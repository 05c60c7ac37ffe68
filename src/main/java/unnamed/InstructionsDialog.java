/*
 * Shows a sequence of layout resources as pages inside one dialog, reusing a single FrameLayout.
 * Each OK press advances the page index and swaps the frame's content, until the last page closes
 * the dialog.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows layouts one page at a time; OK goes to the next page and the last one dismisses.
 */
public class InstructionsDialog extends BaseDialogFragment {
    /**
     * Index of the layout on screen; starts at 0, so the first build shows layouts[0].
     */
    private int page = 0;

    public static InstructionsDialog newInstance(int[] layouts) {
        Bundle args = new Bundle();
        args.putIntArray("layouts", layouts);
        InstructionsDialog that = new InstructionsDialog();
        that.setArguments(args);
        return that;
    }

    @Override
    protected DialogBuilder buildDialog(DialogBuilder builder) {
        final int[] layouts = getArguments().getIntArray("layouts");
        final FrameLayout frame = new FrameLayout(getActivity());
        // The array needs at least one entry, because index 0 is read here on the first build.
        LayoutInflater.from(getActivity()).inflate(layouts[page], frame);
        builder.setView(frame).setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page++;
                // With 3 layouts, the third press makes page 3, which fails this test, so the
                // dialog dismisses.
                if (page < layouts.length) {
                    // Clearing first makes the next page replace the old one instead of stacking
                    // under it.
                    frame.removeAllViews();
                    LayoutInflater.from(getActivity()).inflate(layouts[page], frame);
                } else {
                    dismiss();
                }
            }
        });
        return builder;
    }
}
