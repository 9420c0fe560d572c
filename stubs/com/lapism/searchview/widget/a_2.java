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
 * Suggestion rows for a query: b gives the items of a query, each row shows an item's text, and a
 * tap on a row reports its position and text.
 */
public abstract class a_2<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface a_3 {
        void a(int position, String title);
    }

    protected List<T> a;
    private Typeface typeface;
    private a_3 listener;

    public a_2(@NonNull Context context, @Nullable String name) {
    }

    protected abstract List<T> b(String query);

    /**
     * Shows the suggestions of the query.
     */
    public void a(String query) {
        a(b(query));
    }

    protected void a(List<T> data) {
        a = data;
        notifyDataSetChanged();
    }

    public void a(Typeface typeface) {
        this.typeface = typeface;
    }

    public void a(a_3 listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return a != null ? a.size() : 0;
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
        ((TextView) holder.itemView).setText(String.valueOf(a.get(position)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.a(holder.getAdapterPosition(), ((TextView) v).getText().toString());
            }
        });
    }
}
