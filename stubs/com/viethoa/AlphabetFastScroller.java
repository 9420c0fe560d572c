// Stand-in for the AlphabetFastScroller view of the fast scroller library (com.viethoa:recyclerviewfastscroller), which is not served here.
package com.viethoa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A column of letters beside a list. Tapping a letter scrolls the list to the letter's first row;
 * scrolling the list marks the letter whose text the adapter gives for the first visible row.
 */
public class AlphabetFastScroller extends LinearLayout {

    /**
     * The list's adapter gives the letter of a row.
     */
    public interface a_2 {
        String b(int position);
    }

    /**
     * Hears the index of a tapped letter.
     */
    public interface b_2 {
        void a(int position);
    }

    private RecyclerView recyclerView;
    private List<com.viethoa.b.a_2> alphabet;
    private b_2 listener;

    public AlphabetFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int first = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
                if (alphabet != null && first != RecyclerView.NO_POSITION && view.getAdapter() instanceof a_2) {
                    String letter = ((a_2) view.getAdapter()).b(first);
                    for (com.viethoa.b.a_2 item : alphabet)
                        item.c = item.b.equals(letter);
                    showSelection();
                }
            }
        });
    }

    public void setUpAlphabet(List<com.viethoa.b.a_2> alphabet) {
        this.alphabet = alphabet;
        removeAllViews();
        for (int i = 0; i < alphabet.size(); i++) {
            TextView letter = new TextView(getContext());
            letter.setText(alphabet.get(i).b);
            letter.setGravity(Gravity.CENTER);
            letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            final int index = i;
            letter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            addView(letter, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        showSelection();
    }

    public void setOnItemSelectListener(b_2 listener) {
        this.listener = listener;
    }

    private void select(int index) {
        for (int i = 0; i < alphabet.size(); i++)
            alphabet.get(i).c = i == index;
        showSelection();
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(alphabet.get(index).a, 0);
        if (listener != null)
            listener.a(index);
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView letter = (TextView) getChildAt(i);
            letter.setSelected(alphabet.get(i).c);
            letter.setTypeface(null, alphabet.get(i).c ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
