/*
 * Main screen: a ViewPagerEx with one MainPagerFragment per Page value, kept in step with a
 * BottomBar in both directions. Selecting a tab moves the pager, and selecting a page highlights
 * its tab and restores the previous one. A DictionaryTermPair event on EventBus jumps to HOME.
 * Back is offered to the current page first, then returns to HOME, then falls to the base
 * behaviour. Creation also starts an automatic update check.
 */
package calrolin.ir.qamus.app;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.jaldevio.commons.widget.ViewPagerEx;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabSelectListener;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.widget.BaseTabFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    private ViewPagerEx viewPager;
    private PageAdapter pageAdapter;
    private BottomBar bottomBar;

    private OnTabSelectListener tabSelectListener = new OnTabSelectListener() {
        @Override
        public void onTabSelected(int tabId) {
            MainPagerFragment.Page page = MainPagerFragment.Page.fromTabId(tabId);
            // Tab ids with no matching Page are ignored.
            if (page != null) {
                // Skips the call when the pager already shows that page, e.g. when the tab change
                // came from the pager itself.
                if (viewPager.getCurrentItem() != page.ordinal())
                    viewPager.setCurrentItem(page.ordinal());
            }
        }

    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // -1 means no page has been selected yet, so there is no earlier tab to restore.
        private int lastPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // highlight the selected tab and restore the background of the previously selected one
            BottomBarTab tab = bottomBar.getTabWithId(MainPagerFragment.Page.values()[position].getTabId());
            // The tab's own background is kept in its tag so it can be put back when another page
            // is selected.
            tab.setTag(R.id.background, tab.getBackground());
            tab.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.tab_selected_background_color));

            if (lastPosition >= 0) {
                BottomBarTab lastTab = bottomBar.getTabWithId(MainPagerFragment.Page.values()[lastPosition].getTabId());
                // setBackground needs API 16; older devices use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    lastTab.setBackground((Drawable) lastTab.getTag(R.id.background));
                else
                    lastTab.setBackgroundDrawable((Drawable) lastTab.getTag(R.id.background));

            }
            this.lastPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    private Object eventListener = new Object() {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(TermDescriptionView.DictionaryTermPair event) {
            viewPager.setCurrentItem(MainPagerFragment.Page.HOME.ordinal());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewPager);
        // Swiping is off, so pages change only through the bottom bar or code.
        viewPager.setSwipeEnabled(false);
        bottomBar = (BottomBar) findViewById(R.id.bottomBar);


        pageAdapter = new PageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // Keeping as many offscreen pages as there are pages means every page stays alive and
        // keeps its state.
        viewPager.setOffscreenPageLimit(pageAdapter.getCount());
        viewPager.addOnPageChangeListener(pageChangeListener);
        bottomBar.setDefaultTab(R.id.action_home);
        bottomBar.setOnTabSelectListener(tabSelectListener);
        // An automatic check: it stays silent unless an update dialog is due.
        AppUpdater.getInstance().checkForUpdate(this, false);
        EventBus.getDefault().register(eventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventListener);
    }

    private BaseTabFragment currentPage() {
        return pageAdapter.getFragment(viewPager.getCurrentItem());
    }


    @Override
    public void onBackPressed() {
        // handleBackPressed returns false when the page did not use the press.
        if (!currentPage().handleBackPressed()) {
            if (viewPager.getCurrentItem() != MainPagerFragment.Page.HOME.ordinal())
                viewPager.setCurrentItem(MainPagerFragment.Page.HOME.ordinal());
            else
                super.onBackPressed();
        }
    }

    public class PageAdapter extends FragmentPagerAdapter {

        /**
         * Fragments indexed by pager position, filled by both instantiateItem and getFragment.
         */
        private SparseArray<MainPagerFragment> fragments;

        public PageAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<MainPagerFragment>(getCount());
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a re-creation the manager hands back its restored fragment, which the cache
            // must hold instead of a fresh, unattached one.
            MainPagerFragment fragment = (MainPagerFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        public MainPagerFragment getFragment(int position) {
            MainPagerFragment fragment = fragments.get(position);
            if (fragment == null) {
                // Positions map to Page constants in declaration order, e.g. position 0 creates
                // the fragment for Page.values()[0].
                fragment = MainPagerFragment.newInstance(MainPagerFragment.Page.values()[position]);
                fragments.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return MainPagerFragment.Page.values().length;
        }
    }
}
