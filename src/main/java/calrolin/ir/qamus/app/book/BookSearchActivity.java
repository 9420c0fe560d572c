/*
 * Shows search results for one dictionary, chosen by the "document_id" intent extra, in a list
 * whose adapter belongs to the shared SearchResultManager. Queries submitted in the action-bar
 * SearchView go to that manager, which fills the adapter, while plain typing triggers nothing. A
 * "query" extra, if present and not blank, is submitted automatically once the menu is built. An
 * unknown dictionary id finishes the activity after setup, and collapsing the search view closes
 * it too.
 */
package calrolin.ir.qamus.app.book;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppFont;
import calrolin.ir.qamus.app.BaseActivity;
import calrolin.ir.qamus.app.SearchResultManager;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import com.jaldevio.commons.util.ViewUtils;
import org.apache.commons.lang3.StringUtils;

public class BookSearchActivity extends BaseActivity implements MenuItemCompat.OnActionExpandListener {

	private SearchView searchView;
	private Dictionary dictionary;
	private RecyclerView recyclerView;

	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String s) {
			SearchResultManager.getInstance().search(dictionary, s);
			// Returning true marks the submit as handled, so the SearchView skips its default
			// action of sending a search intent.
			return true;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			// False leaves keystrokes to default handling; no search runs until submit.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_light));
		recyclerView.addItemDecoration(itemDecoration);
		// The manager is a shared singleton, so it is stopped before this screen attaches and
		// reuses its adapter.
		SearchResultManager.getInstance().stop(true);
		recyclerView.setAdapter(SearchResultManager.getInstance().getAdapter());
		// A missing extra falls back to id 0; if no dictionary matches, the null check below ends
		// the activity.
		dictionary = ServiceManager.getInstance().getDictionary(getIntent().getIntExtra("document_id", 0));
		if (dictionary == null) {
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_search_menu, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		// Expanded at once so the search field is open when the screen appears.
		searchMenuItem.expandActionView();
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(queryListener);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setQueryHint(getString(R.string.search_in_text));
		ViewUtils.setViewTypeface(searchView, AppFont.REGUlAR.getTypeface());
		String query = getIntent().getStringExtra("query");
		if (StringUtils.isNoneBlank(query)) {
			// Passing true submits the query, which runs onQueryTextSubmit and starts the search
			// in the chosen dictionary.
			searchView.setQuery(query, true);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// True lets the search view expand.
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing the search view, as with the back arrow in the field, ends this screen
		// because it has no other content.
		finish();
		return true;
	}
}
