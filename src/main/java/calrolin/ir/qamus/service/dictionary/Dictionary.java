/*
 * Defines read access to one dictionary: its id, texts and two languages, and an icon. It also
 * gives creators filtered by role and the table of contents as Node roots or a flat list. Pages
 * are Headword items, found by volume and page or iterated. Terms are Location items, found by id
 * or prefix, or counted per letter.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface Dictionary {

    int getId();
    String getTitle();
    String getSummary();
    String getAbout();

    Language getFirstLanguage();
    Language getSecondLanguage();

    Bitmap getIcon(Context context);

    List<? extends Creator> findCreators(CreatorRole... roles);

    List<? extends Node> getTocRoots();
    List<? extends Node> getAllToc();

    Node findTocEntry(int volume, int page);

    int countPages();
    Iterator<? extends Headword> pageIterator();
    Headword findPage(int volume, int page);
    List<? extends Headword> getPages();

    List<? extends Location> getTerms();

    Location findTermByCommonId(int name);
    Location findTermByPrefix(String prefix);
    Map<String, Integer> countTermsByLetter();
}
