package calrolin.ir.qamus.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.jaldevio.commons.util.ViewUtils;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppFont;

/**
 * ToastUtils creates and shows styled toasts.
 */
public class ToastUtils {
    /**
     * Creates a Toast with {@link Toast#LENGTH_LONG} duration and displays it immediately.
     *
     * @param context      application or activity context in which the {@link Toast} will form
     * @param messageResId resId of the message displayed in {@link Toast}
     * @return the shown toast
     */
    public static Toast makeLongToast(Context context, @StringRes int messageResId) {
        // Goes through makeToast(Context, int, int), which loads the string first.
        return ToastUtils.makeToast(context,  messageResId, Toast.LENGTH_LONG);
    }

    /**
     * Creates a Toast with {@link Toast#LENGTH_LONG} duration and displays it immediately.
     *
     * @param context application or activity context in which the {@link Toast} will form
     * @param message message displays in {@link Toast}
     * @return the shown toast
     */
    public static Toast makeLongToast(Context context, String message) {
        return ToastUtils.makeToast(context,  message, Toast.LENGTH_LONG);
    }

    /**
     * Creates a Toast with {@link Toast#LENGTH_SHORT} duration and displays it immediately.
     *
     * @param context application or activity context in which the {@link Toast} will form
     * @param message message displays in {@link Toast}
     * @return the shown toast
     */
    public static Toast makeShortToast(Context context, String message) {
        return ToastUtils.makeToast(context,  message, Toast.LENGTH_SHORT);
    }

    /**
     * Creates a Toast with the given duration and displays it immediately.
     *
     * @param context      application or activity context in which the {@link Toast} will form
     * @param messageResId resId of the message displayed in {@link Toast}
     * @param duration     the duration for how long to display the message. Either
     *                     {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}.
     * @return the shown toast
     * @see #makeToast(Context, CharSequence, int)
     */
    public static Toast makeToast(Context context,  @StringRes int messageResId, int duration) {
        return ToastUtils.makeToast(context, context.getString(messageResId), duration);
    }

    /**
     * Creates a Toast with the given duration and displays it immediately.
     *
     * @param context  application or activity context in which the {@link Toast} will form
     * @param message  text displays in {@link Toast}
     * @param duration the duration for how long to display the message. Either
     *                 {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}.
     * @return the shown toast
     * @see  Toast#makeText(Context, CharSequence, int)
     */
    public static Toast makeToast(Context context, CharSequence message, int duration) {
        // Each call builds and shows a new toast; earlier ones are not cancelled.
        Toast toast = Toast.makeText(context, message, duration);
        // Styling is applied before show, so the toast appears with the app font, small text size
        // and custom background already set.
        ViewUtils.setViewTypeface(toast.getView(), AppFont.TOAST.getTypeface());
        // Passes the pixel size read from the dimension resource.
        ViewUtils.setTextSize(toast.getView(), context.getResources().
                getDimensionPixelSize(R.dimen.text_size_small));
        toast.getView().setBackgroundResource(R.drawable.toast_bg);
        toast.show();
        // Returned so callers can cancel it early.
        return toast;
    }
}
