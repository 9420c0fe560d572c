/*
 * Defines a table-of-contents tree node with a parent, children, depth and text, and the volume
 * and page it points to.
 */
package calrolin.ir.qamus.service.dictionary;

import java.util.List;

public interface Node {

    Node getParent();
    List<? extends Node> getChildren();
    int getChildCount();
    Node getChildAt(int index);
    boolean isLeaf();
    int indexOfChild(Node child);

    String getText();
    int getVolumeNumber();

    int getPageNumber();
    int getDepth();
}
