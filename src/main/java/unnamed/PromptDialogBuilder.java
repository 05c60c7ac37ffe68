/*
 * Builds a user name and password dialog: the builder only chooses the fragment class, and that
 * fragment lays out the two fields and sends both buttons' results to a CredentialsDialogListener
 * with the request code.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenveto.hamfinder.R;

/**
 * Shows a dialog asking for a user name and a password; the result goes to the
 * CredentialsDialogListener.
 */
public class PromptDialogBuilder extends BaseDialogFragment.FragmentBuilder<PromptDialogBuilder> {

    public PromptDialogBuilder(Context context, FragmentManager fragmentManager) {
        super(context, fragmentManager);
    }

    /**
     * Convenience factory, the same as calling the constructor.
     */
    public static PromptDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new PromptDialogBuilder(context, fragmentManager);
    }

    /**
     * Makes the inherited builder produce a CredentialsDialog.
     */
    @Override
    protected BaseDialogFragment createFragment() {
        return new CredentialsDialog();
    }

    /**
     * Static nested so the fragment can be created without an enclosing builder instance.
     */
    public static class CredentialsDialog extends BaseDialogFragment {
        @Override
        protected DialogBuilder buildDialog(DialogBuilder builder) {
            LinearLayout view = new LinearLayout(getActivity());
            view.setOrientation(LinearLayout.VERTICAL);
            final EditText user = new EditText(getActivity());
            // The two fields get distinct framework ids, one for the user name and one for the
            // password.
            user.setId(android.R.id.text1);
            user.setHint(R.string.username);
            user.setInputType(InputType.TYPE_CLASS_TEXT);
            final EditText password = new EditText(getActivity());
            password.setId(android.R.id.text2);
            password.setHint(R.string.password);
            // The password variation masks the second field, while the user name stays plain text.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            view.addView(user);
            view.addView(password);
            if (getArguments().getInt("title") != 0) {
                builder.setTitle(getArguments().getInt("title"));
            }
            builder.setMessage(getArguments().getInt("message"))
                    .setView(view)
                    .setPositiveButton(getArguments().getInt("positive", android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both fields are read when the button is pressed, so edits up to that
                            // moment are included.
                            findListener(CredentialsDialogListener.class).saveEqslCredentials(getRequestCode(),
                                    user.getText().toString(), password.getText().toString());
                            dismiss();
                        }
                    })
                    .setNegativeButton(getArguments().getInt("negative", android.R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling still hands over whatever was typed, so the listener gets
                            // the partial entry and the request code.
                            findListener(CredentialsDialogListener.class).onCredentialsDismissed(getRequestCode(),
                                    user.getText().toString(), password.getText().toString());
                            dismiss();
                        }
                    });
            return builder;
        }
    }
}
