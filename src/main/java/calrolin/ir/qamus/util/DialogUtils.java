/*
 * Builds and shows MaterialDialog dialogs that share the app's medium and regular fonts and cannot
 * be cancelled by the user. It covers a progress message, a message with OK, an OK/Cancel
 * confirmation and a single-choice language list. Most builders return the shown dialog so the
 * caller can dismiss it later. The overloads that take a string resource resolve the text and
 * delegate to a text variant.
 */
package calrolin.ir.qamus.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppFont;
import calrolin.ir.qamus.service.dictionary.Language;

/**
 * Helper for creating and showing dialogs
 */
public class DialogUtils {
    /**
     * Computed once. From API 17 on, content uses START gravity; on older releases it uses END.
     */
    public static final boolean SDK_JELLY_BEAN_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;


    /**
     * The resolved String selects the String overload, so this shows a progress dialog, not an OK
     * dialog.
     */
    public static MaterialDialog showMessage(Context context, @StringRes int text) {
        return showMessage(context, context.getString(text));
    }

    /**
     * This is an indeterminate progress dialog with no buttons and no cancelling. The caller must
     * keep the returned dialog and dismiss it.
     */
    public static MaterialDialog showMessage(Context context, String str) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .progress(true, 0)
                .content(str)
                .contentGravity(SDK_JELLY_BEAN_MR1 ? GravityEnum.START : GravityEnum.END)
                .typeface(AppFont.MEDIUM.getTypeface(), AppFont.REGUlAR.getTypeface())
                .cancelable(false)
                .build();
        dialog.show();
        return dialog;
    }

    public static MaterialDialog showMessageRes(Context context, @StringRes int resId) {
        // Casting to CharSequence routes this to the OK-button message dialog instead of the
        // progress dialog that the String overload shows.
        return showMessage(context, (CharSequence) context.getString(resId));
    }

    public static MaterialDialog showMessage(Context context, CharSequence str) {
        // No listener is passed, so pressing OK triggers no callback.
        return showMessage(context, str, null);

    }

    /**
     * The listener is registered for any action, but OK is the only button this dialog has.
     */
    public static MaterialDialog showMessage(Context context,
                                             CharSequence str, MaterialDialog.SingleButtonCallback confirmListener) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .content(str)
                .contentGravity(SDK_JELLY_BEAN_MR1 ? GravityEnum.START : GravityEnum.END)

                .typeface(AppFont.MEDIUM.getTypeface(), AppFont.REGUlAR.getTypeface())
                .cancelable(false)
                .positiveText(R.string.action_ok)
                .onAny(confirmListener)
                .build();
        dialog.show();
        return dialog;
    }

    public static MaterialDialog showConfirmDialog(Context c, @StringRes int message,
                                                   MaterialDialog.SingleButtonCallback confirmListener) {
        return showConfirmDialog(c, c.getString(message), confirmListener);
    }

    /**
     * OK and Cancel both reach the same listener through onAny. The listener must inspect the
     * action it receives to tell them apart.
     */
    public static MaterialDialog showConfirmDialog(Context context,
                                                   String message, MaterialDialog.SingleButtonCallback confirmListener) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .content(message)
                .contentGravity(SDK_JELLY_BEAN_MR1 ? GravityEnum.START : GravityEnum.END)

                .typeface(AppFont.MEDIUM.getTypeface(), AppFont.REGUlAR.getTypeface())
                .cancelable(false)
                .positiveText(R.string.action_ok)
                .negativeText(R.string.action_cancel)
                .onAny(confirmListener)
                .build();
        dialog.show();
        return dialog;
    }

    /**
     * The names array runs parallel to languages, so a chosen index maps straight back to its
     * Language. If no element equals selected, the first item is preselected.
     */
    public static void showSingleChoiceDialog(Context context, @StringRes int title, final Language[] languages,
                                              Language selected, final SelectionCallback callback) {
        String[] names = new String[languages.length];
        int selectedIndex = 0;
        int i = 0;
        for (Language l : languages) {
            names[i] = l.getName(context);
            // A later element equal to selected overrides an earlier match.
            if (l.equals(selected)) {
                selectedIndex = i;
            }
            i++;
        }

        new MaterialDialog.Builder(context)
                .title(title)
                .titleGravity(GravityEnum.START)
                .items(names)
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (callback != null) {
                            // The chosen index is mapped back into the languages array and passed
                            // as a single Language.
                            callback.onItemsSelected(languages[which]);
                        }
                        // Returning true accepts the selection instead of rejecting it.
                        return true;
                    }
                })
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.action_ok)
                .negativeText(R.string.action_cancel)
                .typeface(AppFont.MEDIUM.getTypeface(), AppFont.REGUlAR.getTypeface())
                .cancelable(false)
                .build()
                .show();


    }

    public interface SelectionCallback {
        /**
         * The callback takes varargs, though the single-choice dialog passes exactly one language.
         */
        void onItemsSelected(Language... languages);
    }
}
