/*
 * Describes a term's place by volume and page, with its int term name, title, start letter,
 * descriptions and related terms of a given TermKind.
 */
package calrolin.ir.qamus.service.dictionary;

import java.util.List;

public interface Location {

    int getVolume();
    int getPage();

    int getTermName();
    String getTitle(boolean isSimple);

    String getStartLetter();
    List<? extends Description> getDescriptions();

    List<? extends Location> findRelated(TermKind kind);
}
