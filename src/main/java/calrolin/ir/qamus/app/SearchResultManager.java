/*
 * Runs a full-text search over every page of a dictionary on a background thread and feeds the
 * matches into a RecyclerView adapter. search() stops any running search, stores the dictionary
 * and query in this singleton, and starts a thread that runs searchTask. That task builds a
 * highlighted excerpt for each page and reports batches through the listener. The adapter
 * registers itself as that listener when it is built, and turns each callback into a main-thread
 * update of its result list and of a trailing progress row. The row click handler and the
 * highlighter read the same shared query and dictionary, and findNextResult and findPreviousResult
 * binary-search the adapter's list.
 */
package calrolin.ir.qamus.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.CloseableIterator;
import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.widget.TextViewEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.book.BookTextActivity;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.DictionaryUris;
import calrolin.ir.qamus.service.dictionary.Headword;
import calrolin.ir.qamus.html.HtmlUtils;
import calrolin.ir.qamus.span.TextTransformer;

import org.apache.commons.lang3.StringUtils;

public class SearchResultManager {

    /**
     * Shared by searchTask, the highlighter and the row click handler, and replaced on each
     * search; the highlighter therefore always uses the latest query.
     */
    private String query;

    /**
     * Created lazily; getInstance is synchronized so two threads cannot each create an instance.
     */
    private static SearchResultManager instance;
    public static synchronized SearchResultManager getInstance() {

        if(instance == null) {
            instance = new SearchResultManager();
        }

        return instance;
    }

    /**
     * searchTask calls these on the search thread, not the main thread: onSearchStarted once, then
     * onProgress or onResultsFound every 20 pages, then onSearchFinished, even when the search was
     * stopped early.
     */
    public interface SearchListener {

        void onSearchStarted(int totalCount);
        void onProgress(int scannedCount);
        /**
         * The list is the task's reused buffer and is cleared right after this call returns, so an
         * implementation must copy it, as addResults does.
         */
        void onResultsFound(List<SearchResult> results, int scannedCount);
        void onSearchFinished();
    }

    public class SearchResult {
        public int volume;
        public int page;
        public CharSequence text;
        public SearchResult(int volume, int page, CharSequence text) {
            this.volume = volume;
            this.page = page;
            this.text = text;
        }
    }

    private Dictionary dictionary;
    /**
     * Volatile because the search thread reads it on every page to check that it is still the
     * current search, while stop() clears it from another thread.
     */
    private volatile Thread searchThread;
    private SearchListener listener;
    private Runnable searchTask = new Runnable() {

        @Override
        public void run() {

            int count = 0;
            // The adapter's callback keeps this total and divides by it to get percentages.
            int total = dictionary.countPages();

            if(listener != null) {
                listener.onSearchStarted(total);
            }

            List<SearchResult> result = new ArrayList<>(20);
            // 2 is added for right-to-left text
            int textFlag = (dictionary.getFirstLanguage().isRTL() ? 2 : 0) | 1;

            Iterator<? extends Headword> iterator = dictionary.pageIterator();
            // The loop ends when pages run out or when stop() or a new search() replaces
            // searchThread, so a stopped search exits after the page it is working on; count is
            // the number of pages already read.
            for(; iterator.hasNext() && Thread.currentThread() == searchThread; ++count) {

                Headword word = iterator.next();

                // An empty excerpt means the page has no match, so nothing is added for it.
                CharSequence text = ArabicText.excerptAroundMatches(HtmlUtils.fromHtml(word.getName(ProjApp.getAppContext()), textFlag), query, 256, Color.YELLOW);
                if(StringUtils.isNotEmpty(text)) {
                    result.add(new SearchResult(word.getVolumeNo(), word.getPageNo(), text));
                }

                // The check runs before count is incremented, so the first report happens after
                // one page, at count 0, and later reports come at counts 20, 40 and so on. Matches
                // on the fourth and eighth pages are sent together when count reaches 20; a block
                // of pages with no matches sends only progress.
                if(count % 20 == 0) {
                    if(result.size() > 0) {
                        if(listener != null) {
                            listener.onResultsFound(result, count);
                        }
                        result.clear();
                    } else {
                        listener.onProgress(count);
                    }
                }
            }

            // An ORMLite iterator holds a database cursor and is closed here, including after an
            // early stop; other iterators need no cleanup.
            if(iterator instanceof CloseableIterator) {
                try {
                    ((CloseableIterator)iterator).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Sends the matches left over from the last partial block of 20 before reporting the
            // end.
            if(!result.isEmpty() && listener != null) {
                listener.onResultsFound(result, count);
            }

            if(listener != null) {
                listener.onSearchFinished();
            }
        }
    };

    /**
     * Orders by volume, then by page, and ignores text. Volume 2 page 10 against volume 3 page 1
     * gives -1, so the first comes earlier.
     */
    Comparator<SearchResult> resultComparator = new Comparator<SearchResult>() {
        @Override
        public int compare(SearchResult o1, SearchResult o2) {
            int c = o1.volume - o2.volume;
            if(c == 0) {
                c = o1.page - o2.page;
            }
            return c;
        }
    };
    /**
     * Reads query each time it transforms, so text highlighted after a new search uses the new
     * query.
     */
    private TextTransformer highlighter = new TextTransformer() {
        @Override
        public CharSequence transform(CharSequence text) {
            return ArabicText.highlightMatches(text, query, Color.YELLOW);
        }
    };

    /**
     * The adapter's constructor calls setListener with its own callback, so a new manager reports
     * into its own adapter until setListener replaces it.
     */
    private SearchResultManager() {
        adapter = new ResultAdapter();
    }

    /**
     * Shares a lock with stop, so only one search thread is started at a time. dictionary and
     * query are set before start(), so the new thread sees them.
     */
    public synchronized void search(Dictionary dict, String query) {

        stop(true);

        this.dictionary = dict;
        this.query = query;

        // searchThread is set before start(), so the new thread's identity check passes from its
        // first page.
        searchThread = new Thread(searchTask);
        searchThread.start();
    }

    public synchronized void stop(boolean clearResults) {

        // Clearing the field before join makes the running loop's identity check fail. join then
        // waits until that thread has sent its last callbacks, which blocks the caller until the
        // current page is done.
        if(searchThread != null) {

            Thread localThread = searchThread;

            searchThread = null;

            try {
                localThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(clearResults) {
            // clear posts its work to the main thread, so it runs after every update the old
            // thread posted before it.
            adapter.clear();
        }
    }

    /**
     * Replacing the listener detaches the adapter's callback, and the adapter then gets no more
     * search updates.
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    private ResultAdapter adapter;
    public ResultAdapter getAdapter() {
        return adapter;
    }

    public TextTransformer getHighlighter() { return highlighter; }

    /**
     * getItemCount always counts the progress row, so 5 results give 5 and an empty list gives 0.
     */
    public int getResultCount() {
        return adapter.getItemCount() - 1;
    }

    public SearchResult getResult(int position) {
        return adapter.getResult(position);
    }

    /**
     * Requires adapter results sorted by resultComparator; only the probe's volume and page
     * matter. In one volume with pages 3, 5, 8, page 5 is found at index 1 and gives 2. Page 6 has
     * insertion point 2, so binarySearch returns -3 and this gives 2. Past the last result gives -1.
     */
    public int findNextResult(Headword headword) {

        // The comparator ignores text, so an empty excerpt is enough for the probe.
        SearchResult res = new SearchResult(headword.getVolumeNo(), headword.getPageNo(), "");

        int index = Collections.binarySearch(adapter.results, res, resultComparator);
        if(index >= 0) {
            index++;
        } else {
            index = -index - 1;
        }

        return index < adapter.results.size() ? index : -1;
    }

    /**
     * Same precondition as findNextResult. With pages 3, 5, 8, page 5 gives 0, one before the
     * match, and page 6 gives 1, one before its insertion point 2.
     */
    public int findPreviousResult(Headword headword) {

        SearchResult res = new SearchResult(headword.getVolumeNo(), headword.getPageNo(), "");

        int index = Collections.binarySearch(adapter.results, res, resultComparator);
        if(index >= 0) {
            index--;
        } else {
            // A probe before the first result gives -1: with pages 3, 5, 8, page 2 has insertion
            // point 0, binarySearch returns -1, and this gives -1. Page 3 itself also gives -1.
            index = -index - 2;
        }

        return index;
    }

    /**
     * Holds one row per result plus a final progress row. Changes to the result list run only in
     * runnables posted to the main thread, together with their notifications.
     */
    public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Runs on the search thread and touches the adapter only through methods that post to the
         * main thread. With 1000 pages in total and 250 scanned, the progress is 25.
         */
        private SearchListener searchCallback = new SearchListener() {

            private int total;

            @Override
            public void onSearchStarted(int totalCount) {
                total = totalCount;

                adapter.setProgress(0);
                adapter.setLoading(true);
                adapter.clear();
            }

            @Override
            public void onResultsFound(List<SearchResult> results, int scannedCount) {
                adapter.addResults(results);
                // Integer percentage: 40 pages scanned out of 120 gives 33.
                adapter.setProgress(scannedCount * 100 / total);
            }

            @Override
            public void onProgress(int scannedCount) {
                adapter.setProgress(scannedCount * 100 / total);
            }

            @Override
            public void onSearchFinished() {
                adapter.setProgress(100);
                adapter.setLoading(false);
            }
        };

        private List<SearchResult> results;
        /**
         * loading and progress are written from the search thread and read in onBindViewHolder
         * when the progress row rebinds on the main thread.
         */
        private boolean loading;
        private int progress;

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both tags are set in ResultItemHolder.bind; pos is the adapter position at the
                // time the row was bound.
                int pos = (int)v.getTag(R.id.item_pos);
                SearchResult res = (SearchResult)v.getTag(R.id.item);

                Context cx = v.getContext();
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                // BookTextActivity in the task, so the reader comes back instead of being stacked
                // again.
                cx.startActivity(new Intent(cx, BookTextActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("query", query)
                        .putExtra("result_index", pos)
                        .putExtra("document_id", dictionary.getId())
                        .putExtra("volume_no", res.volume)
                        .putExtra("page_no", res.page));
            }
        };

        private Handler handler;

        public ResultAdapter() {
            // Bound to the main looper, so posted runnables run on the UI thread whichever thread
            // calls in.
            handler = new Handler(Looper.getMainLooper());
            results = new ArrayList<>();
            // Calls the outer manager's setListener, so search callbacks reach this adapter.
            setListener(searchCallback);
        }

        @Override
        public int getItemCount() {
            // The extra item is the progress row, which is present even when there are no results.
            return (results != null ? results.size() + 1 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the progress row, so with no results position 0 is type
            // 2.
            return (position == getItemCount() - 1 ? 2 : 1);
        }

        public synchronized SearchResult getResult(int position) {
            return results.get(position);
        }

        /**
         * The list is emptied on the main thread with its notification, after the additions
         * posted before it, so a stopped search leaves none of its rows behind.
         */
        public void clear() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    results.clear();
                    notifyDataSetChanged();
                }
            });
        }

        public synchronized void addResults(List<SearchResult> newResults) {

            // the caller clears the list afterwards, so keep a copy now
            final List<SearchResult> added = new ArrayList<>(newResults);

            // Added on the main thread together with the notification, so a layout never sees
            // rows that the list has not been told of.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int start = results.size();
                    results.addAll(added);
                    notifyItemRangeInserted(start, added.size());
                    // Adding rows moves the progress row, so it is refreshed too.
                    notifyItemChanged(getItemCount() - 1);
                }
            });
        }

        public void setLoading(boolean value) {

            // Posts only when the value changes, so repeated calls do not rebind the progress row.
            if(loading != value) {
                loading = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(getItemCount() - 1);
                    }
                });
            }
        }

        /**
         * The value is stored at once, but the row shows whatever value is current when the posted
         * rebind runs.
         */
        public void setProgress(int value) {

            progress = value;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(getItemCount() - 1);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Only types 1 and 2 come from getItemViewType; any other type would leave this null.
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case 1: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item_layout, parent, false);
                    holder = new ResultItemHolder(view);
                    break;
                }
                case 2: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.circular_loading_progress, parent, false);
                    holder = new ProgressHolder(view);
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof ResultItemHolder) {
                ((ResultItemHolder)holder).bind(position, getResult(position));
            } else if(holder instanceof ProgressHolder) {
                CharSequence text = ArabicText.applyDirection(String.valueOf(progress), -1);
                ((ProgressHolder)holder).progressText.setText(text);

                // Hidden with GONE when no search runs, so the list ends at the last result. The
                // visibility checks skip calls that would change nothing.
                if(loading) {
                    if(holder.itemView.getVisibility() != View.VISIBLE) {
                        holder.itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(holder.itemView.getVisibility() != View.GONE) {
                        holder.itemView.setVisibility(View.GONE);
                    }
                }
            }
        }

        private class ResultItemHolder extends RecyclerView.ViewHolder {

            private TextViewEx addressView;
            private TextView snippetView;

            public ResultItemHolder(View itemView) {
                super(itemView);
                snippetView = (TextView)itemView.findViewById(R.id.txt_snipped);
                addressView = (TextViewEx) itemView.findViewById(R.id.txt_address);

                // All rows share one listener, which reads each row's data from the tags that bind
                // sets.
                itemView.setOnClickListener(itemClickListener);
            }

            /**
             * Tags are refreshed on every bind because holders are reused for other positions.
             */
            public void bind(int position, SearchResult result) {

                itemView.setTag(R.id.item, result);
                itemView.setTag(R.id.item_pos, position);

                snippetView.setText(result.text);
                addressView.setText(DictionaryUris.formatVolumePage(addressView.getContext(), dictionary, result.volume, result.page));
            }
        }

        public class ProgressHolder extends RecyclerView.ViewHolder {

            ProgressBar progressBar;
            TextViewEx progressText;

            public ProgressHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar)itemView.findViewById(R.id.loading_progress);
                progressText = (TextViewEx) itemView.findViewById(R.id.txt_progress);
            }
        }
    }
}
