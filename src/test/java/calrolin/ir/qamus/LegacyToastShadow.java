/*
 * Creation still goes through ShadowToast.makeText, so Robolectric keeps recording the toast, and
 * the text view is added only afterwards.
 */
package calrolin.ir.qamus;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The app targets sdk 29, where Toast.makeText gives a toast with a text view (ToastUtils styles it);
 * Robolectric's toast has no view. This one keeps Robolectric's toast and gives it that view.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        // Set before returning, so callers that read the toast's view find a TextView with the
        // same text.
        toast.setView(view);
        return toast;
    }
}
