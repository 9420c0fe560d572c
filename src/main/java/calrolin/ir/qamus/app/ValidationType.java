/*
 * Validation rules, each pairing a regex with a message resource. isValid requires the whole value
 * to match, and the check methods show a long toast for a failing EditText and return whether it
 * passed.
 */
package calrolin.ir.qamus.app;

import android.support.annotation.StringRes;
import android.widget.EditText;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.util.ToastUtils;

import org.apache.commons.lang3.StringUtils;

public enum ValidationType {

    GENERAL("^\\S+$", R.string.validation_message_input),
    /**
     * Exactly eleven digits beginning with 091.
     */
    MOBILE("^[0][9][1][0-9]{8,8}$", R.string.validation_message_mobile),
    USER_NAME("^[a-zA-Z0-9._-]{3,}$", R.string.validation_message_username),
    /**
     * At least eight characters, with a digit, a lowercase letter and an uppercase letter, and no
     * whitespace: abcD1234 passes, abcd1234 fails.
     */
    PASSWORD("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$", R.string.validation_message_password)
    ;

    private String pattern;
    private @StringRes int message;

    ValidationType(String pattern, @StringRes int message) {
        this.pattern = pattern;
        this.message = message;
    }

    public boolean isValid(String value) {
        // String.matches tests the whole string; a null value throws NullPointerException.
        return value.matches(pattern);
    }

    /**
     * Whitespace-only text counts as blank and gets the generic message.
     */
    public static boolean checkBlank(EditText editText) {
        boolean result = false;

        if(StringUtils.isBlank(editText.getText())) {
            ToastUtils.makeLongToast(editText.getContext(), editText.getContext().getString(R.string.validation_message_input, editText.getHint()));
        } else {
            result = true;
        }

        return result;
    }

    /**
     * With allowBlank, a blank field passes silently; without it, that case gets the generic
     * message. The field's hint fills the message argument.
     */
    public boolean checkValidation(EditText editText, boolean allowBlank) {
        boolean result = true;

        if(StringUtils.isBlank(editText.getText())) {
            if(!allowBlank) {
                ToastUtils.makeLongToast(editText.getContext(), editText.getContext().getString(R.string.validation_message_input, editText.getHint()));
                result = false;
            }
        } else if(!isValid(editText.getText().toString())) {
            ToastUtils.makeLongToast(editText.getContext(), editText.getContext().getString(message, editText.getHint()));
            result = false;
        }

        return result;
    }
}
