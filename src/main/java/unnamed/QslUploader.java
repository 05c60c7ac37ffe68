/*
 * Base for electronic QSL uploaders: upload runs an AsyncTask. In the background it checks
 * canUpload, then performUpload, and calls markUploaded only after a successful upload. If
 * uploading is not possible it calls onUploadFailed instead. A true result shows a completion
 * toast.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenveto.hamfinder.R;

public abstract class QslUploader {
    public enum UploadService {
        LOTW,
        EQSL
    }
    class UploadTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doUpload(Void ... v) {
            if (canUpload()) {
                if (performUpload()) {
                    markUploaded();
                    return true;
                }
            } else {
                // Runs on the AsyncTask's background thread with the current context field.
                onUploadFailed(context);
            }
            return false;
        }

        protected void showResult(Boolean result) {
            if (result) {
                Toast.makeText(context, R.string.electronic_qsl_upload_complete, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doUpload(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }
    }
    /**
     * Subclass getInstance calls replace this with the latest context.
     */
    protected Context context;

    public QslUploader(Context context) {
        this.context = context;
    }

    /**
     * You should take any feedback you can to get the user to fix the credentials such as showing
     * a input prompt or taking them to the app/website
     */
    protected abstract void onUploadFailed(Context context);

    protected abstract boolean canUpload();

    protected abstract boolean performUpload();

    protected abstract void markUploaded();


    public void upload() {
        // A new task each call, since one AsyncTask can execute only once.
        new UploadTask().execute();
    }
}
