/*
 * Lists the intro pages, each pairing a string resource with a drawable resource. The declaration
 * order is the order the intro pager shows them, because pages are looked up by ordinal.
 */
package calrolin.ir.qamus.app.introduction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;

import calrolin.ir.almonjed.R;

public enum IntroPage {
    WELCOME(R.string.intro_welcome, R.drawable.ic_salute),
    AGREEMENT(R.string.intro_agreement, R.drawable.ic_handshake),
    FEATURE(R.string.intro_feature, R.drawable.ic_translate);

    @StringRes
    private int text;
    @DrawableRes
    private int image;

    IntroPage(@StringRes int text, @DrawableRes int image) {
        this.text = text;
        this.image = image;
    }

    /**
     * Resources are resolved on each call against the given context and are not cached.
     */
    public CharSequence getText(Context context) {
        return context.getString(text);
    }

    public Drawable getImage(Context context) {
        return ContextCompat.getDrawable(context, image);
    }
}
