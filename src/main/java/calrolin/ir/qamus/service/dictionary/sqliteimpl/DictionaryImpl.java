/*
 * Maps the single row of a SQLite dictionary database's Dictionary table and answers reads of
 * pages, table-of-contents nodes, terms and creators from that same database, each through an
 * ORMLite DAO created on the row's own connection source. The static open method builds one
 * DatabaseHelper per database name and records it both by name and by connection source. Entity
 * classes later call findByConnection with their DAO's connection to get back to this row, so that
 * decompress can unpack page text with the key that decryptKey decrypts once. Query methods catch
 * SQLException, print it, and return an empty list, zero or null instead of throwing. getPages and
 * getTerms hand their open cursor to a CursorList with a row mapper rather than building every
 * object here.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.github.luben.zstd.Security;
import com.github.luben.zstd.Zstd;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import calrolin.ir.qamus.data.CursorList;
import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.Creator;
import calrolin.ir.qamus.service.dictionary.CreatorRole;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Headword;
import calrolin.ir.qamus.service.dictionary.Language;
import calrolin.ir.qamus.service.dictionary.Location;
import calrolin.ir.qamus.service.dictionary.Node;
import calrolin.ir.qamus.util.PersianLocale;

@DatabaseTable(tableName = "Dictionary")
public class DictionaryImpl extends CachedDao<DictionaryImpl, Integer> implements
		Dictionary {

	/**
	 * Keyed by database name; open looks here first, so a second open of the same name reuses the
	 * helper and its dictionary instead of opening the file again.
	 */
	private static Map<String, DatabaseHelper> helpersByName = new HashMap<String, DictionaryImpl.DatabaseHelper>();
	/**
	 * Lets findByConnection go from an entity's connection source back to its helper; open fills
	 * it in the same step as helpersByName.
	 */
	private static Map<ConnectionSource, DatabaseHelper> helpersByConnection = new HashMap<ConnectionSource, DictionaryImpl.DatabaseHelper>();
	private static Map<Dictionary, TermImpl> termCache = new HashMap<Dictionary, TermImpl>();

	@DatabaseField(columnName = "Id", id = true)
	private int id;

	@DatabaseField(columnName = "Title")
	private String title;

	@DatabaseField(columnName = "PublishNo")
	private int publishNo;

	@DatabaseField(columnName = "FirstSideLanguage", dataType = DataType.ENUM_INTEGER)
	private Language firstLanguage;

	@DatabaseField(columnName = "LastSideLanguage", dataType = DataType.ENUM_INTEGER)
	private Language secondLanguage;

	@DatabaseField(columnName = "Abstract")
	private String summary;

	@DatabaseField(columnName = "About")
	private String about;

	@DatabaseField(columnName = "Photo", dataType = DataType.BYTE_ARRAY)
	private byte[] photoData;

	/**
	 * Stored encrypted; decryptKey turns it into the bytes that decompress passes to
	 * Zstd.decompress.
	 */
	@DatabaseField(columnName = "Key", dataType = DataType.BYTE_ARRAY)
	private byte[] key;
	/**
	 * Not a column; filled by the first decryptKey call and reused after that.
	 */
	private byte[] decryptedKey;
	/**
	 * Transient cache for getIcon, so the drawable is looked up and decoded at most once after a
	 * successful lookup.
	 */
	private transient Bitmap icon;

	/**
	 * Instances come only from ORMLite queries, which create them through this no-argument
	 * constructor.
	 */
	private DictionaryImpl() {
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Language getFirstLanguage() {
		return firstLanguage;
	}

	@Override
	public Language getSecondLanguage() {
		return secondLanguage;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public String getAbout() {
		return about;
	}

	@Override
	public Bitmap getIcon(Context context) {
		if (icon == null) {
			try {
				// The drawable name is built from the row id, so a dictionary with id 7 looks for
				// a drawable named dictionary7 in the app's own package.
				int id = context.getResources().getIdentifier(
						"dictionary" + getId(), "drawable",
						context.getPackageName());
				icon = BitmapFactory.decodeResource(context.getResources(), id);
			} catch (Exception e) {
			}
		}
		return icon;
	}

	// Decrypts the stored key once; falls back to a dummy key on failure.
	private byte[] decryptKey(Context context) {
		if (decryptedKey == null) {
			try {
				// The failure fallback is cached as well, so a failed decryption is not attempted
				// again for this instance.
				decryptedKey = com.github.luben.zstd.KeyDecryptor.decrypt(Security.getIV(context),
						Security.getKey(context), key);
			} catch (Exception e) {
				decryptedKey = "invalid key".getBytes();
			}
		}
		return decryptedKey;
	}

	@Override
	public List<? extends Creator> findCreators(CreatorRole... roles) {
		List<CreatorImpl> creatorList;
		try {
			// A new DAO is created on every call, using this dictionary's connection source.
			QueryBuilder<CreatorImpl, Integer> qb = DaoManager.<Dao<CreatorImpl, Integer>, CreatorImpl>createDao(
					getDao().getConnectionSource(), CreatorImpl.class)
					.queryBuilder();
			// Passing null, rather than no roles, skips the join and returns every creator.
			if (roles != null) {
				QueryBuilder<CreatorRoleImpl, Integer> roleQb = DaoManager
						.<Dao<CreatorRoleImpl, Integer>, CreatorRoleImpl>createDao(getDao().getConnectionSource(),
								CreatorRoleImpl.class).queryBuilder();
				roleQb.where().in("Role", roles);
				// The join keeps only creators that have a CreatorRole row whose Role is one of
				// the given roles.
				qb.join(roleQb);
			}
			creatorList = qb.query();
		} catch (SQLException se) {
			se.printStackTrace();
			creatorList = Collections.emptyList();
		}
		return creatorList;
	}

	@Override
	public List<? extends Node> getTocRoots() {
		List<TocImpl> rootList;
		try {
			// Root entries are the table-of-contents rows with no ParentId.
			rootList = DaoManager.createDao(getDao().getConnectionSource(),
					TocImpl.class).queryBuilder().where().isNull("ParentId")
					.query();
		} catch (SQLException se) {
			se.printStackTrace();
			rootList = Collections.emptyList();
		}
		return rootList;
	}

	@Override
	public List<? extends Node> getAllToc() {
		List<TocImpl> allNodes;
		try {
			allNodes = DaoManager.createDao(getDao().getConnectionSource(),
					TocImpl.class).queryForAll();
		} catch (SQLException se) {
			se.printStackTrace();
			allNodes = Collections.emptyList();
		}
		return allNodes;
	}

	@Override
	public Node findTocEntry(int volumeNumber, int pageNumber) {
		Node node;
		try {
			// Finds the entry that covers a page: the one in that volume with the highest page
			// number not above pageNumber. For example, with volume 1 entries at pages 10 and 25,
			// page 20 gives the entry at page 10. The result is null if no entry starts at or
			// before the page.
			node = DaoManager.createDao(getDao().getConnectionSource(),
					TocImpl.class).queryBuilder()
					.orderBy(PageImpl.PAGE_NUMBER_FIELD_NAME, false).where()
					.eq("VolumeNumber", volumeNumber).and()
					.le(PageImpl.PAGE_NUMBER_FIELD_NAME, pageNumber)
					.queryForFirst();
		} catch (SQLException se) {
			se.printStackTrace();
			node = null;
		}
		return node;
	}

	@Override
	public int countPages() {
		int count;
		try {
			// countOf returns a long, which is narrowed to int here.
			count = (int) DaoManager.createDao(getDao().getConnectionSource(),
					PageImpl.class).countOf();
		} catch (SQLException se) {
			se.printStackTrace();
			count = 0;
		}
		return count;
	}

	@Override
	public Iterator<? extends Headword> pageIterator() {
		CloseableIterator<PageImpl> headwordIterator;
		try {
			Dao<PageImpl, Integer> pageDao = DaoManager.createDao(getDao()
					.getConnectionSource(), PageImpl.class);
			// The returned iterator keeps a database cursor open until it is closed; the result is
			// null if building the query fails.
			headwordIterator = pageDao.iterator(pageDao.queryBuilder()
					.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			headwordIterator = null;
		}
		return headwordIterator;
	}

	@Override
	public List<? extends Headword> getPages() {
		List<PageImpl> allPages;
		try {
			Dao<PageImpl, Integer> pageDao = DaoManager.createDao(getDao()
					.getConnectionSource(), PageImpl.class);
			// This iterator is not closed here, because its raw cursor is handed to the
			// CursorList, which reads rows from it through PageMapper.
			CloseableIterator<PageImpl> headwordIterator = pageDao
					.iterator(pageDao.queryBuilder().prepare());
			AndroidDatabaseResults rawResults = (AndroidDatabaseResults) headwordIterator
					.getRawResults();
			Cursor cursor = rawResults.getRawCursor();
			allPages = new CursorList<PageImpl>(cursor, new PageImpl.PageMapper(pageDao));
		} catch (SQLException se) {
			se.printStackTrace();
			allPages = Collections.emptyList();
		}
		return allPages;
	}

	@Override
	public Headword findPage(int volumeNumber, int pageNumber) {
		Headword headword;
		try {
			headword = DaoManager.createDao(getDao().getConnectionSource(),
					PageImpl.class).queryBuilder().where()
					.eq("VolumeNumber", volumeNumber).and()
					.eq(PageImpl.PAGE_NUMBER_FIELD_NAME, pageNumber)
					.queryForFirst();
		} catch (SQLException se) {
			se.printStackTrace();
			headword = null;
		}
		return headword;
	}

	@Override
	public List<? extends Location> getTerms() {
		List<TermImpl> allTerms;
		try {
			Dao<TermImpl, Integer> termDao = DaoManager.createDao(getDao()
					.getConnectionSource(), TermImpl.class);
			// Terms are ordered by LiteralOrder ascending, so a position in the returned list
			// follows that order.
			CloseableIterator<TermImpl> termIterator = termDao
					.iterator(termDao.queryBuilder()
							.orderBy(TermImpl.LITERAL_ORDER_FIELD_NAME, true)
							.prepare());
			AndroidDatabaseResults rawResults = (AndroidDatabaseResults) termIterator
					.getRawResults();
			Cursor cursor = rawResults.getRawCursor();
			allTerms = new CursorList<TermImpl>(cursor, new TermImpl.TermMapper(termDao));
		} catch (SQLException se) {
			se.printStackTrace();
			allTerms = Collections.emptyList();
		}
		return allTerms;
	}

	@Override
	public Location findTermByCommonId(int commonTermId) {
		TermImpl term;
		try {
			// Returns the first term with that CommonEntryId, or null if there is none or the
			// query fails.
			term = DaoManager.createDao(getDao().getConnectionSource(),
					TermImpl.class).queryBuilder().where()
					.eq("CommonEntryId", commonTermId)
					.queryForFirst();
		} catch (SQLException se) {
			se.printStackTrace();
			term = null;
		}
		return term;
	}

	@Override
	public Map<String, Integer> countTermsByLetter() {
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		try {
			// Builds one result row per StartLetter holding its count, ordered with the LOCALIZED
			// collation, which follows the database locale that onCreate sets.
			GenericRawResults<String[]> results = DaoManager.createDao(
					getDao().getConnectionSource(), TermImpl.class)
					.queryBuilder()
					.selectRaw("StartLetter")
					.selectRaw("count(StartLetter)")
					.groupBy("StartLetter")
					.orderByRaw("StartLetter COLLATE LOCALIZED ")
					.queryRaw();
			// The LinkedHashMap keeps the collated order of the query; on an error the map holds
			// whatever was added so far, possibly nothing.
			for (String[] strings : results.getResults()) {
				// Column 0 is the letter and column 1 is its count, which raw results return as a
				// string.
				result.put(strings[0], Integer.parseInt(strings[1]));
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
		return result;
	}

	@Override
	public Location findTermByPrefix(String prefix) {
		TermImpl term;
		try {
			// The StartLetter test uses the indexed first character to narrow the rows before the
			// LIKE on SimpleTitle. For example, the prefix "ab" matches StartLetter "a" and
			// SimpleTitle LIKE "ab%", and the first match by LiteralOrder is returned. An empty
			// prefix makes substring throw StringIndexOutOfBoundsException, which is not caught
			// here.
			term = DaoManager.createDao(getDao().getConnectionSource(),
					TermImpl.class).queryBuilder()
					.orderBy(TermImpl.LITERAL_ORDER_FIELD_NAME, true).where()
					.eq("StartLetter", new SelectArg(prefix.substring(0, 1))).and()
					.like("SimpleTitle", new SelectArg(prefix + "%")).queryForFirst();
		} catch (SQLException se) {
			se.printStackTrace();
			term = null;
		}
		return term;
	}

	/**
	 * Synchronized because the static maps are shared. The helper is registered in both maps only
	 * after the dictionary row is read. If that read throws, the helper is closed, nothing is
	 * registered and null is returned. A name already registered gives its helper's dictionary.
	 */
	public static synchronized Dictionary open(Context context,
			String dictionaryName) {
		DatabaseHelper helper = helpersByName.get(dictionaryName);
		if (helper == null) {
			helper = new DatabaseHelper(context, dictionaryName);
			try {
				// The helper's constructor has already read this row; on a first open the newly
				// read instance is returned, while later opens return the helper's stored one.
				DictionaryImpl dic = helper.getDao(DictionaryImpl.class)
						.queryBuilder().queryForFirst();
				helpersByName.put(dictionaryName, helper);
				helpersByConnection.put(helper.getConnectionSource(), helper);
				return dic;
			} catch (SQLException se) {
				se.printStackTrace();
				helper.close();
			}
		} else
			return helper.getDictionary();
		return null;
	}

	/**
	 * Returns null both for an unknown connection, where the null map entry raises an exception
	 * that is caught, and for a helper whose row read failed.
	 */
	static DictionaryImpl findByConnection(ConnectionSource connectionSource) {
		DictionaryImpl dic;
		try {
			dic = helpersByConnection.get(connectionSource).getDictionary();
		} catch (Exception e) {
			dic = null;
		}
		return dic;
	}

	/**
	 * len is passed to Zstd.decompress with the decrypted key, and the output is decoded as UTF-8.
	 * Only UnsupportedEncodingException is caught, in which case the empty string is returned.
	 */
	String decompress(Context context, byte[] data, int len) {
		String newSource = "";
		try {
			byte[] dst = Zstd.decompress(data, decryptKey(context), len);
			newSource = new String(dst, "UTF-8");
		} catch (UnsupportedEncodingException ue) {
		}
		return newSource;
	}

	/**
	 * Opens one database file by name at schema version 1 and keeps that database's Dictionary
	 * row.
	 */
	private static class DatabaseHelper extends
			OrmLiteSqliteOpenHelper {

		private DictionaryImpl dictionary;

		public DatabaseHelper(Context context, String dictionaryName) {
			super(context, dictionaryName, null, 1);
			try {
				// If this read fails, dictionary stays null, and open's later calls through
				// getDictionary return null for this name.
				dictionary = getDao(DictionaryImpl.class).queryBuilder()
						.queryForFirst();
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}

		public DictionaryImpl getDictionary() {
			return dictionary;
		}

		@Override
		public void onCreate(SQLiteDatabase database,
				ConnectionSource connectionSource) {
			try {
				Log.i("DictionaryHelper", "onCreate");
				// The locale is set before the tables are created, so LOCALIZED collation, as used
				// by countTermsByLetter, follows Persian ordering on a newly created database.
				database.setLocale(PersianLocale.PERSIAN);
				TableUtils.createTableIfNotExists(connectionSource,
						DictionaryImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						PublisherImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						CreatorImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						CreatorRoleImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						PageImpl.class);
				TableUtils
						.createTableIfNotExists(connectionSource, TocImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						TermImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						AttributeImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						DescriptionImpl.class);
				TableUtils.createTableIfNotExists(connectionSource,
						TermRelation.class);
			} catch (SQLException e) {
				Log.e("DictionaryHelper", "Can't create database", e);
				// Rethrowing aborts creation, so the caller does not get a half-built schema
				// silently.
				throw new RuntimeException(e);
			}
		}

		/**
		 * The schema version is fixed at 1, so nothing is migrated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
				int oldVersion, int newVersion) {
		}
	}
}
