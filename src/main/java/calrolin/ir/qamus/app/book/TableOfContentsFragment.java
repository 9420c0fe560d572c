/*
 * Shows a dictionary's table of contents in a RecyclerView, either as an expandable tree or as a
 * flat list filtered by a query. The factory methods put the dictionary id, and optionally the
 * filter flag and query, into the arguments. onCreateView reads them to look up the dictionary and
 * pick an adapter. In tree mode a TocExpansionState starts fully expanded and is shared by the
 * tree adapter and its divider decoration. In filter mode an adapter over every TOC node narrows
 * rows by the query and highlights matches, and in both modes tapping a row opens BookTextActivity
 * at the node's page.
 */
package calrolin.ir.qamus.app.book;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppFont;
import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Headword;
import calrolin.ir.qamus.service.dictionary.Node;
import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.util.ViewUtils;
import com.jaldevio.commons.widget.FilterableAdapter;

public class TableOfContentsFragment extends Fragment {

    private RecyclerView tocView;
    /**
     * Holds a TocFilterAdapter in filter mode and a TocTreeAdapter otherwise; it stays null when
     * the dictionary could not be loaded, which leaves the list empty.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Set from the arguments only once the dictionary has loaded; applyFilter depends on it being
     * true.
     */
    private boolean filterMode;
    /**
     * The last filter text, kept so filter rows can highlight its matches when they are bound.
     */
    private String query;
    private Dictionary dictionary;

    public static TableOfContentsFragment newInstance(int dictionaryId) {
        TableOfContentsFragment fragment = new TableOfContentsFragment();
        Bundle args = new Bundle();
        args.putInt("dictionary_id", dictionaryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only fragments built here can later take applyFilter; the query is applied when the view is
     * created.
     */
    public static TableOfContentsFragment newFilteredInstance(int dictionaryId, String query) {
        TableOfContentsFragment fragment = new TableOfContentsFragment();
        Bundle args = new Bundle();
        args.putInt("dictionary_id", dictionaryId);
        args.putBoolean("filter_page", true);
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        int dictId = args.getInt("dictionary_id");
        // A failed lookup is only logged, leaving dictionary null so that no adapter is attached.
        try {
            dictionary =ServiceManager.getInstance().getDictionary(dictId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tocView = (RecyclerView) inflater.inflate(R.layout.table_of_contents, container, false);
        tocView.setLayoutManager(new LinearLayoutManager(getContext()));
        if(dictionary!=null) {
            // Must be read before the applyFilter call below, which throws unless filterMode is
            // true.
            filterMode = args.getBoolean("filter_page", false);
            if (filterMode) {
                adapter = new TocFilterAdapter(dictionary.getAllToc());
                // Runs the first filter with the query from the arguments, which also stores it
                // for highlighting.
                applyFilter(args.getString("query"));

                // Only the flat filter list gets plain full-width dividers; the tree uses its own
                // decoration that skips top-level rows.
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_light));
                tocView.addItemDecoration(dividerItemDecoration);
            } else {
                // The same expansion state is handed to the adapter and the decoration so both see
                // the same rows; expanding everything first shows the whole tree.
                TocExpansionState tree = new TocExpansionState(dictionary.getTocRoots());
                tree.expandAll();
                adapter = new TocTreeAdapter(getActivity(), tree);
                tocView.addItemDecoration(new TocItemDecoration(getContext(), R.drawable.divider_light, tree));
            }
        }
        tocView.setAdapter(adapter);

        return tocView;
    }

    public boolean isFilterMode() {
        return filterMode;
    }

    /**
     * Stores the text before filtering so rows bound from the result highlight the new query;
     * calling this on a tree-mode fragment throws a RuntimeException.
     */
    public void applyFilter(String filter) {
        if (isFilterMode()) {
            this.query = filter;
            ((TocFilterAdapter) adapter).getFilter().filter(filter);
        } else {
            throw new RuntimeException("This type of Toc Fragment can not be filtered; please use newFilteredInstance method to create fragment!");
        }
    }

    private class TocFilterAdapter extends FilterableAdapter {

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((TocListViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public TocFilterAdapter(List<? extends Node> items) {
            // The unchecked cast lets a list of any Node subtype be handed to the adapter base
            // class as a List<Node>.
            super((List<Node>) items);
            setEmptyWhenNull(true);
        }

        @NonNull
        public TocListViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.toc_list_item_layout, parent, false);
            // Rows share the fragment-level click listener, which opens the node's page.
            view.setOnClickListener(itemClickListener);
            return new TocListViewHolder(view);
        }

        public void bindHolder(@android.support.annotation.NonNull TocListViewHolder holder, int position) {
            holder.bind(position, (Node) getItem(position));
        }

        class TocListViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            public TocListViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView;
                ViewUtils.applyCustomFont(itemView, AppSettings.getInstance().getTextFont().getName());
                ViewUtils.scaleTextSize(itemView, AppSettings.getInstance().getTextSize().getFactor());
            }

            public void bind(int position, Node item) {
                // Matches of the current query inside the node text are coloured yellow.
                CharSequence text = ArabicText.highlightMatches(item.getText(), query, ContextCompat.getColor(getContext(), R.color.yellow_500));
                titleView.setText(text);
                // The shared row click handler reads the node from this tag.
                itemView.setTag(R.id.item, item);
            }
        }

    }

    /**
     * Flattens the expansion state into rows: position n is the nth visible node in pre-order, and
     * the item count is the number of visible nodes.
     */
    private class TocTreeAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private Context context;
        private TocExpansionState tree;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((TocTreeViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public TocTreeAdapter(Context context, TocExpansionState tree) {
            this.context = context;
            this.tree = tree;
        }

        public Node getItem(int position) {
            return tree != null ? tree.getItem(position) : null;
        }

        @Override
        public int getItemCount() {
            return tree != null ? tree.getCount() : 0;
        }

        @NonNull
        public TocTreeViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.toc_tree_item_layout, parent, false);
            view.setOnClickListener(itemClickListener);
            // Only the tree icon routes to this adapter's onClick, which toggles expansion; the
            // rest of the row opens the page.
            view.findViewById(R.id.img_tree_icon).setOnClickListener(this);
            return new TocTreeViewHolder(view);
        }

        public void bindHolder(@android.support.annotation.NonNull TocTreeViewHolder holder, int position) {
            holder.bind(position, getItem(position));
        }

        @Override
        public void onClick(View view) {
            // The node comes from the tag that bind sets on the icon view.
            Node item = (Node) view.getTag(R.id.item);
            switch (view.getId()) {
                case R.id.img_tree_icon:
                    // Toggling changes the visible-row count kept in the expansion state.
                    if (tree.isExpanded(item)) {
                        tree.collapse(item);
                    } else {
                        tree.expand(item);
                    }
                    // A full refresh is needed because expanding or collapsing shifts the position
                    // of every row below the node.
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }

        }

        class TocTreeViewHolder extends RecyclerView.ViewHolder {
            /**
             * Indent per depth level, in raw pixels.
             */
            private int indentStep = 48;
            private ImageView iconView;
            private TextView titleView;

            public TocTreeViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.img_tree_icon);
                titleView = (TextView) itemView.findViewById(R.id.txt_title);
                ViewUtils.applyCustomFont(itemView, AppSettings.getInstance().getTextFont().getName());
                ViewUtils.scaleTextSize(itemView, AppSettings.getInstance().getTextSize().getFactor());
            }

            public void bind(int position, Node item) {
                titleView.setText(item.getText());
                int level = item.getDepth();
                // Top-level nodes get the medium font and the primary colour; deeper nodes get the
                // regular font and the primary text colour, both at the same size.
                if (level == 0) {
                    titleView.setTypeface(AppFont.MEDIUM.getTypeface());
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_medium));
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else {
                    titleView.setTypeface(AppFont.REGUlAR.getTypeface());
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_medium));
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_light));
                }
                // Left padding is fixed at one step while right padding grows with depth, e.g.
                // depth 2 gives 96 px on the right and depth 0 gives none.
                titleView.setPadding(indentStep, 0, level * indentStep, 0);


                // update item state
                Drawable stateIcon = null;

                // Only expanded non-leaf nodes show an icon; collapsed and leaf rows have none.
                if (!item.isLeaf() && tree.isExpanded(item)) {
                    stateIcon = ContextCompat.getDrawable(context, R.drawable.ic_tree_expanded);
                }
                iconView.setImageDrawable(stateIcon);

                // The row's node tag is read by the shared click listener and by
                // TocItemDecoration; the icon's tag is read by the adapter's onClick.
                itemView.setTag(R.id.item_pos, position);
                itemView.setTag(R.id.item, item);
                iconView.setTag(R.id.item, item);
            }
        }

    }

    /**
     * Draws a divider under each on-screen row whose node is below the top level.
     */
    private static class TocItemDecoration extends RecyclerView.ItemDecoration {
        private static final int[] DIVIDER_ATTRS = new int[]{android.R.attr.listDivider};
        private Drawable divider;
        private TocExpansionState tree;

        public TocItemDecoration(Context context, int resId, TocExpansionState tree) {
            this.divider = ContextCompat.getDrawable(context, resId);
            this.tree = tree;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                // Relies on the node tag that TocTreeViewHolder.bind sets on every row.
                Node item = (Node) child.getTag(R.id.item);
                if (item.getDepth() != 0) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The divider starts right under the row, after its bottom margin, and is as
                    // tall as the drawable.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + divider.getIntrinsicHeight();

                    View titleView = child.findViewById(R.id.txt_title);

                    // The right end is pulled in by the title's left padding, which is the fixed
                    // indent step of 48 px.
                    divider.setBounds(left, top, right - titleView.getPaddingLeft(), bottom);
                    divider.draw(c);
                }
            }
        }
    }


    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Node item = (Node) view.getTag(R.id.item);
            // The node's volume and page are resolved to a headword, and the headword's own volume
            // and page numbers are what the book screen opens with.
            Headword headword = dictionary.findPage(item.getVolumeNumber(), item.getPageNumber());
            // CLEAR_TOP brings an already running BookTextActivity in the task to the top and
            // closes the activities above it, instead of stacking another copy.
            startActivity(new Intent(getActivity(), BookTextActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("document_id", dictionary.getId())
                    .putExtra("volume_no", headword.getVolumeNo())
                    .putExtra("page_no", headword.getPageNo()));
        }
    };
}
