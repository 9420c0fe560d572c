/*
 * Shows a dictionary's terms in a RecyclerView with sticky headers for each starting letter,
 * dividers, an alphabet fast scroller and one highlighted row. setDictionary gives the term list
 * to the inner adapter and turns the dictionary's per-letter counts into a start position for each
 * letter section. setQuery and the fast scroller use those positions to pick a row. A query is
 * matched by a prefix lookup in the dictionary and then located by binary search within its letter
 * section, using a Persian collator. A non-blank setQuery needs setDictionary to have run first.
 */
package calrolin.ir.qamus.app.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldevio.commons.util.ViewUtils;
import com.viethoa.AlphabetFastScroller;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.data.CursorList;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Location;
import calrolin.ir.qamus.util.PersianLocale;

public class TermListView extends RelativeLayout {

    private Dictionary dictionary;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TermAdapter adapter;
    private AlphabetFastScroller fastScroller;
    /**
     * Number of terms for each starting letter, in the order the dictionary returns them.
     */
    private Map<String, Integer> sectionSizes;
    /**
     * First adapter position of each letter section, derived from sectionSizes.
     */
    private Map<String, Integer> sectionStarts;

    public TermListView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.dictionary_term_list_view, this);

        recyclerView = findViewById(R.id.recycler_view);
        // With no item animator, the two notifyItemChanged calls in setSelected redraw rows
        // without change animations.
        recyclerView.setItemAnimator(null);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TermAdapter();
        recyclerView.setAdapter(adapter);
        // The adapter also serves as the header source, so headers are grouped by its getHeaderId.
        recyclerView.addItemDecoration(new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(adapter));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.term_list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        fastScroller = (AlphabetFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // termComparator needs this collator, and it is set here while the view is being
        // constructed, before any comparison can run.
        collator = Collator.getInstance(PersianLocale.PERSIAN);
    }

    public void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
        adapter.setDictionary(dictionary);

        sectionSizes = dictionary.countTermsByLetter();
        sectionStarts = new LinkedHashMap<>();
        final ArrayList<com.viethoa.models.AlphabetItem> alphabetItems = new ArrayList<>(sectionSizes.size());
        int start = 0;
        // Starts are running sums of the section sizes: counts {A=3, B=5, C=2} give starts A=0,
        // B=3, C=8. They match adapter positions only if the term list is grouped by letter in the
        // same order as this map.
        for (Map.Entry<String, Integer> sectionEntry : sectionSizes.entrySet()) {
            alphabetItems.add(new com.viethoa.models.AlphabetItem(start, sectionEntry.getKey(), false));
            sectionStarts.put(sectionEntry.getKey(), start);
            start += sectionEntry.getValue();
        }

        fastScroller.setUpAlphabet(alphabetItems);
        fastScroller.setOnItemSelectListener(new AlphabetFastScroller.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // The scroller reports an index into alphabetItems, which is turned into that
                // letter's first row position before it is selected.
                adapter.setSelected(alphabetItems.get(position).position);
            }
        });
    }

    public void clear() {
        // Releases a cursor-backed term list and leaves the list empty.
        adapter.clearTerms();
    }

    public void setQuery(String query) {
        // A blank query returns the list to the top and selects the first row.
        if (org.apache.commons.lang3.StringUtils.isBlank(query)) {
            layoutManager.scrollToPosition(0);
            adapter.setSelected(0);
        } else {
            // If the prefix lookup finds no term, the scroll position and the selection stay
            // unchanged.
            Location term = dictionary.findTermByPrefix(query);
            if (term != null) {
                int sectionStart = sectionStarts.get(term.getStartLetter());
                int sectionSize = sectionSizes.get(term.getStartLetter());
                // The search runs only over the term's letter section, which must be sorted by
                // termComparator. The sublist index is then shifted back to a list position, so
                // index 2 in a section starting at 3 gives position 5.
                int position = Collections.binarySearch(
                        adapter.terms.subList(sectionStart, sectionStart + sectionSize),
                        term, termComparator) + sectionStart;
                // An offset of 0 places the found row at the top of the list.
                layoutManager.scrollToPositionWithOffset(position, 0);
                adapter.setSelected(position);
            }
        }
    }

    // Used for making alphabet comparisons in Persian.
    private Collator collator;
    //  Used for binary search.
    Comparator<Location> termComparator = new Comparator<Location>() {
        @Override
        public int compare(Location term1, Location term2) {
            // Compares the titles from getTitle(true) with the Persian collator; this is the order
            // the binary search in setQuery relies on.
            return collator.compare(
                    term1.getTitle(true),
                    term2.getTitle(true));
        }
    };

    private TermClickListener termClickListener;

    public interface TermClickListener {
        void onTermClick(int position, Location term);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until a listener is set, clicks are ignored entirely, including the change of
            // selection.
            if (termClickListener != null) {
                // Position and term come from the tags written in TermViewHolder.bind, so they
                // reflect the row's latest binding.
                int position = (Integer) v.getTag(R.id.item_pos);
                Location item = (Location) v.getTag(R.id.item);
                adapter.setSelected(position);
                termClickListener.onTermClick(position, item);
            }
        }
    };

    public void setOnTermClickListener(TermClickListener listener) {
        termClickListener = listener;
    }

    /**
     * Adapter over the dictionary's term list. It also supplies the sticky header ids and titles
     * and the fast scroller's bubble text, and it tracks a single selected position.
     */
    class TermAdapter extends RecyclerView.Adapter
            implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter,
            AlphabetFastScroller.BubbleTextGetter {

        private List<? extends Location> terms;
        private int selectedPosition = 0;

        // Header id of a position; items of the same section share one header.
        @Override
        public long getHeaderId(int position) {
            // Rows with the same start letter get the same id, so the sticky header decoration
            // shows one header for each run of such rows.
            return getTerm(position).getStartLetter().hashCode();
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return createHeaderViewHolder(parent);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHeader((HeaderViewHolder) holder, position);
        }

        public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.term_list_header_item_layout, parent, false);
            return new HeaderViewHolder(view);
        }

        public void bindHeader(HeaderViewHolder holder, int position) {
            holder.bindTitle(getTerm(position).getStartLetter());
        }

        @Override
        public TermViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createTermViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((TermViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // A null list, as after clearTerms, shows as empty.
            return terms != null ? terms.size() : 0;
        }

        public void setSelected(int position) {
            // Selecting the current position does nothing. Otherwise both the old row and the new
            // row are rebound so the highlight moves; going from 0 to 7 rebinds rows 0 and 7.
            if (selectedPosition != position) {
                int prevPosition = selectedPosition;
                selectedPosition = position;

                notifyItemChanged(prevPosition);
                notifyItemChanged(selectedPosition);
            }
        }

        @NonNull
        public TermViewHolder createTermViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.term_list_item_layout, parent, false);
            return new TermViewHolder(view);
        }

        public void bindItem(@NonNull TermViewHolder holder, int position) {
            holder.bind(position, getTerm(position), position == selectedPosition);
        }

        // Text shown by the fast scroller for a position.
        @Override
        public String getTextToShowInBubble(int position) {
            return getTerm(position).getStartLetter();
        }

        public void setDictionary(Dictionary dictionary) {
            // Clearing first closes any earlier cursor-backed list before it is replaced.
            clearTerms();
            terms = dictionary.getTerms();
            notifyDataSetChanged();
        }

        public void clearTerms() {
            // Only a CursorList is closed; any other list is just dropped.
            if (terms != null && terms instanceof CursorList) {
                ((CursorList) terms).close();
            }
            terms = null;
            notifyDataSetChanged();
        }

        public Location getTerm(int position) {
            // Requires a loaded list and a position within its size.
            return terms.get(position);
        }


        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(R.id.txt_term);

                // Font and text size are read from AppSettings when the holder is created, so a
                // reused holder keeps the values it was created with.
                ViewUtils.applyCustomFont(itemView, AppSettings.getInstance().getTextFont().getName());
                ViewUtils.scaleTextSize(itemView, AppSettings.getInstance().getTextSize().getFactor());

            }

            public void bindTitle(String title) {
                titleView.setText(title);
            }
        }

        private class TermViewHolder extends RecyclerView.ViewHolder {

            private TextView termView;

            public TermViewHolder(View itemView) {
                super(itemView);
                this.termView = itemView.findViewById(R.id.txt_term);
                // Every row shares one click listener, which relies on the tags set in bind.
                itemView.setOnClickListener(itemClickListener);

                ViewUtils.applyCustomFont(itemView, AppSettings.getInstance().getTextFont().getName());
                ViewUtils.scaleTextSize(itemView, AppSettings.getInstance().getTextSize().getFactor());
            }

            public void bind(int pos, Location term, boolean selected) {
                termView.setText(term.getTitle(false));
                // Tags are refreshed on each bind because holders are reused for other positions.
                itemView.setTag(R.id.item, term);
                itemView.setTag(R.id.item_pos, pos);
                // Only the row at the adapter's selectedPosition is bound as selected.
                termView.setSelected(selected);
            }
        }

    }

}
