package calrolin.ir.qamus.util;

public class StringComparator {

    public static int compareStrings(String word1, String word2) {
        return 0;
    }

    public static int compareTexts(String text1, String text2) {
        return 0;
    }

    public static int compareSequences(String s1, String s2) {
        return 0;
    }
}
