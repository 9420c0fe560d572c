/*
 * Shows one dictionary as two non-swipeable pages, a term list and a term description, under a
 * search view. The dictionary is resolved from the id that newInstance stores in the arguments.
 * Typing switches to the list page and passes the query to it. Clicking a term clears the search
 * text, shows the term in the description page and switches to that page. The adapter creates each
 * page view lazily and caches it, so the fragment can reach both views before the pager
 * instantiates them. Favorite-change and activation events refresh the description while the view
 * exists.
 */
package calrolin.ir.qamus.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lapism.searchview.widget.SearchView;
import com.jaldevio.commons.widget.ViewPagerEx;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.app.view.TermListView;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Location;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DictionaryTermsFragment extends BaseFragment {

  private SearchView searchView;
  private ViewPagerEx viewPager;
  private TermsPagerAdapter pagerAdapter;
  private Dictionary dictionary;

  /**
   * Only the id goes into the arguments, and onCreateView resolves it again through
   * ServiceManager.
   */
  public static DictionaryTermsFragment newInstance(Glossary dictionary) {
    DictionaryTermsFragment fragment = new DictionaryTermsFragment();
    Bundle args = new Bundle();
    args.putInt("dictionary_id", dictionary.getId());
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Bundle args = getArguments();
    // Arguments are present only when the fragment was built with newInstance. Otherwise args is
    // null here.
    dictionary = ServiceManager.getInstance().getDictionary(args.getInt("dictionary_id"));

    View mainView = inflater.inflate(R.layout.fragment_dictionary_terms, container, false);
    searchView = (SearchView) mainView.findViewById(R.id.search_view);
    searchView.setLogoIcon(null);
    searchView.setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    searchView.setTextFont(AppFont.REGUlAR.getTypeface());
    searchView.setHint(dictionary.getTitle());
    searchView.setLogo(1002);
    searchView.setOnQueryTextListener(new com.lapism.searchview.Search.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(CharSequence query) {
        return false;
      }

      @Override
      public void onQueryTextChange(CharSequence newText) {
        // Each keystroke forces the list page, so a query typed while a description is shown
        // brings the list back.
        viewPager.setCurrentItem(DictionaryTab.TermList.ordinal());
        getTermListView().setQuery(newText.toString());
      }
    });

    viewPager = mainView.findViewById(R.id.viewPager);
    viewPager.setSwipeEnabled(false);
    // A limit of 2 covers both pages, so neither is detached while the other is shown.
    viewPager.setOffscreenPageLimit(2);
    pagerAdapter = new TermsPagerAdapter(getContext());
    viewPager.setAdapter(pagerAdapter);
    // TermList is ordinal 1, so the list starts at pager position 1 and the description sits at
    // position 0.
    viewPager.setCurrentItem(DictionaryTab.TermList.ordinal());
    // Registered here and unregistered in onDestroyView, so events are received only while the
    // view exists.
    EventBus.getDefault().register(eventSubscriber);
    return mainView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Any exception from clearing the list is swallowed, so the unregister below always runs.
    try {
      getTermListView().clear();
    } catch (Exception e) {
    }
    EventBus.getDefault().unregister(eventSubscriber);
  }

  @Override
  public boolean canGoBack() {
    boolean handled;
    // From the description page, back returns to the list and is reported as handled. Otherwise
    // the base class decides.
    if (viewPager.getCurrentItem() == DictionaryTab.TermDescription.ordinal()) {
      viewPager.setCurrentItem(DictionaryTab.TermList.ordinal());
      handled = true;
    } else {
      handled = super.canGoBack();
    }
    return handled;
  }

  private TermListView getTermListView() {
    return (TermListView) pagerAdapter.getOrCreateView(DictionaryTab.TermList.ordinal());
  }

  private TermDescriptionView getTermDescriptionView() {
    return (TermDescriptionView) pagerAdapter.getOrCreateView(DictionaryTab.TermDescription.ordinal());
  }

  /**
   * Constant order defines pager positions, because ordinal() is used as the position.
   */
  private enum DictionaryTab {
    TermDescription, TermList
  }

  class TermsPagerAdapter extends PagerAdapter {
    Context context;
    SparseArray<View> views;

    public TermsPagerAdapter(Context context) {
      this.context = context;
      this.views = new SparseArray<>(getCount());
    }

    @Override
    public int getCount() {
      return DictionaryTab.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    private DictionaryTab getTab(int position) {
      return DictionaryTab.values()[position];
    }

    /**
     * The cache is never emptied, because destroyItem removes the view from the container but not
     * from the cache. A revisited page therefore gets the same instance, with its state.
     */
    public View getOrCreateView(int position) {
      View view = views.get(position);
      if (view == null) {
        switch (getTab(position)) {
          case TermList:
            TermListView listView = new TermListView(getContext());
            view = listView;
            listView.setDictionary(dictionary);
            listView.setOnTermClickListener(new TermListView.TermClickListener() {
              @Override
              public void onTermClick(int termId, Location location) {
                // Cleared before the page switch at the end, so that page switch is the last one
                // applied.
                searchView.getText().clear();
                getTermDescriptionView().showTerm(dictionary, location);
                viewPager.setCurrentItem(DictionaryTab.TermDescription.ordinal());
              }
            });
            break;
          case TermDescription:
            view = new TermDescriptionView(getContext());
            break;
        }
        views.put(position, view);
      }
      return view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = getOrCreateView(position);
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }

  /**
   * Handlers run on the main thread, so they can touch the description view directly.
   */
  private Object eventSubscriber = new Object() {
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServiceManager.FavoriteChange event) {
      getTermDescriptionView().refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServiceManager.ProductActivation event) {
      getTermDescriptionView().refresh();
    }
  };
}
