/*
 * Tracks which nodes of a table-of-contents tree are expanded and maps list positions to the nodes
 * currently visible. Roots come from the list given to the constructor, and children are reached
 * through each Node. Expansion is the lowest bit of an int kept per node in a map, and count
 * caches how many rows are visible, adjusted by expand and collapse and rebuilt by recount. Rows
 * follow a pre-order walk, nextVisible, that descends only into expanded nodes.
 */
package calrolin.ir.qamus.app.book;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import calrolin.ir.qamus.service.dictionary.Node;

public class TocExpansionState {

    /**
     * Defaults to an empty list; setItems keeps the current list when given null or an empty one.
     */
    List<? extends Node> items = Collections.emptyList();
    /**
     * Number of visible rows: all roots plus the visible descendants of each expanded root.
     */
    int count;
    HashMap<Node, Integer> expandedStates = new HashMap<>();


    public TocExpansionState(List<? extends Node> items) {
        setItems(items);
    }

    public boolean collapse(Node item) {
        if (!item.isLeaf()) {
            // Subtracts before the flag is cleared, since countVisible returns 0 for a collapsed
            // node; collapsing a node already collapsed subtracts 0.
            count -= countVisible(item);

            int state = getState(item, false) & (~1);
            expandedStates.put(item, state);

            return true;
        }

        return false;
    }

    public boolean expand(Node item) {
        // An expanded node's rows are already counted.
        if (!item.isLeaf() && !isExpanded(item)) {

            // Sets the flag before counting so countVisible sees the node as expanded; e.g. a node
            // with 3 leaf children adds 3.
            int state = getState(item, true) | 1;

            expandedStates.put(item, state);
            count += countVisible(item);

            return true;
        }

        return false;
    }

    public void expandAll() {

        // Each non-leaf is expanded before nextVisible is asked for the following node, so the
        // walk descends into it and reaches every node of the tree.
        Node item = items.get(0);

        while (item != null) {
            if (!item.isLeaf()) {
                expand(item);
            }
            item = nextVisible(item);
        }
    }

    public Node nextSibling(Node item) {
        int selfIndex = -1;
        Node parent = item.getParent();
        if (parent == null) {
            // Roots have no parent, so their siblings come from the root list.
            selfIndex = items.indexOf(item);
            if ((selfIndex >= 0) && (selfIndex <= items.size() - 2))
                return items.get(selfIndex + 1);
        } else {
            selfIndex = parent.indexOfChild(item);
            if ((selfIndex >= 0) && (selfIndex <= parent.getChildCount() - 2))
                return parent.getChildAt(selfIndex + 1);
        }
        return null;
    }

    public Node nextVisible(Node item) {
        Node next = null;
        Node parent;
        // An expanded node's first child comes next; otherwise the walk climbs ancestors until one
        // has a following sibling, returning null past the last row.
        if (!item.isLeaf() && isExpanded(item))
            next = item.getChildAt(0);
        else {
            parent = item;
            while (parent != null) {
                next = nextSibling(parent);
                if (next != null)
                    break;
                parent = parent.getParent();
            }
        }
        return next;
    }

    protected int getState(Node item, boolean isRoot) {
        return expandedStates.containsKey(item) ? expandedStates.get(item) : 0;
    }

    public Node getItem(int position) {
        return getItemFrom(items.get(0), position);
    }

    public Node getItemFrom(Node item, int position) {
        // The bound is the total visible count even when the walk starts from a node other than
        // the first root.
        if ((position < 0) || (position >= getCount()))
            return null;
        Node iterator = item;
        // Walks one step per position from the start node, so lookup time grows with the position.
        for (int i = 0; i != position && iterator != null; i++) {
            iterator = nextVisible(iterator);
        }

        return iterator;
    }


    public boolean isExpanded(Node item) {
        // Leaves are never expanded, whatever their stored state.
        return !item.isLeaf() && ((getState(item, false) & 1) > 0);
    }

    protected final void recount() {
        // Starts from the number of roots, so with nothing expanded the count is just
        // items.size().
        int count = items.size();
        for (Node node : items) {
            if (!node.isLeaf()) {
                count += countVisible(node);
            }
        }
        this.count = count;
    }

    public final void setItems(List<? extends Node> items) {
        if (items != null && !items.isEmpty())
            this.items = items;
        recount();
    }


    public int getCount() {
        return count;
    }

    public int countVisible(Node item) {
        int count = 0;
        // Counts the direct children plus, recursively, the rows under expanded children; e.g. an
        // expanded node with 3 children, one of them expanded with 2 leaves, gives 5.
        if (isExpanded(item)) {
            count = item.getChildCount();
            for (Node node : item.getChildren()) {
                if (!node.isLeaf()) {
                    count += countVisible(node);
                }
            }
        }
        return count;
    }


}
