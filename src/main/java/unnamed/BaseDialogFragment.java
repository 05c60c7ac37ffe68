/*
 * Shared machinery for the app's dialog fragments, in two phases. Before showing, a
 * FragmentBuilder subclass gathers the title, message, button texts and request code in a Bundle,
 * creates the concrete fragment, sets the Bundle as its arguments and shows it under a tag. When
 * the view is needed, onCreateView hands a fresh DialogBuilder to the subclass's buildDialog.
 * buildDialog reads the arguments back, and the filled builder becomes a vertical LinearLayout.
 * Results leave through findListener, which picks the target fragment or else the activity.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the app's dialogs. The subclass fills a DialogBuilder, whose view becomes the content.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Called from onCreateView with an empty builder. Returning null leaves the fragment without a
     * view.
     */
    protected abstract DialogBuilder buildDialog(DialogBuilder builder);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogBuilder builder = buildDialog(new DialogBuilder(getActivity()));
        return builder == null ? null : builder.create();
    }

    protected int getRequestCode() {
        // Gives 0 when no request code was set, because getInt defaults to 0.
        return getArguments().getInt("request_code");
    }

    /**
     * The target fragment if it implements the type, else the activity if it does, else null.
     */
    protected <T> T findListener(Class<T> type) {
        // isInstance is false for null, so a fragment with no target falls through to the
        // activity. When both implement the type, the target fragment wins.
        if (type.isInstance(getTargetFragment())) {
            return type.cast(getTargetFragment());
        }
        if (type.isInstance(getActivity())) {
            return type.cast(getActivity());
        }
        return null;
    }

    /**
     * Builds the dialog content: title, message, view and a row of buttons. Buttons do not
     * dismiss on their own.
     */
    public static class DialogBuilder {
        private final Context context;
        /**
         * Resource ids, where 0 means unset. create leaves out the title or the message when its
         * id is 0.
         */
        private int title, message, positiveText, negativeText;
        private View view;
        private View.OnClickListener positiveListener, negativeListener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(int title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(int message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public DialogBuilder setPositiveButton(int text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(int text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public View create() {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // 16dp converted to pixels: at density 2.0, pad is 32. The bottom gets half that,
            // because the button row follows.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad / 2);
            if (title != 0) {
                TextView titleView = new TextView(context);
                titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                titleView.setText(title);
                layout.addView(titleView);
            }
            if (message != 0) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                layout.addView(messageView);
            }
            if (view != null) {
                layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Buttons line up at the end, negative before positive. A button appears only when its
            // listener is non-null, whatever its text.
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            if (negativeListener != null) {
                buttons.addView(makeButton(android.R.id.button2, negativeText, negativeListener));
            }
            if (positiveListener != null) {
                buttons.addView(makeButton(android.R.id.button1, positiveText, positiveListener));
            }
            layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return layout;
        }

        private Button makeButton(int id, int text, View.OnClickListener listener) {
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setId(id);
            button.setText(text);
            button.setOnClickListener(listener);
            return button;
        }
    }

    /**
     * Builds the arguments of a dialog fragment and shows it. B is the concrete builder, so the
     * setters can be chained with its own ones.
     */
    public static abstract class FragmentBuilder<B extends FragmentBuilder<B>> {
        /**
         * Protected so that subclasses can add their own keys, as DatePickerBuilder does for the
         * date and zone.
         */
        protected final Bundle args = new Bundle();
        private final FragmentManager fragmentManager;
        /**
         * The FragmentManager tag that show uses when setTag is not called.
         */
        private String tag = "dialog";
        private Fragment target;

        public FragmentBuilder(Context context, FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            // The unchecked cast holds as long as each subclass passes itself as B, as
            // ConfirmBuilder and DatePickerBuilder do.
            return (B) this;
        }

        public B setTitle(int title) {
            args.putInt("title", title);
            return self();
        }

        public B setMessage(int message) {
            args.putInt("message", message);
            return self();
        }

        public B setPositiveText(int text) {
            args.putInt("positive", text);
            return self();
        }

        public B setNegativeText(int text) {
            args.putInt("negative", text);
            return self();
        }

        public B setRequestCode(int requestCode) {
            args.putInt("request_code", requestCode);
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setListener(Fragment target, int requestCode) {
            this.target = target;
            // The same code goes into the arguments, where getRequestCode reads it, and through
            // show to setTargetFragment.
            return setRequestCode(requestCode);
        }

        protected abstract BaseDialogFragment createFragment();

        public BaseDialogFragment show() {
            BaseDialogFragment fragment = createFragment();
            // The arguments go on before show, because buildDialog reads them only later, when the
            // view is created.
            fragment.setArguments(args);
            if (target != null) {
                // Without setListener there is no target fragment, so findListener falls back to
                // the activity.
                fragment.setTargetFragment(target, args.getInt("request_code"));
            }
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
