// Stand-in for the suggestions adapter base of the SearchView library (com.lapism:searchview), which is not served here.
package com.lapism.searchview.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Suggestion rows for a query: findSuggestions gives the items of a query, each row shows an item's text, and a
 * tap on a row reports its position and text.
 */
public abstract class SearchAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnSearchItemClickListener {
        void onSearchItemClick(int position, String title);
    }

    protected List<T> suggestions;
    private Typeface typeface;
    private OnSearchItemClickListener listener;

    public SearchAdapter(@NonNull Context context, @Nullable String name) {
    }

    protected abstract List<T> findSuggestions(String query);

    /**
     * Shows the suggestions of the query.
     */
    public void filter(String query) {
        setSuggestions(findSuggestions(query));
    }

    protected void setSuggestions(List<T> data) {
        suggestions = data;
        notifyDataSetChanged();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setOnSearchItemClickListener(OnSearchItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return suggestions != null ? suggestions.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTypeface(typeface);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(String.valueOf(suggestions.get(position)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSearchItemClick(holder.getAdapterPosition(), ((TextView) v).getText().toString());
            }
        });
    }
}
