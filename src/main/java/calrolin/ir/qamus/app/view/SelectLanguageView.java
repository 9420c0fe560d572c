/*
 * Shows a horizontal row of two buttons: the first shows one language and the second shows a list
 * of languages joined with " | ". Each setter stores its value for the matching getter and updates
 * the button text. The overloads that take a listener also store it and pick the text color: the
 * secondary color when the listener is null and the link color otherwise. One click listener is
 * shared by both buttons and forwards a click to the stored listener for that button, doing
 * nothing when none is set.
 */
package calrolin.ir.qamus.app.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.service.dictionary.Language;

/**
 * SelectLanguageView presents two buttons that show the current input and output languages.
 */
public class SelectLanguageView extends LinearLayout {

    /**
     * Dispatches by button id and reads the listeners at click time, so setting or replacing a
     * listener later takes effect without reattaching anything.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_first_language:
                    if (firstListener != null) {
                        firstListener.onClick();
                    }
                    break;
                case R.id.btn_second_language:
                    if (secondListener != null) {
                        secondListener.onClick();
                    }
                    break;
            }
        }
    };

    private Button firstButton;
    private Button secondButton;
    private Language firstLang;
    private Language[] secondLangs;
    private LanguageClickListener firstListener;
    private LanguageClickListener secondListener;

    public SelectLanguageView(Context context) {
        this(context, null);
    }

    public SelectLanguageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectLanguageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        // The layout is inflated into this view, so the two button ids read below must exist in
        // it.
        View.inflate(context, R.layout.select_language_view, this);

        firstButton = findViewById(R.id.btn_first_language);
        secondButton = findViewById(R.id.btn_second_language);

        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
    }

    public void setFirstLang(Language lang) {
        firstLang = lang;
        // lang must not be null, since its name is read at once.
        firstButton.setText(lang.getName(getContext()));
    }

    public void setFirstLang(Language lang, LanguageClickListener listener) {
        setFirstLang(lang);
        // A null listener both greys the text and makes clicks on this button do nothing.
        firstButton.setTextColor(ContextCompat.getColor(getContext(),
                listener == null ? R.color.secondary_text_color_light : R.color.link_text_color_light));
        firstListener = listener;
    }

    public void setSecondLang(Language[] language) {
        secondLangs = language;
        String str = "";
        if (language != null) {
            for (Language item : language) {
                // The separator goes only between names, so [A, B, C] becomes "A | B | C". A null
                // or empty array leaves the button text empty.
                if (str.length() > 0) {
                    str += " | ";
                }
                str += item.getName(getContext());
            }
        }
        secondButton.setText(str);
    }

    public void setSecondLang(Language[] language, LanguageClickListener listener) {
        setSecondLang(language);
        secondButton.setTextColor(ContextCompat.getColor(getContext(),
                listener == null ? R.color.secondary_text_color_light : R.color.link_text_color_light));
        secondListener = listener;
    }

    public Language getFirstLang() {
        return firstLang;
    }

    public Language[] getSecondLang() {
        // Returns the array that was passed to setSecondLang itself, or null if none was set.
        return secondLangs;
    }

    /**
     * Listener for clicks on one of the language buttons.
     */
    public interface LanguageClickListener {
        void onClick();
    }
}
