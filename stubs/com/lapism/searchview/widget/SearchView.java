// Stand-in for the SearchView widget of the SearchView library (com.lapism:searchview), which is not served here.
package com.lapism.searchview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lapism.searchview.Search;

/**
 * A logo and a text field, with the adapter's suggestions listed under the field while it has
 * focus and the adapter has rows.
 */
public class SearchView extends LinearLayout {

    /**
     * Focus listener of the text field.
     */
    public interface OnEditFocusChangeListener {
        void onFocusChange(boolean hasFocus);
    }

    private ImageView logo;
    private EditText editText;
    private RecyclerView suggestions;
    private SearchAdapter<?> adapter;
    private Search.OnQueryTextListener queryListener;
    private OnEditFocusChangeListener focusListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        logo = new ImageView(context);
        bar.addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        editText = new EditText(context);
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        suggestions = new RecyclerView(context);
        suggestions.setLayoutManager(new LinearLayoutManager(context));
        suggestions.setBackgroundColor(Color.WHITE);
        suggestions.setVisibility(GONE);
        addView(suggestions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryListener != null)
                    queryListener.onQueryTextChange(s);
                if (adapter != null)
                    adapter.filter(s.toString());
                showSuggestions();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showSuggestions();
                if (focusListener != null)
                    focusListener.onFocusChange(hasFocus);
            }
        });
    }

    public void setLogoIcon(Drawable icon) {
        logo.setImageDrawable(icon);
    }

    /**
     * Logo 1002 is the back arrow, which leaves the field.
     */
    public void setLogo(int logo) {
        if (logo == 1002) {
            setLogoIcon(ContextCompat.getDrawable(getContext(), android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material));
            this.logo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    editText.clearFocus();
                }
            });
        }
    }

    public void setTextGravity(int gravity) {
        editText.setGravity(gravity);
    }

    public void setTextFont(Typeface typeface) {
        editText.setTypeface(typeface);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setOnQueryTextListener(Search.OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnEditFocusChangeListener(OnEditFocusChangeListener listener) {
        focusListener = listener;
    }

    public void setAdapter(SearchAdapter<?> adapter) {
        this.adapter = adapter;
        suggestions.setAdapter(adapter);
    }

    /**
     * Sets the text, and with submit sends it to the query listener as well.
     */
    public void setQuery(CharSequence text, boolean submit) {
        editText.setText(text);
        editText.setSelection(editText.length());
        if (submit)
            submit();
    }

    /**
     * Hides the suggestions and the keyboard.
     */
    public void close() {
        suggestions.setVisibility(GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void submit() {
        if (queryListener != null)
            queryListener.onQueryTextSubmit(editText.getText());
    }

    private void showSuggestions() {
        boolean show = editText.hasFocus() && adapter != null && adapter.getItemCount() > 0;
        suggestions.setVisibility(show ? VISIBLE : GONE);
    }
}
