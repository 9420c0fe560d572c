/*
 * Maps a row of the EntryRelations table: a directed link from entry1 to entry2 with a relation
 * kind and a state. Only TermImpl.findRelated reads this table, through the column name constants,
 * by joining on it rather than by loading these objects. The foreign term fields are not
 * auto-refreshed.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.TermKind;

@DatabaseTable(tableName = "EntryRelations")
class TermRelation extends CachedDao<TermRelation, Integer> {
	/**
	 * These names are used by TermImpl.findRelated in its where clause and join.
	 */
	public static final String ENTRY1 = "EntryId1";
	public static final String ENTRY2 = "EntryId2";
	public static final String RELATION_TYPE = "RelationType";
	@DatabaseField(columnName = "Id", id = true)
	private int id;

	@DatabaseField(columnName = ENTRY1, foreign = true, foreignAutoRefresh = false)
	private TermImpl entry1;

	@DatabaseField(columnName = ENTRY2, foreign = true, foreignAutoRefresh = false)
	private TermImpl entry2;

	/**
	 * ENUM_INTEGER stores the enum's ordinal, so reordering the TermKind constants changes what
	 * the stored numbers mean.
	 */
	@DatabaseField(columnName = RELATION_TYPE, dataType = DataType.ENUM_INTEGER)
	private TermKind relationType;

	@DatabaseField(columnName = "RelationState", dataType = DataType.ENUM_INTEGER)
	private RelationState relationState;

	/**
	 * Stored by ordinal, so the order here maps stored values as 0 UNKNOWN, 1 INNER and 2 OUTER;
	 * getName returns the constant's name and does not use the context.
	 */
	enum RelationState {
		UNKNOWN, INNER, OUTER;
		public String getName(Context context) {
			return this.toString();
		}
	}
}
