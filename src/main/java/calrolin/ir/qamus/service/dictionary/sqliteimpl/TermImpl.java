/*
 * Maps a row of the Entries table: a dictionary term with its volume and page, a full and a
 * simplified title, its start letter and a sort order. getDescriptions and findRelated each run a
 * new query on the term's connection, the second joining through EntryRelations to reach related
 * terms. TermMapper builds instances from a cursor for the CursorList in DictionaryImpl.getTerms
 * and attaches the DAO those two queries need. A SQLException in either query gives an empty list
 * without printing.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import calrolin.ir.qamus.data.CursorList;
import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.Description;
import calrolin.ir.qamus.service.dictionary.Location;
import calrolin.ir.qamus.service.dictionary.TermKind;

@DatabaseTable(tableName = "Entries")
class TermImpl extends CachedDao<TermImpl, Integer> implements Location {
	public static final String LITERAL_ORDER_FIELD_NAME = "LiteralOrder";

	@DatabaseField(columnName = "Id", id = true)
	private int id;

	/**
	 * Matched by DictionaryImpl.findTermByCommonId and returned by getTermName.
	 */
	@DatabaseField(columnName = "CommonEntryId")
	private int uniqueId;

	@DatabaseField(columnName = "Title")
	private String title;

	/**
	 * Searched with LIKE by DictionaryImpl.findTermByPrefix.
	 */
	@DatabaseField(columnName = "SimpleTitle", index = true, indexName = "Entries_SimpleTitle_idx")
	private String simpleTitle;

	@DatabaseField(columnName = "VolumeNumber")
	private int volumeNumber;

	@DatabaseField(columnName = "PageNumber")
	private int pageNumber;

	@DatabaseField(columnName = "StartLetter", index = true, indexName = "Entries_StartLetter_idx")
	private String startLetter;

	/**
	 * Sort key used in SQL by getTerms and findTermByPrefix.
	 */
	@DatabaseField(columnName = LITERAL_ORDER_FIELD_NAME, index = true, indexName = "Entries_LiteralOrder_idx")
	private int literalOrder;

	public int getId() {
		return id;
	}

	@Override
	public int getTermName() {
		return uniqueId;
	}

	@Override
	public String getTitle(boolean isSimple) {
		return isSimple ? simpleTitle : title;
	}

	@Override
	public int getVolume() {
		return volumeNumber;
	}

	@Override
	public int getPage() {
		return pageNumber;
	}

	@Override
	public String getStartLetter() {
		return startLetter;
	}

	@Override
	public List<? extends Description> getDescriptions() {
		List<? extends Description> descriptions;
		try {
			Dao<DescriptionImpl, Integer> descriptionDao = DaoManager
					.createDao(getDao().getConnectionSource(),
							DescriptionImpl.class);
			descriptions = descriptionDao.queryBuilder().where()
					.eq("EntryId", this).query();
		} catch (SQLException e) {
			descriptions = Collections.emptyList();
		}
		return descriptions;
	}

	@Override
	public List<? extends Location> findRelated(TermKind termKind) {
		List<? extends Location> terms;
		try {
			Dao<TermImpl, Integer> termDao = DaoManager.createDao(getDao()
					.getConnectionSource(), TermImpl.class);
			// Selects the terms whose Id is EntryId2 of a relation with this term as EntryId1. For
			// example, with relations 5→8 of kind A and 5→9 of kind B, term 5 asked for kind A
			// gives term 8, and a null kind gives both 8 and 9.
			QueryBuilder<TermRelation, Integer> relationQb = DaoManager
					.<Dao<TermRelation, Integer>, TermRelation>createDao(getDao().getConnectionSource(),
							TermRelation.class).queryBuilder();
			Where<TermRelation, Integer> relationWhere = relationQb.where();
			// Compared by the plain id value against the foreign column EntryId1.
			relationWhere.eq(TermRelation.ENTRY1, getId());
			if (termKind != null) {
				relationWhere.and().eq(TermRelation.RELATION_TYPE, termKind);
			}
			terms = termDao.queryBuilder()
					.join("Id", TermRelation.ENTRY2, relationQb).query();
		} catch (SQLException se) {
			terms = Collections.emptyList();
		}
		return terms;
	}

	static class TermMapper implements CursorList.RowMapper<TermImpl> {
		Dao<TermImpl, Integer> dao;

		public TermMapper(Dao<TermImpl, Integer> dao) {
			this.dao = dao;
		}

		@Override
		public TermImpl mapRow(Cursor cursor, int i) {
			TermImpl term = new TermImpl();
			cursor.moveToPosition(i);
			term.id = cursor.getInt(cursor.getColumnIndex("Id"));
			term.uniqueId = cursor.getInt(cursor
					.getColumnIndex("CommonEntryId"));
			term.title = cursor.getString(cursor.getColumnIndex("Title"));
			term.simpleTitle = cursor
					.getString(cursor.getColumnIndex("SimpleTitle"));
			term.volumeNumber = cursor.getInt(cursor
					.getColumnIndex("VolumeNumber"));
			term.pageNumber = cursor.getInt(cursor
					.getColumnIndex(PageImpl.PAGE_NUMBER_FIELD_NAME));
			term.startLetter = cursor.getString(cursor
					.getColumnIndex("StartLetter"));

			// Without the DAO, getDescriptions and findRelated on a mapped term could not reach
			// the database.
			term.setDao(dao);
			return term;
		}
	}
}
