/*
 * Shows a dictionary's table of contents and lets the user filter it by searching. The dictionary
 * id comes from the intent's dictionary_id extra. A plain intent shows the full list, tagged main;
 * a search intent or typing in the action-bar SearchView opens a filtered list, tagged filtered,
 * on the back stack. Typing is debounced, so filtering runs after a pause, and collapsing the
 * search view pops the filtered list again.
 */
package calrolin.ir.qamus.app.book;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.jaldevio.commons.util.ViewUtils;
import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppFont;
import calrolin.ir.qamus.app.BaseActivity;

public class IndexActivity extends BaseActivity implements MenuItemCompat.OnActionExpandListener {
    private int dictionaryId;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_white);
        // getIntExtra returns 0 when the extra is absent, so 0 marks a missing dictionary.
        dictionaryId = getIntent().getIntExtra("dictionary_id", 0);
        if (dictionaryId == 0)
            finish();

        handleIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            search(query);
        } else {
            // replace puts a fresh full list in the container; non-search intents arriving through
            // onNewIntent end up here too.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                            TableOfContentsFragment.newInstance(dictionaryId), "main").commit();
        }
    }

    private void search(String term) {
        FragmentManager manager = getSupportFragmentManager();
        // An existing filtered list is filtered again in place rather than a second one being
        // stacked; a new one goes on the back stack so Back returns to the full list.
        TableOfContentsFragment fragment = (TableOfContentsFragment) manager.findFragmentByTag("filtered");
        if (fragment == null) {
            fragment = TableOfContentsFragment.newFilteredInstance(dictionaryId, term);
            manager.beginTransaction().replace(R.id.fragment_container, fragment, "filtered")
                    .addToBackStack("filtered")
                    .commit();
        } else {
            fragment.applyFilter(term);
        }
    }

    /**
     * Reads the query when it runs rather than when it is posted, so it searches the latest text.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            IndexActivity.this.search(searchView.getQuery().toString());
        }
    };
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting cancels any pending delayed search and filters at once; returning true
            // keeps the SearchView from handling the submit itself.
            getHandler().removeCallbacks(searchRunnable);
            search(s);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Each change cancels the previous delayed search, so only text left unchanged for
            // 1500 ms is searched; shorter text returns false and is left to the SearchView.
            getHandler().removeCallbacks(searchRunnable);
            boolean handled = false;
            // Search with a delay once at least two characters are typed
            if (s.trim().length() >= 2) {
                getHandler().postDelayed(searchRunnable, 1500);
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.table_of_contents, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // searchView is assigned only here, so the listeners and the search menu action depend on
        // the menu having been created.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(queryTextListener);
        MenuItemCompat.setOnActionExpandListener(item, this);

        // Set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        ViewUtils.setViewTypeface(searchView, AppFont.REGUlAR.getTypeface());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_search:
                // Opens the search field in its text-entry state.
                searchView.setIconified(false);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Posted so the check runs after this callback returns; Back then pops the filtered list
        // if one is on screen.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = getSupportFragmentManager();
                Fragment fragment = manager.findFragmentByTag("filtered");
                if (fragment != null)
                    onBackPressed();
            }
        });
        return true;
    }
	
}
