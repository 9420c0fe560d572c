// Stand-in for the listener holder of the SearchView library (com.lapism:searchview), which is not served here.
package com.lapism.searchview;

public interface Search {

    /**
     * Query listener: onQueryTextSubmit hears a submitted query, onQueryTextChange every change of the text.
     */
    interface OnQueryTextListener {
        boolean onQueryTextSubmit(CharSequence query);

        void onQueryTextChange(CharSequence newText);
    }
}
