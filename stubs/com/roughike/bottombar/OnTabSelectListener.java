// Stand-in for the BottomBar library's OnTabSelectListener (com.roughike:bottom-bar), which is not served here.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
