/*
 * Shows the user's favorites as a scrolling list with a progress bar, and keeps that list in step
 * with favorite changes posted on the EventBus while the view is attached. The inner adapter loads
 * its list from ServiceManager once, when it is built. After that the list changes only through
 * add, update and remove calls, which come from the event subscriber and from the removal dialog.
 * A long press enters selection mode, after which taps toggle rows, and removeSelected asks for
 * confirmation before deleting the chosen favorites through ServiceManager. The host learns of
 * count changes, term taps and selection-mode changes through FavoriteTermsListener, which gets
 * the current count as soon as it is set.
 */
package calrolin.ir.qamus.app.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.util.TimeUtils;
import com.jaldevio.commons.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.service.Favorite;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Location;
import calrolin.ir.qamus.util.DialogUtils;
import calrolin.ir.qamus.util.PersianLocale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.ocpsoft.prettytime.PrettyTime;

public class FavoriteListView extends FrameLayout {

    /**
     * Shared by all instances; formats each item's modified time as relative text in the Persian
     * locale.
     */
    private static final PrettyTime prettyTimeFormatter = new PrettyTime(PersianLocale.PERSIAN);
    private RecyclerView recyclerView;
    private FavoriteAdapter adapter;
    private ProgressBar progressBar;
    /**
     * True once a long press has started multi-selection. The view holder reads it to dim
     * unselected rows, and the click listener reads it to toggle a row instead of opening it.
     */
    private boolean selectionMode;
    private FavoriteTermsListener listener;
    private long lastSyncTime = TimeUtils.epoch().getTime();

    public FavoriteListView(@NonNull Context context) {
        super(context);
        setUp(context);
    }

    /**
     * Inflates the layout into this FrameLayout, then sets up a vertical list with light dividers.
     * Item animation is turned off, so inserts, removals and changes redraw without animating.
     * Creating the adapter here loads the favorites at once.
     */
    private void setUp(Context context) {
        View.inflate(context, R.layout.favorite_list_view, this);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_light));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setItemAnimator(null);
        adapter = new FavoriteAdapter();
        recyclerView.setAdapter(adapter);

        progressBar = findViewById(R.id.sync_progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister on detach, so favorite changes reach the list only while the
        // view is attached. Events posted while it is detached are not delivered to it later.
        EventBus.getDefault().register(eventSubscriber);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(eventSubscriber);
    }

    public synchronized void setBusy(boolean value) {
    }

    /**
     * Returns true when a confirmation dialog was shown, not when anything was removed. With no
     * selected rows it returns false and shows nothing. The removal itself happens later, and only
     * if the user picks the positive button.
     */
    public boolean removeSelected() {
        boolean removing;
        if (adapter.getSelectedFavorites().size() == 0) {
            removing = false;
        } else {
            DialogUtils.showConfirmDialog(getContext(), R.string.message_confirm_remove_form_favorite, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    switch (which) {
                        case POSITIVE: {
                            // The selection is read again when the button is pressed, not captured
                            // when the dialog opened.
                            final List<Favorite> selectedFavorites = adapter.getSelectedFavorites();
                            // If the service reports failure, the list and the selection stay as
                            // they are.
                            if (!ServiceManager.getInstance().removeFavorites(selectedFavorites))
                                return;
                            // Each removeFavorite call also clears the selection, but the list was
                            // captured first, so every chosen favorite is still removed. Favorites
                            // no longer in the list are skipped because indexOf returns -1.
                            for(Favorite favorite : selectedFavorites) {
                                adapter.removeFavorite(favorite);
                            }
                            // Ends selection mode even when the loop removed nothing. The listener
                            // hears of the mode change before it gets the new count.
                            clearSelection();
                            if (listener != null)
                                listener.onCountChanged(adapter.getItemCount());
                        }
                    }
                }
            });
            removing = true;
        }
        return removing;
    }

    /**
     * Called by the adapter after every insert or removal as well as by the host. It always
     * reports selection mode as off to the listener, even if it was already off.
     */
    public void clearSelection() {
        selectionMode = false;
        adapter.clearSelectedPositions();
        if (listener != null)
            listener.onSelectionModeChanged(false);
    }

    /**
     * The new listener gets the current count immediately, so a host attaching late still shows
     * the right number. Passing null stops all callbacks.
     */
    public void setOnFavoriteTermsListener(FavoriteTermsListener listener) {
        this.listener = listener;
        if(listener != null) {
            listener.onCountChanged(adapter.getItemCount());
        }
    }

    /**
     * Selection is stored by adapter position in a SparseBooleanArray, not by Favorite. Inserting
     * or removing rows shifts the items but not the stored keys, so either one ends the selection.
     */
    private class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {
        /**
         * New favorites are inserted at index 0. getItemCount treats a null list as empty.
         */
        List<Favorite> favorites;
        private SparseBooleanArray selectedPositions;
        /**
         * Reads the row's position from the tag that bind stores, so it uses the position from the
         * last bind. In selection mode a tap flips that row; otherwise it opens the row's term
         * through the listener.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag(R.id.item_pos);
                if (adapter == null) return;
                if (selectionMode) {
                    setItemSelected(pos, !isItemSelected(pos));
                } else {
                    if (listener != null) {
                        final Favorite favorite = (Favorite) v.getTag(R.id.item);
                        listener.onTermClick(favorite.getDictionary(), favorite.getTerm());
                    }
                }
            }
        };
        /**
         * Only the first long press enters selection mode and selects its row. Later long presses
         * return false, so they count as unhandled. A full rebind follows so every row picks up
         * the dimmed look.
         */
        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = (int) v.getTag(R.id.item_pos);
                boolean result;
                if (!selectionMode && adapter != null) {
                    selectionMode = true;
                    setItemSelected(pos, true);
                    notifyDataSetChanged();
                    if (listener != null)
                        listener.onSelectionModeChanged(true);
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
        };

        public FavoriteAdapter() {
            loadFavorites();
        }

        /**
         * Replaces the list with the service's current favorites and starts with an empty
         * selection.
         */
        private void loadFavorites() {
            favorites = ServiceManager.getInstance().getFavorites();
            selectedPositions = new SparseBooleanArray();
            clearSelectedPositions();
            notifyDataSetChanged();
        }

        /**
         * Replaces the array rather than clearing it, and rebinds all rows so checks and dimming
         * disappear.
         */
        public void clearSelectedPositions() {
            selectedPositions = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        public Favorite getItem(int position) {
            return favorites.get(position);
        }

        /**
         * contains and indexOf rely on Favorite equality, so a favorite already present is
         * replaced in place instead of duplicated.
         */
        public void addFavorite(Favorite favorite) {
            if (!favorites.contains(favorite)) {
                favorites.add(0, favorite);
                notifyItemInserted(0);
                // Stored positions no longer match the shifted rows.
                clearSelection();
            } else {
                updateFavorite(favorite);
            }
        }

        /**
         * Unlike addFavorite, this inserts the whole batch at the top without checking whether any
         * of them are already in the list.
         */
        public void addFavorites(Collection<Favorite> favoritesCollection) {
            favorites.addAll(0, favoritesCollection);
            notifyItemRangeInserted(0, favoritesCollection.size());
            clearSelection();
        }

        /**
         * The index is taken before removal so the right row is notified. A favorite not in the
         * list is ignored and leaves the selection alone.
         */
        public void removeFavorite(Favorite favorite) {
            int index = favorites.indexOf(favorite);
            if(index >= 0) {
                favorites.remove(favorite);
                notifyItemRemoved(index);
                clearSelection();
            }
        }

        /**
         * Swaps in the new instance at the index of the equal favorite, so the row binds the
         * latest term, dictionary and time. Unknown favorites are ignored.
         */
        public void updateFavorite(Favorite favorite) {
            int index = favorites.indexOf(favorite);
            if(index >= 0) {
                favorites.set(index, favorite);
                notifyItemChanged(index);
            }
        }

        @Override
        public int getItemCount() {
            return favorites != null ? favorites.size() : 0;
        }

        public void setItemSelected(int index, boolean value) {
            setItemSelected(index, value, true);
        }

        /**
         * With update false only the stored flag changes, and the row keeps its old look until it
         * is rebound.
         */
        public void setItemSelected(int index, boolean value, boolean update) {
            selectedPositions.put(index, value);
            if (update)
                notifyItemChanged(index);
        }

        public boolean isItemSelected(int index) {
            // Positions that were never stored read as false.
            return selectedPositions.get(index);
        }

        /**
         * Walks every row position and collects the ones flagged as selected, in list order. For
         * example, with rows 0 and 2 selected in a list of four, it returns items 0 and 2.
         */
        public List<Favorite> getSelectedFavorites() {
            ArrayList<Favorite> result = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++) {
                if (isItemSelected(i))
                    result.add(getItem(i));
            }
            return result;
        }

        @Override
        public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
            bindItemViewHolder(holder, position);
        }

        @NonNull
        @Override
        public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @NonNull
        public FavoriteViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.favorite_item_layout, parent, false);
            return new FavoriteViewHolder(view);
        }

        /**
         * Passes the position on so the row can keep it for the click listeners.
         */
        public void bindItemViewHolder(@NonNull FavoriteViewHolder holder, int position) {
            holder.bind(position, getItem(position), isItemSelected(position));
        }

        class FavoriteViewHolder extends RecyclerView.ViewHolder {

            private ImageView checkImage;
            private TextView termText;
            private TextView dictionaryText;
            private TextView modifiedTimeText;

            /**
             * Font and text size are read from AppSettings when the holder is created, and a
             * recycled holder keeps the values it read then.
             */
            public FavoriteViewHolder(View itemView) {
                super(itemView);

                checkImage = itemView.findViewById(R.id.img_check);
                checkImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                termText = itemView.findViewById(R.id.txt_term);
                dictionaryText = itemView.findViewById(R.id.txt_dictionary);
                modifiedTimeText = itemView.findViewById(R.id.txt_modified_time);
                ViewUtils.applyCustomFont(itemView, AppSettings.getInstance().getTextFont().getName());
                ViewUtils.scaleTextSize(itemView, AppSettings.getInstance().getTextSize().getFactor());

                itemView.setOnClickListener(itemClickListener);
                itemView.setOnLongClickListener(itemLongClickListener);
            }

            public void bind(int position, Favorite favorite, boolean selected) {
                termText.setText(favorite.getTerm().getTitle(false));
                dictionaryText.setText(favorite.getDictionary().getTitle());
                modifiedTimeText.setText(ArabicText.applyDirection(
                        prettyTimeFormatter.format(favorite.getModifiedTime()), -1));

                // Outside selection mode every row is opaque and shows no check. Inside it,
                // selected rows are opaque with the check shown, and the rest are half
                // transparent.
                itemView.setAlpha(!selectionMode || selected ? 1.0f : 0.5f);
                checkImage.setVisibility(!selectionMode || !selected ? View.INVISIBLE : View.VISIBLE);

                // All rows share the same click listeners, which read these tags to know which row
                // and which favorite were hit.
                itemView.setTag(R.id.item_pos, position);
                itemView.setTag(R.id.item, favorite);
            }
        }
    }

    /**
     * Subscribed with ThreadMode.MAIN, so every adapter change here runs on the main thread,
     * whichever thread posted the event.
     */
    private Object eventSubscriber = new Object() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(ServiceManager.FavoriteChange change) {
            switch (change.getChangeType()) {
                case ADD:
                    adapter.addFavorite(change.getFavorite());
                    break;
                case EDIT:
                    adapter.updateFavorite(change.getFavorite());
                    break;
                case REMOVED:
                    adapter.removeFavorite(change.getFavorite());
                    break;
            }
            // The count is reported after every event, including EDIT, which never changes it.
            if(listener != null) {
                listener.onCountChanged(adapter.getItemCount());
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(ServiceManager.FavoriteBatch batch) {
            switch (batch.getChangeType()) {
                case ADD:
                    adapter.addFavorites(batch.getFavorites());
                    break;
                case EDIT:
                    for(Favorite favorite : batch.getFavorites()) {
                        adapter.updateFavorite(favorite);
                    }
                    break;
                case REMOVED:
                    // Each removal clears the selection, and any favorite not in the list is
                    // skipped.
                    for(Favorite favorite : batch.getFavorites()) {
                        adapter.removeFavorite(favorite);
                    }
                    break;
            }
            if(listener != null) {
                listener.onCountChanged(adapter.getItemCount());
            }
        }
    };

    /**
     * Callbacks to the host: the count after it is set and after changes, a tap outside selection
     * mode, and entry into or exit from selection mode.
     */
    public interface FavoriteTermsListener {
        void onCountChanged(int count);

        void onTermClick(Dictionary dictionary, Location term);

        void onSelectionModeChanged(boolean value);
    }
}
