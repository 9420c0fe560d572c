// Stand-in for the alphabet item of the fast scroller library (com.viethoa:recyclerviewfastscroller), which is not served here.
package com.viethoa.models;

/**
 * A letter of the fast scroller: the list position of its first row, its text, and whether it is
 * the current letter.
 */
public class AlphabetItem {
    public int position;
    public String word;
    public boolean isActive;

    public AlphabetItem(int position, String word, boolean isActive) {
        this.position = position;
        this.word = word;
        this.isActive = isActive;
    }
}
