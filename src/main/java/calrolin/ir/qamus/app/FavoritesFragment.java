/*
 * Shows the favorite terms list and a term description as two non-swipeable pages, and listens to
 * the list. Clicking a favorite shows it in the description page. Entering selection mode starts a
 * contextual action mode whose remove item deletes the selected entries, and ending the mode
 * clears the selection. The count callback toggles the empty hint. A page listener swaps the
 * toolbar's navigation and menu handling. Back first ends the action mode, then leaves the
 * description page, then defers to the base class.
 */
package calrolin.ir.qamus.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldevio.commons.widget.ViewPagerEx;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.view.FavoriteListView;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Location;

public class FavoritesFragment extends BaseFragment implements FavoriteListView.FavoriteTermsListener {

  private Toolbar toolbar;
  private View emptyLayout;
  private ViewPagerEx viewPager;
  private FavoritesPagerAdapter pagerAdapter;
  private ActionMode actionMode;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View mainView = inflater.inflate(R.layout.fragment_favorites, container, false);

    toolbar = mainView.findViewById(R.id.toolbar);

    emptyLayout = mainView.findViewById(R.id.empty_layout);
    ((TextView) emptyLayout.findViewById(R.id.txt_empty_hint)).setText(getString(R.string.empty_favorite_list));

    viewPager = mainView.findViewById(R.id.viewPager);
    viewPager.setSwipeEnabled(false);
    viewPager.setOffscreenPageLimit(2);
    pagerAdapter = new FavoritesPagerAdapter(getContext());
    // Registered before the adapter and current item are set, so the page selections made here are
    // reported to it.
    viewPager.addOnPageChangeListener(pageChangeListener);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(FavoritesTab.TermList.ordinal());
    return mainView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears any busy state that the refresh action may have set before the fragment left the
    // screen.
    getFavoritesListView().setBusy(false);
  }

  @Override
  public boolean canGoBack() {
    // Stays true for the first two branches, because ending the action mode or returning to the
    // list consumes back.
    boolean result = true;
    if (actionMode != null) {
      actionMode.finish();
    } else if (viewPager.getCurrentItem() == FavoritesTab.TermDescription.ordinal()) {
      viewPager.setCurrentItem(FavoritesTab.TermList.ordinal());
    } else {
      result = super.canGoBack();
    }
    return result;
  }

  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      switch (position) {
        // Position 0 is TermDescription: a back arrow calls canGoBack, which returns to the list,
        // and the toolbar menu is cleared.
        case 0:
          toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_white);
          toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              canGoBack();
            }
          });
          if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
          }
          break;
        case 1:
          // Position 1 is TermList, which has no navigation icon. Only action_refresh is handled,
          // by marking the list busy, and any other item is reported as unhandled.
          toolbar.setNavigationIcon(null);
          toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              boolean handled = true;
              switch (item.getItemId()) {
                case R.id.action_refresh:
                  getFavoritesListView().setBusy(true);
                  break;
                default:
                  handled = false;
              }

              return handled;
            }
          });
          break;
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  };

  private FavoriteListView getFavoritesListView() {
    return (FavoriteListView) pagerAdapter.getOrCreateView(FavoritesTab.TermList.ordinal());
  }

  private TermDescriptionView getDescriptionView() {
    return (TermDescriptionView) pagerAdapter.getOrCreateView(FavoritesTab.TermDescription.ordinal());
  }

  @Override
  public void onTermClick(Dictionary dictionary, Location location) {
    getDescriptionView().showTerm(dictionary, location);
    viewPager.setCurrentItem(FavoritesTab.TermDescription.ordinal());
  }

  @Override
  public void onSelectionModeChanged(boolean enabled) {
    if (enabled) {
      // The null check keeps repeated enable callbacks from starting a second action mode.
      if (actionMode == null) {
        // The host activity must be a BaseActivity, or this cast throws.
        actionMode = ((BaseActivity) getActivity()).startSupportActionMode(actionModeCallback);
      }
    } else if (actionMode != null) {
      actionMode.finish();
    }
  }

  @Override
  public void onCountChanged(int size) {
    // The hint is visible only when the count is zero or less.
    emptyLayout.setVisibility(size > 0 ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * Constant order defines pager positions, so the description is position 0 and the list is
   * position 1.
   */
  private enum FavoritesTab {TermDescription, TermList}

  class FavoritesPagerAdapter extends PagerAdapter {
    Context context;
    SparseArray<View> views;

    public FavoritesPagerAdapter(Context context) {
      this.context = context;
      this.views = new SparseArray<>(getCount());
    }

    @Override
    public int getCount() {
      return FavoritesTab.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    private FavoritesTab getTab(int position) {
      return FavoritesTab.values()[position];
    }

    /**
     * Views are created once and kept, so the fragment and this adapter share the same list and
     * description instances.
     */
    public View getOrCreateView(int position) {
      View view = views.get(position);
      if (view == null) {
        switch (getTab(position)) {
          case TermList:
            FavoriteListView listView = new FavoriteListView(getContext());
            view = listView;
            listView.setOnFavoriteTermsListener(FavoritesFragment.this);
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

  private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // Creation reuses the prepare step. Prepare clears the menu before inflating it, so repeated
      // prepares do not duplicate items.
      return onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      menu.clear();
      getActivity().getMenuInflater().inflate(R.menu.favorite_list_contextual_menu, menu);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.action_remove:
          getFavoritesListView().removeSelected();
          return true;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Cleared before clearSelection, so if the list reports selection mode off,
      // onSelectionModeChanged finds no mode to finish again.
      actionMode = null;
      getFavoritesListView().clearSelection();
    }
  };
}
