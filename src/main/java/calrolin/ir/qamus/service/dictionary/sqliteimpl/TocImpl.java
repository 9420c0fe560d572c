/*
 * Maps a row of the ContentIndexes table as one node of a table-of-contents tree, holding a title,
 * a volume and page, and a foreign parent. getParent calls refreshIfStale on the parent reference
 * before returning it, and the depth walk relies on getParent. getChildren queries the rows whose
 * ParentId is this node once and then caches them, and the child count, child lookups and leaf
 * test all go through that cache. equals compares ids only, so indexOfChild finds separately
 * loaded instances of the same row.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.Node;

@DatabaseTable(tableName = "ContentIndexes")
class TocImpl extends CachedDao<TocImpl, Integer> implements Node {
	@DatabaseField(columnName = "Id", id = true)
	private int id;

	@DatabaseField(columnName = "VolumeNumber")
	private int volumeNumber;

	@DatabaseField(columnName = "PageNumber")
	private int pageNumber;

	@DatabaseField(columnName = "Title")
	private String title;

	/**
	 * Not auto-refreshed, so the parent is loaded without its other columns; getParent calls
	 * refreshIfStale on it first.
	 */
	@DatabaseField(columnName = "ParentId", foreign = true, foreignAutoRefresh = false)
	private TocImpl parent;

	public Node getParentToc() {
		return getParent();
	}

	@Override
	public String getText() {
		return title;
	}

	public TocImpl getParent() {
		if (parent != null)
			parent.refreshIfStale();
		return parent;
	}

	@Override
	public int getDepth() {
		// A root has depth 0 and its child depth 1; each step loads one more parent.
		int depth = 0;
		TocImpl node = this;
		while (!node.isRoot()) {
			node = node.getParent();
			depth++;
		}
		return depth;
	}

	@Override
	public int getChildCount() {
		return getChildren().size();
	}

	@Override
	public Node getChildAt(int index) {
		Node child;
		try {
			// An out-of-range index gives null rather than throwing.
			child = getChildren().get(index);
		} catch (Exception e) {
			child = null;
		}
		return child;
	}

	/**
	 * Filled once by getChildren and never reloaded; a failed query is cached as an empty list.
	 */
	private transient List<TocImpl> children;

	@Override
	public List<? extends Node> getChildren() {
		if (children == null) {
			try {
				children = getDao().queryBuilder().where()
						.eq("ParentId", this).query();
			} catch (SQLException e) {
				children = Collections.emptyList();
			}
		}
		return children;
	}

	@Override
	public int indexOfChild(Node child) {
		return getChildren().indexOf(child);
	}

	private boolean isRoot() {
		return getParent() == null;
	}

	@Override
	public boolean isLeaf() {
		// Triggers the children query if it has not run yet.
		return getChildCount() <= 0;
	}

	@Override
	public int getVolumeNumber() {
		// Called before reading, since a node obtained as a parent may hold only its id.
		refreshIfStale();
		return volumeNumber;
	}

	@Override
	public int getPageNumber() {
		refreshIfStale();
		return pageNumber;
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the row id, so two objects read separately for the same row are equal.
		return o != null && o instanceof TocImpl && ((TocImpl) o).id == id;
	}

	@Override
	public String toString() {
		return getText();
	}
}
