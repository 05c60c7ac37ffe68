/*
 * Shows a password field with an optional title and message and two buttons. Each button looks up
 * a PasswordListener and passes it the request code: OK also passes the typed text, and Cancel
 * also passes this fragment's tag. Both then dismiss.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a password; the result goes to the PasswordListener.
 */
public class PasswordDialog extends BaseDialogFragment {

    /**
     * Its only addition is createFragment(), which makes the inherited builder produce a
     * PasswordDialog.
     */
    public static class PasswordBuilder extends FragmentBuilder<PasswordBuilder> {
        public PasswordBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        protected BaseDialogFragment createFragment() {
            return new PasswordDialog();
        }
    }

    public static PasswordBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new PasswordBuilder(context, fragmentManager);
    }

    @Override
    protected DialogBuilder buildDialog(DialogBuilder builder) {
        final EditText password = new EditText(getActivity());
        password.setId(android.R.id.edit);
        // The password variation masks the characters as they are typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // A missing title or message reads as 0 and is left off the dialog.
        if (getArguments().getInt("title") != 0) {
            builder.setTitle(getArguments().getInt("title"));
        }
        if (getArguments().getInt("message") != 0) {
            builder.setMessage(getArguments().getInt("message"));
        }
        builder.setView(password)
                .setPositiveButton(getArguments().getInt("positive", android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is looked up and the text is read at click time, so the
                        // current field content is what gets reported.
                        findListener(PasswordListener.class).onPasswordEntered(getRequestCode(), password.getText().toString());
                        dismiss();
                    }
                })
                .setNegativeButton(getArguments().getInt("negative", android.R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel path reports the tag instead of any text.
                        findListener(PasswordListener.class).onPasswordCancelled(getRequestCode(), getTag());
                        dismiss();
                    }
                });
        return builder;
    }
}
