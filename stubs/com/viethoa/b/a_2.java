// Stand-in for the alphabet item of the fast scroller library (com.viethoa:recyclerviewfastscroller), which is not served here.
package com.viethoa.b;

/**
 * A letter of the fast scroller: the list position of its first row, its text, and whether it is
 * the current letter.
 */
public class a_2 {
    public int a;
    public String b;
    public boolean c;

    public a_2(int position, String letter, boolean selected) {
        a = position;
        b = letter;
        c = selected;
    }
}
