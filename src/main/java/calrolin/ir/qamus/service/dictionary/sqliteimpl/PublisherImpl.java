/*
 * Maps a row of the Publisher table, whose table onCreate creates; it has only mapped fields, with
 * no methods here.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.service.CachedDao;

@DatabaseTable(tableName = "Publisher")
class PublisherImpl extends CachedDao<PublisherImpl, Integer> {
	@DatabaseField(columnName = "Id", id = true)
	private int id;
	@DatabaseField(columnName = "Title")
	private String name;
	@DatabaseField(columnName = "Location")
	private String location;
	@DatabaseField(columnName = "Tel")
	private String tel;
	@DatabaseField(columnName = "Fax")
	private String fax;
	@DatabaseField(columnName = "Website")
	private String website;
	@DatabaseField(columnName = "About")
	private String about;
	/**
	 * This Photo column is mapped as a string name, unlike the byte-array Photo column of the
	 * Dictionary table.
	 */
	@DatabaseField(columnName = "Photo")
	private String photoName;
	@DatabaseField(columnName = "Abstract")
	private String summary;
}
