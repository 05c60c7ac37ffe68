/*
 * Builds the about dialog. It inflates the about layout and fills its three text views: the about
 * text, the version name and the app label. It then returns the given builder with that view and
 * an OK button that dismisses the dialog.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

public class AboutDialog extends BaseDialogFragment {

    /**
     * Gets the name of the app, based on the string in the AndroidManifest
     *
     * @param context Context requiring the name of the app.
     * @return App name for this context.
     */
    private static String getAppName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    @Override
    public DialogBuilder buildDialog(DialogBuilder builder) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.about_dialog, null);
        String appName = "";
        String version = "";
        TextView googleText = (TextView) dialogView.findViewById(R.id.googleText);
        TextView versionText = (TextView) dialogView.findViewById(R.id.versionText);
        TextView appText = (TextView) dialogView.findViewById(R.id.appText);
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            // The app name is read before the package lookup. If getPackageInfo throws
            // NameNotFoundException, the name is still shown and only the version stays empty.
            appName = getAppName(getActivity());
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        googleText.setText(AboutText.getAboutText(getActivity()));
        // The layout's own text for the version and app views acts as the format pattern, so the
        // layout text must hold a placeholder for the value.
        versionText.setText(String.format(versionText.getText().toString(), version));
        appText.setText(String.format(appText.getText().toString(), appName));


        builder.setView(dialogView).setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return builder;
    }
}
