/*
 * Text span that swaps in a cached typeface for a named family during both drawing and measuring,
 * so the measured width matches the drawn text. Bold or italic that the surrounding text had but
 * the new typeface lacks is faked on the paint.
 */
package calrolin.ir.qamus.span;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.jaldevio.commons.text.TypefaceCache;

import calrolin.ir.qamus.app.ProjApp;

public class CustomTypefaceSpan extends TypefaceSpan {


    public CustomTypefaceSpan(String family) {
        super(family);
    }


    @Override
    public int getSpanTypeId() {
        return 30;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyFont(textPaint);
    }


    @Override
    public void updateMeasureState(TextPaint paint) {
        applyFont(paint);
    }


    /**
     * Applies the typeface of the span's family and fakes the bold or italic style of the
     * current typeface that the new typeface lacks.
     */
    private void applyFont(Paint paint) {
        final Typeface oldTypeface = paint.getTypeface();
        // A paint with no typeface counts as normal style.
        final int oldstyle = oldTypeface == null ? Typeface.NORMAL : oldTypeface.getStyle();
        // Fonts come from a shared cache keyed by family, loaded with the application context.
        Typeface font = TypefaceCache.getInstance().getTypeface(ProjApp.getAppContext(), getFamily());
        // These are style bits the old typeface had and the new one lacks. For example, old
        // BOLD_ITALIC (3) with a BOLD font (1) gives 3 & ~1 = 2, so only italic is faked.
        int fakeStyle = oldstyle & ~font.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            // A negative horizontal skew slants the glyphs like italic type.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(font);
    }

}
