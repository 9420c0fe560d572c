// Stand-in for the BottomBar library's BottomBar view (com.roughike:bottom-bar), which is not served here.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import calrolin.ir.qamus.app.MainPagerFragment;

/**
 * A row of tabs, one per main page, made when the bar is inflated. A tap on a tab selects it and
 * reports its id.
 */
public class BottomBar extends LinearLayout {

    private int selectedTabId;
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (MainPagerFragment.Page page : MainPagerFragment.Page.values()) {
            BottomBarTab tab = new BottomBarTab(context, page.getTabId());
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDefaultTab(v.getId());
                    if (listener != null)
                        listener.onTabSelected(v.getId());
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setDefaultTab(int tabId) {
        selectedTabId = tabId;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(getChildAt(i).getId() == tabId);
    }

    /**
     * The listener hears the selected tab at once, then every tap.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        listener.onTabSelected(selectedTabId);
    }

    public BottomBarTab getTabWithId(int tabId) {
        return (BottomBarTab) findViewById(tabId);
    }
}
