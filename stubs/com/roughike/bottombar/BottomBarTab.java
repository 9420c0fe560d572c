// Stand-in for the BottomBar library's BottomBarTab (com.roughike:bottom-bar), which is not served here.
package com.roughike.bottombar;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tab of a {@link BottomBar}; its view id is the tab id.
 */
public class BottomBarTab extends TextView {

    BottomBarTab(Context context, int id) {
        super(context);
        setId(id);
        setGravity(Gravity.CENTER);
        // the title is the string named like the tab id (action_home and so on), when there is one
        int title = getResources().getIdentifier(getResources().getResourceEntryName(id), "string", context.getPackageName());
        if (title != 0)
            setText(title);
    }
}
