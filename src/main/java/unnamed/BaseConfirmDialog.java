/*
 * Shows a message dialog with a single OK button. create returns a ConfirmBuilder, which stores
 * the title, message and button text in the fragment's arguments. buildDialog reads them back when
 * the view is made.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A message with an OK button that dismisses it.
 */
public class BaseConfirmDialog extends BaseDialogFragment {

    public static class ConfirmBuilder extends FragmentBuilder<ConfirmBuilder> {
        public ConfirmBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        protected BaseDialogFragment createFragment() {
            return new BaseConfirmDialog();
        }
    }

    public static ConfirmBuilder create(Context context, FragmentManager fragmentManager) {
        return new ConfirmBuilder(context, fragmentManager);
    }

    @Override
    protected DialogBuilder buildDialog(DialogBuilder builder) {
        // A title of 0 gives no title row. 0 is also what getInt returns when setTitle was never
        // called.
        if (getArguments().getInt("title") != 0) {
            builder.setTitle(getArguments().getInt("title"));
        }
        builder.setMessage(getArguments().getInt("message"))
                .setPositiveButton(getArguments().getInt("positive", android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        return builder;
    }
}
