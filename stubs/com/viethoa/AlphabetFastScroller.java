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

import com.viethoa.models.AlphabetItem;

import java.util.List;

/**
 * A column of letters beside a list. Tapping a letter scrolls the list to the letter's first row;
 * scrolling the list marks the letter whose text the adapter gives for the first visible row.
 */
public class AlphabetFastScroller extends LinearLayout {

    /**
     * The list's adapter gives the letter of a row.
     */
    public interface BubbleTextGetter {
        String getTextToShowInBubble(int position);
    }

    /**
     * Hears the index of a tapped letter.
     */
    public interface OnItemSelectListener {
        void onItemSelect(int position);
    }

    private RecyclerView recyclerView;
    private List<AlphabetItem> alphabet;
    private OnItemSelectListener listener;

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
                if (alphabet != null && first != RecyclerView.NO_POSITION && view.getAdapter() instanceof BubbleTextGetter) {
                    String letter = ((BubbleTextGetter) view.getAdapter()).getTextToShowInBubble(first);
                    for (AlphabetItem item : alphabet)
                        item.isActive = item.word.equals(letter);
                    showSelection();
                }
            }
        });
    }

    public void setUpAlphabet(List<AlphabetItem> alphabet) {
        this.alphabet = alphabet;
        removeAllViews();
        for (int i = 0; i < alphabet.size(); i++) {
            TextView letter = new TextView(getContext());
            letter.setText(alphabet.get(i).word);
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

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    private void select(int index) {
        for (int i = 0; i < alphabet.size(); i++)
            alphabet.get(i).isActive = i == index;
        showSelection();
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(alphabet.get(index).position, 0);
        if (listener != null)
            listener.onItemSelect(index);
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView letter = (TextView) getChildAt(i);
            letter.setSelected(alphabet.get(i).isActive);
            letter.setTypeface(null, alphabet.get(i).isActive ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
