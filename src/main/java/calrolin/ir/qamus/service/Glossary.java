/*
 * Describes one dictionary, readable both from the Glossary table and from JSON through Gson, each
 * field under the same name in both. ServiceManager sorts glossaries by LocalOrder and filters
 * them by their language pair.
 */
package calrolin.ir.qamus.service;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.service.dictionary.Language;

@DatabaseTable(tableName = "Glossary")
public class Glossary {

    /**
     * Also the bit position in Term.Dictionaries: id n is bit n - 1.
     */
    @SerializedName("Id")
    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @SerializedName("Title")
    @DatabaseField(columnName = "Title")
    private String title;

    /**
     * Stored as the enum ordinal, so the Language constant order must stay fixed.
     */
    @SerializedName("FirstLanguage")
    @DatabaseField(columnName = "FirstLanguage", dataType = DataType.ENUM_INTEGER)
    private Language firstLanguage;

    @SerializedName("SecondLanguage")
    @DatabaseField(columnName = "SecondLanguage" , dataType = DataType.ENUM_INTEGER)
    private Language secondLanguage;

    @SerializedName("Author")
    @DatabaseField(columnName = "Author")
    private String author;

    @SerializedName("Order")
    @DatabaseField(columnName = "Order", index = true)
    private int order;

    @SerializedName("LocalOrder")
    @DatabaseField(columnName = "LocalOrder", index = true)
    private int localOrder;

    @SerializedName("Version")
    @DatabaseField(columnName = "Version")
    private int version;

    /**
     * ServiceManager.getLanguagePairs counts only glossaries whose local version is above zero.
     */
    @SerializedName("LocalVersion")
    @DatabaseField(columnName = "LocalVersion")
    private int localVersion;

    /**
     * Instances come only from ORMLite or Gson.
     */
    private Glossary() {
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public Language getFirstLanguage() {
        return this.firstLanguage;
    }

    public Language getSecondLanguage() {
        return this.secondLanguage;
    }

    public String getAuthor() {
        return this.author;
    }

    public int getLocalVersion() {
        return this.localVersion;
    }
}
