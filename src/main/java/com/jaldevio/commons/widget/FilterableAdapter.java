/*
 * A RecyclerView adapter that shows either the whole list passed in or the subset kept by its
 * Filter. The Filter matches each item's toString against the query with
 * ArabicText.findNormalizedMatch. android.widget.Filter computes results off the main thread and
 * publishes them on it, and publishing replaces the filtered list and refreshes the whole adapter.
 * Subclasses supply the view holders.
 */
package com.jaldevio.commons.widget;

import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.widget.Filter;
import android.widget.Filterable;

import com.jaldevio.commons.text.ArabicText;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class FilterableAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable {

	private List<T> items;
    private List<T> filtered;
    private ItemFilter filter = new ItemFilter();
    private boolean emptyWhenNull;
    
	public FilterableAdapter(List<T> items) {
		this.items = items;
	}

    @Override
	public int getItemCount() {
        // A null filtered list means no query is active: then every item shows, or none when
        // emptyWhenNull is set.
        return filtered!=null ? filtered.size() : emptyWhenNull?0:items.size();
	}
	
	public T getItem(int position) {
        return filtered!=null ? filtered.get(position) : emptyWhenNull?null:items.get(position);
    }

    public void setEmptyWhenNull(boolean emptyWhenNull) {
        this.emptyWhenNull = emptyWhenNull;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            final FilterResults results = new FilterResults();

            // An empty or null query leaves results.values null, which publishResults turns into a
            // null filtered list, so the full list shows again, or nothing with emptyWhenNull.
            if (StringUtils.isNotEmpty(constraint)) {
                final int count = items.size();
                final List<T> nlist = new ArrayList<T>(count);

                T filterableItem ;

                for (int i = 0; i < count; i++) {
                    filterableItem = items.get(i);
                    Pair<Integer,Integer> match = ArabicText.findNormalizedMatch(filterableItem.toString(), constraint.toString(), 0);
                    // A match counts only when its start is non-negative and its end lies beyond
                    // the start, that is a non-empty range.
                    if(match.first>=0 && match.second> match.first)
                        nlist.add(filterableItem);
                }
                results.count = nlist.size();
                results.values = nlist;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filtered = (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
