/*
 * Shows the introduction as a pager with one fragment for each IntroPage constant, in declaration
 * order. Swiping is turned off, so the user moves through the pages only with the left and right
 * buttons. A shared click listener moves the pager one page back or forward. A right click on the
 * last page opens MainActivity, records the intro as visited in AppSettings and finishes this
 * activity. A page-change listener hides the left button on the first page, and the inner adapter
 * creates each page's fragment on first request and caches it by position.
 */
package calrolin.ir.qamus.app.introduction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.jaldevio.commons.widget.ViewPagerEx;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.app.BaseActivity;
import calrolin.ir.qamus.app.MainActivity;

public class IntroActivity extends BaseActivity {

    private ViewPagerEx pager;
    private IntroPagerAdapter pagerAdapter;
    private View leftButton;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_intro);
        pager = (ViewPagerEx) findViewById(R.id.intro_viewpager);
        // Swiping is disabled so the page changes only through the buttons, which keeps leaving
        // the intro inside the right button's handler.
        pager.setSwipeEnabled(false);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        findViewById(R.id.btn_right).setOnClickListener(clickListener);
        leftButton = findViewById(R.id.btn_left);
        leftButton.setOnClickListener(clickListener);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // INVISIBLE rather than GONE keeps the button's space in the layout. For example,
                // selecting position 0 hides it and selecting position 1 shows it again.
                leftButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int curItem = pager.getCurrentItem();
            switch (v.getId()) {
                case R.id.btn_left:
                    // Stops the pager from stepping back past page 0.
                    if (curItem > 0) {
                        pager.setCurrentItem(curItem - 1);
                    }
                    break;
                case R.id.btn_right:
                    // With three pages getCount() is 3, so positions 0 and 1 advance, and position
                    // 2 falls to the else branch that leaves the intro.
                    if (curItem < pagerAdapter.getCount() - 1) {
                        pager.setCurrentItem(curItem + 1);
                    } else {
                        Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                        startActivity(intent);
                        AppSettings.getInstance().setIntroVisited();
                        finish();
                    }
                    break;
            }
        }
    };

    public class IntroPagerAdapter extends FragmentPagerAdapter {

        /**
         * Cache of the fragments created so far, keyed by page position and sized to the page
         * count.
         */
        private SparseArray<IntroFragment> fragments;

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<>(getCount());
        }

        public IntroFragment getFragment(int position) {
            IntroFragment fragment = fragments.get(position);
            if (fragment == null) {
                // The position maps straight to the enum constant with the same ordinal, so it
                // must be below getCount().
                fragment = IntroFragment.newInstance(IntroPage.values()[position]);
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return IntroPage.values().length;
        }
    }
}
