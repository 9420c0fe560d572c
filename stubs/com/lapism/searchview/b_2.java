// Stand-in for the listener holder of the SearchView library (com.lapism:searchview), which is not served here.
package com.lapism.searchview;

public interface b_2 {

    /**
     * Query listener: a hears a submitted query, b every change of the text.
     */
    interface e {
        boolean a(CharSequence query);

        void b(CharSequence newText);
    }
}
