/*
 * Link span that draws in the paint's link colour and keeps the default click handling.
 */
package calrolin.ir.qamus.span;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class ColoredUrlSpan extends URLSpan {
    public ColoredUrlSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Only the colour is set and super is not called, so the link is drawn without an
        // underline.
        ds.setColor(ds.linkColor);
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);

    }
}
