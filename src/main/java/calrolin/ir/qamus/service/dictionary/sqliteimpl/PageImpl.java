/*
 * Maps a row of the Contents table: one page, identified by volume and page number, whose text is
 * stored compressed together with its length. getName decompresses that text on its first call,
 * through the DictionaryImpl found from the DAO's connection source, caches it, and wraps it in a
 * content_root element. getSerialNo gives the page's offset from the first stored row. PageMapper
 * builds instances straight from a cursor for the CursorList in DictionaryImpl.getPages and
 * attaches the DAO so these later lookups can reach the database.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import calrolin.ir.qamus.data.CursorList;
import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.Headword;

@DatabaseTable(tableName = "Contents")
class PageImpl extends CachedDao<PageImpl, Integer> implements Headword {
	/**
	 * Shared column name, used by queries in DictionaryImpl and by both row mappers.
	 */
	public static final String PAGE_NUMBER_FIELD_NAME = "PageNumber";

	@DatabaseField(columnName = "Id", id = true)
	private int id;

	@DatabaseField(columnName = "VolumeNumber")
	private int volumeNumber;

	@DatabaseField(columnName = PAGE_NUMBER_FIELD_NAME, index = true)
	private int pageNumber;

	@DatabaseField(columnName = "PageContent", dataType = DataType.BYTE_ARRAY)
	private byte[] pageContent;

	/**
	 * Passed as len to DictionaryImpl.decompress along with pageContent.
	 */
	@DatabaseField(columnName = "ContentLen")
	private int contentLen;

	/**
	 * Not a column; caches the decompressed text after the first getName call.
	 */
	private String content;

	/**
	 * Row id. getSerialNo counts positions from it, since getVolumeNo gives the volume number.
	 */
	int getId() {
		return id;
	}

	@Override
	public int getVolumeNo() {
		return volumeNumber;
	}

	@Override
	public int getPageNo() {
		return pageNumber;
	}

	private PageImpl getFirstPage() throws SQLException {
		// Has no ordering, so it takes the first row that the unordered query returns.
		return getDao().queryBuilder().queryForFirst();
	}

	// Position of this page relative to the first stored page.
	@Override
	public int getSerialNo() {
		int index;
		try {
			// Counts from the first row's id; for example, if the first row has id 101, the row
			// with id 105 gives 4. If the query fails, the raw id is returned instead.
			index = getId() - getFirstPage().getId();
		} catch (SQLException e) {
			index = getId();
		}
		return index;
	}

	@Override
	public String getName(Context context) {
		if (content == null) {
			content = DictionaryImpl.findByConnection(getDao().getConnectionSource())
					.decompress(context, pageContent, contentLen);
		}
		// The content_root wrapper is added on every call, while the cached content is kept
		// unwrapped.
		return "<content_root>" + content + "</content_root>";
	}

	static class PageMapper implements CursorList.RowMapper<PageImpl> {

		Dao<PageImpl, Integer> dao;

		public PageMapper(Dao<PageImpl, Integer> dao) {
			this.dao = dao;
		}

		@Override
		public PageImpl mapRow(Cursor cursor, int i) {
			PageImpl page = new PageImpl();
			// The cursor is moved to row i before reading, and each column is found by name on
			// every call.
			cursor.moveToPosition(i);
			page.id = cursor.getInt(cursor.getColumnIndex("Id"));
			page.volumeNumber = cursor.getInt(cursor.getColumnIndex("VolumeNumber"));
			page.pageNumber = cursor.getInt(cursor
					.getColumnIndex(PageImpl.PAGE_NUMBER_FIELD_NAME));
			page.pageContent = cursor.getBlob(cursor.getColumnIndex("PageContent"));
			page.contentLen = cursor.getInt(cursor.getColumnIndex("ContentLen"));
			// The DAO lets getName and getSerialNo on mapped pages query the database later.
			page.setDao(dao);
			return page;
		}
	}
}
