package calrolin.ir.qamus.util;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.StringRes;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * DialogAsyncTask display a dialog while AsyncTask is running in Background.
 * It also calls the callback when the task is done.
 */
public abstract class DialogAsyncTask<T> extends AsyncTask<Void, Void, Result<T>> {
    /**
     * MaterialDialog showed while the task is running in background
     */
    MaterialDialog dialog;

    /**
     * Callback will be called when the task completed
     */
    ResultCallback<T> callback;

    /**
     * Runs on background and body of task should be resided there
     *
     * @param params nothing
     * @return result of the task
     */
    protected abstract Result<T> runInBackground(Void... params);

    /**
     * executes the task on background without showing a dialog.
     *
     * @param callback callback to be called
     */
    public void start(ResultCallback<T> callback) {
        // AsyncTask runs execute only once, so each instance can be started only once; this
        // variant leaves dialog null.
        this.callback = callback;
        execute();
    }

    /**
     * executes the its task on background and shows a dialogs.
     *
     * @param context      context in which dialog is shown
     * @param messageResId resId of string to be shown
     * @param callback     callback to be called
     */
    public void start(Context context, @StringRes int messageResId, ResultCallback<T> callback) {
        start(context, context.getString(messageResId), callback);
    }

    /**
     * executes the its task on background and shows a dialogs.
     *
     * @param context context in which dialog is shown
     * @param message string message to show
     * @param callback callback for task
     */
    public void start(Context context, String message, ResultCallback<T> callback) {
        // The dialog is shown before execute, so it is up before the background work begins.
        this.dialog = DialogUtils.showMessage(context, message);
        this.callback = callback;
        execute();
    }

    public synchronized boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Setting dialog to null makes repeated calls, as on cancel, dismiss only once.
     */
    private synchronized void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    @Override
    protected Result<T> doInBackground(Void... params) {
        return runInBackground(params);
    }

    /**
     * Runs on the main thread, so the callback also runs there.
     */
    @Override
    protected void onPostExecute(Result<T> result) {
        onResult(result);
    }

    @Override
    protected void onCancelled(Result<T> result) {
        onCancelledResult(result);
    }

    /**
     * Called when result is returned from background task and handle the result and then calls its
     * callback
     *
     * @param result result of actions
     */
    protected void onResult(Result<T> result) {
        super.onPostExecute(result);
        dismissDialog();
        // Without a callback the result is dropped; with one, result must not be null.
        if (callback != null) {
            if (result.isSuccess()) {
                callback.onSuccess(result.getData(), result.getMessage());
            } else {
                callback.onError(result.getThrowable(), result.getMessage());
            }
        }

    }

    /**
     * Called when task cancelled by the developer by calling {@link #cancel(boolean)}
     *
     * @param result result of actions
     */
    protected void onCancelledResult(Result<T> result) {
        // AsyncTask's onCancelled(Result) calls onCancelled(), which already dismisses; the next
        // dismiss finds dialog null. Cancellation never reaches the callback.
        super.onCancelled(result);
        dismissDialog();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissDialog();
    }
}
