/*
 * Positions a SearchView inside a CoordinatorLayout relative to an AppBarLayout sibling. The app
 * bar is declared a dependency, and during that check the search view is raised one Z unit above
 * it. On every app bar change the search view is translated to just below the app bar's
 * language_view. Any other sibling is handled by the base Behavior. The child is cast to
 * SearchView, so attaching this behavior to another view type throws ClassCastException.
 */
package calrolin.ir.qamus.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lapism.searchview.widget.SearchView;

import calrolin.ir.almonjed.R;

public class SearchBehaviorEx extends CoordinatorLayout.Behavior {

    /**
     * Z is set as a side effect each time CoordinatorLayout checks dependencies, e.g. an app bar
     * at Z 8 puts the search view at 9.
     */
    public boolean layoutDependsOnAppBar(CoordinatorLayout coordinatorLayout, SearchView searchView, View dependency) {
        boolean handled = false;

        if (dependency instanceof AppBarLayout) {
            // keep the search view above the app bar
            float elevation = ViewCompat.getZ(dependency) + 1f;
            ViewCompat.setZ(searchView, elevation);
            handled = true;
        } else
            handled = super.layoutDependsOn(coordinatorLayout, searchView, dependency);
        return handled;
    }


    public SearchBehaviorEx() {
        super();
    }

    /**
     * CoordinatorLayout calls this constructor when the behavior is named in a layout_behavior XML
     * attribute.
     */
    public SearchBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return layoutDependsOnAppBar(parent, (SearchView) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, @NonNull View child, View dependency) {
        return alignBelowAppBar(parent, (SearchView) child, dependency);
    }

    /**
     * getBottom of language_view is measured from its parent, so adding the app bar's top places
     * the search view at that view's bottom edge when it is a direct child of the app bar. For
     * example, a top of -40 after scrolling and a bottom of 120 give translationY 80. Returning
     * true reports that the child moved.
     */
    public boolean alignBelowAppBar(CoordinatorLayout coordinatorLayout, @NonNull SearchView child, View dependency) {
        boolean handled = false;
        if (dependency instanceof AppBarLayout) {
            View languageView = dependency.findViewById(R.id.language_view);
            int translate = dependency.getTop() + languageView.getBottom();
            child.setTranslationY(translate);
            handled = true;
        }  else
            handled = super.onDependentViewChanged(coordinatorLayout, child, dependency);

        return handled;
    }
}
