/*
 * Serves as the app-wide entry point to the service database: glossaries, term search, favorites
 * and product activation flags. A lazily built singleton owns one ORMLite helper over that
 * database, a cache of opened dictionary files keyed by path, and a private SharedPreferences
 * file. Favorite and activation changes are written first and only then announced on the default
 * EventBus. Most read methods swallow SQLException and return null or an empty list.
 */
package calrolin.ir.qamus.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import calrolin.ir.qamus.app.FileUtils;
import calrolin.ir.qamus.app.ProjApp;
import calrolin.ir.qamus.data.CursorList;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Language;
import calrolin.ir.qamus.service.dictionary.sqliteimpl.DictionaryImpl;
import calrolin.ir.qamus.util.PersianLocale;
import calrolin.ir.qamus.util.Result;
import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;

public class ServiceManager {
    /**
     * Created by the first getInstance call and then kept in this static field.
     */
    private static ServiceManager instance;
    private static Gson gson;

    private SharedPreferences preferences;
    private ServiceManager(Context context) {
        this.context = context;
        this.helper = new ServiceDbHelper(context);
        this.dictionaries = new HashMap<>();
        this.preferences = context.getSharedPreferences("service_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; it always uses the
     * application context.
     */
    public synchronized static ServiceManager getInstance() {
        if (instance == null)
            instance = new ServiceManager(ProjApp.getAppContext());
        return instance;
    }

    /**
     * Lazily builds one shared Gson that reads and writes dates as year-month-day
     * hour:minute:second.
     */
    public synchronized static Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
            gson = builder.create();
        }
        return gson;
    }

    public boolean isProductActivated(Product product) {
        // The key is the enum name with a prefix, e.g. Product.App is stored under
        // product_activated_App; a key never written reads as false.
        return preferences.getBoolean("product_activated_" + product.name(), false);
    }

    public void setProductActivated(Product product, boolean activated) {
        // commit writes synchronously, so listeners receiving the event read the new value.
        preferences.edit().putBoolean("product_activated_" + product.name(), activated).commit();
        EventBus.getDefault().post(new ProductActivation(product, activated));
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public Glossary getGlossary(int id){
        Glossary glossary = null;
        try {
            glossary = helper.<Dao<Glossary, Integer>, Glossary>getDao(Glossary.class).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return glossary;
    }

    public List<Glossary> getAllGlossaries(){
        List<Glossary> glossaries = Collections.emptyList();
        try {
            // Sorted by LocalOrder ascending; a query failure leaves the immutable empty list.
            glossaries = helper.getDao(Glossary.class).queryBuilder().orderBy("LocalOrder", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return glossaries;
    }

    /**
     * Keeps glossaries translating from fromLanguage into any of toLanguages, preserving
     * LocalOrder order.
     */
    public List<Glossary> getGlossaries(Language fromLanguage, Language[] toLanguages){
        List<Glossary> glossaries = getAllGlossaries();
        List<Glossary> result = new ArrayList<>();
        for (Glossary glossary: glossaries) {
            if (glossary.getFirstLanguage().equals(fromLanguage) && ArrayUtils.contains(toLanguages, glossary.getSecondLanguage()))
                result.add(glossary);
        }
        return result;
    }

    public List<Glossary> getGlossaries(Language fromLanguage){
        List<Glossary> glossaries = getAllGlossaries();
        List<Glossary> result = new ArrayList<>();
        for (Glossary glossary: glossaries) {
            if (glossary.getFirstLanguage().equals(fromLanguage))
                result.add(glossary);
        }
        return result;
    }

    /**
     * Distinct target languages of glossaries from the given language, in first-seen LocalOrder
     * order.
     */
    public Language[] getSecondLanguages(Language language){
        List<Glossary> glossaries = getGlossaries(language);
        List<Language> languageList = new ArrayList<>();
        for (Glossary glossary : glossaries) {
            if (!languageList.contains(glossary.getSecondLanguage()))
                languageList.add(glossary.getSecondLanguage());
        }
        Language[] result = new Language[languageList.size()];
        languageList.toArray(result);
        return result;
    }
    
    /**
     * Only glossaries with a local version above zero count. The two lists are deduplicated
     * separately, so index i in one does not pair with index i in the other.
     */
    public Pair<List<Language>, List<Language>> getLanguagePairs() {
        List<Glossary> glossaries = getAllGlossaries();
        List<Language> firsts = new ArrayList<>();
        List<Language> seconds = new ArrayList<>();

        for (Glossary glossary: glossaries) {
            if (glossary.getLocalVersion() > 0) {
                if (!firsts.contains(glossary.getFirstLanguage()))
                    firsts.add(glossary.getFirstLanguage());
                if (!seconds.contains(glossary.getSecondLanguage()))
                    seconds.add(glossary.getSecondLanguage());
            }
        }

        return new Pair<>(firsts, seconds);
    }


    /**
     * Returns terms whose SimpleTitle matches input as a LIKE pattern and that belong to at least
     * one of the given glossaries, sorted by SimpleTitle.
     */
    public List<Term> searchTerms(String input, List<Glossary> glossaries, long limit){
        // One bit per glossary id, matched against the Dictionaries column
        long glossaryMask = 0L;
        // Glossary id n sets bit n - 1, so ids 1 and 3 give mask 5 (binary 101). An empty list
        // gives 0, which matches no row; Java uses only the low six bits of the shift count, so
        // ids outside 1 to 64 wrap.
        for (Glossary glossary : glossaries)
            glossaryMask |= (1L << (glossary.getId() - 1));
        List<Term> terms = Collections.emptyList();
        try {
            Dao<Term, Integer> dao = helper.getDao(Term.class);
            QueryBuilder<Term, Integer> builder = dao.queryBuilder().orderBy("SimpleTitle", true);

            // The mask is written into raw SQL as a number; input is used as the LIKE pattern
            // unchanged, so callers add any % wildcards themselves.
            builder.where().raw("Dictionaries & " + (glossaryMask) + " > 0").and().like("SimpleTitle", input);

            // A limit of zero or less returns all matches.
            if (limit > 0)
                builder.limit(limit);

            // The Android cursor behind ORMLite's iterator goes to CursorList with Term's row
            // mapper; it is not closed here and stays with the returned list.
            Cursor cursor = ((AndroidDatabaseResults)dao.iterator(builder.prepare()).getRawResults()).getRawCursor();
            terms = new CursorList<>(cursor, Term.getCursorMapper());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return terms;
    }

    /**
     * Same filter as searchTerms, but shorter titles come first and equal lengths fall back to
     * SimpleTitle order, e.g. ab, then abc, then abd.
     */
    public List<Term> searchTermsByLength(String input, List<Glossary> glossaries, long limit){
        long glossaryMask = 0L;
        for (Glossary glossary : glossaries)
            glossaryMask |= (1L << (glossary.getId() - 1));
        List<Term> terms = Collections.emptyList();
        try {
            Dao<Term, Integer> dao = helper.getDao(Term.class);
            QueryBuilder<Term, Integer> builder = dao.queryBuilder().orderByRaw("LENGTH(SimpleTitle)").orderBy("SimpleTitle", true);

            builder.where().raw("Dictionaries & " + (glossaryMask) + " > 0").and().like("SimpleTitle", input);

            if (limit > 0)
                builder.limit(limit);

            Cursor cursor = ((AndroidDatabaseResults)dao.iterator(builder.prepare()).getRawResults()).getRawCursor();
            terms = new CursorList<>(cursor, Term.getCursorMapper());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return terms;
    }
    
    /**
     * Returns null when no glossary has this id or its file cannot be opened.
     */
    public synchronized Dictionary getDictionary(int id){
        Glossary glossary = getGlossary(id);
        return glossary != null ? openDictionary(glossary) : null;
    }

    /**
     * Reuses a dictionary already opened from the same file path. A failed open returns null and
     * is not cached, so the next call tries again.
     */
    public synchronized Dictionary openDictionary(Glossary glossary){
        String path = getDictionaryPath(glossary.getId());

        Dictionary dictionary = dictionaries.get(path);
        if (dictionary == null){
            dictionary = DictionaryImpl.open(context, path);
            if (dictionary != null)
                dictionaries.put(path, dictionary);
        }
        return dictionary;
    }

    public String getDictionaryPath(int id) {
        // E.g. id 3 gives dictionary3.db inside the preferred dictionaries directory.
        return FileUtils.getPreferredDirectory(context, "dictionaries").getAbsolutePath() + File.separator + "dictionary" + id + ".db";
    }

    public boolean isFavorite(int dictionaryId, int termUniqueId) {
        Favorite favorite = findFavorite(dictionaryId, termUniqueId);
        // A row marked REMOVED counts as not favorite.
        return favorite != null && favorite.getChange() != ChangeType.REMOVED;
    }

    /**
     * Returns the pair's single row whatever its state; a query failure also returns null.
     */
    private Favorite findFavorite(int dictionaryId, int termUniqueId) {
        Favorite favorite = null;
        try {
            favorite = helper.getDao(Favorite.class).queryBuilder()
                    .where().eq("DicId", dictionaryId)
                    .and().eq("TermUniqueId", termUniqueId)
                    .queryForFirst();
        } catch (SQLException ignored) {
        }
        return favorite;
    }

    /**
     * Reuses any existing row, including a REMOVED one, so each pair keeps a single row. Returns
     * null when the write fails.
     */
    public Favorite addFavorite(int dictionaryId, int termUniqueId) {
        // setChange also restamps the modified time of a reused row.
        Favorite favorite = findFavorite(dictionaryId, termUniqueId);
        if (favorite == null)
            favorite = new Favorite(dictionaryId, termUniqueId);
        else
            favorite.setChange(ChangeType.ADD);

        try {
            // A new Favorite has generated id 0, so this inserts; a found row carries its id and
            // is updated.
            helper.getDao(Favorite.class).createOrUpdate(favorite);
            // The event is posted only after a successful write.
            EventBus.getDefault().post(new FavoriteChange(favorite, favorite.getChange()));
        } catch (SQLException e) {
            favorite = null;
        }

        return favorite;
    }

    /**
     * Soft delete: the row is kept and marked REMOVED. Returns null when no row exists or the
     * update fails.
     */
    public Favorite removeFavorite(int dictionaryId, int termUniqueId) {
        Favorite favorite = findFavorite(dictionaryId, termUniqueId);
        if (favorite != null) {
            // The in-memory object stays REMOVED even if the update below fails.
            favorite.setChange(ChangeType.REMOVED);
            try {
                helper.getDao(Favorite.class).update(favorite);
                EventBus.getDefault().post(new FavoriteChange(favorite, favorite.getChange()));
            } catch (SQLException e) {
                favorite = null;
            }
        }

        return favorite;
    }

    /**
     * Marks every given favorite REMOVED inside one transaction, so either all updates commit or
     * none do. Returns false only when an update throws; an empty list commits nothing and returns
     * true.
     */
    public boolean removeFavorites(final List<Favorite> favorites) {
        boolean result;
        try {
            result = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws SQLException {
                    Dao<Favorite, Integer> dao = helper.getDao(Favorite.class);
                    for (Favorite favorite : favorites) {
                        // The passed objects change in memory before commit and keep the REMOVED
                        // state even after a rollback.
                        favorite.setChange(ChangeType.REMOVED);
                        dao.update(favorite);
                    }
                    return true;
                }
            });

            // Events go out only after the whole transaction commits, one per favorite.
            if (result)
                for (Favorite favorite : favorites)
                    EventBus.getDefault().post(new FavoriteChange(favorite, favorite.getChange()));

        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists favorites not marked REMOVED, oldest modification first; a query failure gives an
     * immutable empty list.
     */
    public List<Favorite> getFavorites() {
        List<Favorite> favorites;
        try {
            favorites = helper.getDao(Favorite.class).queryBuilder()
                    .orderBy("ModifiedTime", true)
                    .where().ne("Change", ChangeType.REMOVED)
                    .query();
        } catch (SQLException e) {
            favorites = Collections.emptyList();
        }
        return favorites;
    }

    /**
     * Always returns a successful result holding the default app version; nothing is queried here.
     */
    public Result<WebApi.AppVersion> getCatalog()
    {
        return Result.success(WebApi.AppVersion.createDefault());
    }

    /**
     * Opens the service database at version 2; ORMLite calls onCreate for a new file and onUpgrade
     * when an older version is found.
     */
    private class ServiceDbHelper extends OrmLiteSqliteOpenHelper {
        public ServiceDbHelper(Context context) {
            // The service database is stored in the file named by this path
            super(context, ServiceManager.getQamusImagePath(context), null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                Log.i("Service DB Helper", "onCreate");
                // The locale is set before creating Term so its LOCALIZED SimpleTitle collation
                // sorts by Persian rules.
                database.setLocale(PersianLocale.PERSIAN);
                TableUtils.createTableIfNotExists(connectionSource, Glossary.class);
                TableUtils.createTableIfNotExists(connectionSource, Term.class);
                TableUtils.createTableIfNotExists(connectionSource, Favorite.class);
            } catch (Exception e) {
                Log.e("Service DB Helper", "Can't create database", e);
                // Rethrowing makes the database open fail instead of leaving tables missing.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            // Only an upgrade to version 2 is handled, by adding the Favorite table if absent; a
            // failure is printed and the upgrade still completes.
            if (newVersion == 2) {
                try {
                    TableUtils.createTableIfNotExists(connectionSource, Favorite.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posted on the default EventBus after an activation flag is saved; its fields are
     * package-private with no getters.
     */
    public static class ProductActivation {
        Product product;
        boolean activated;

        public ProductActivation(Product product, boolean activated) {
            this.product = product;
            this.activated = activated;
        }

    }

    public class FavoriteBatch
    {
        private List<Favorite> favorites;
        private ChangeType changeType;

        public List<Favorite> getFavorites() {
            return favorites;
        }

        public ChangeType getChangeType() {
            return changeType;
        }
    }

    /**
     * Posted on the default EventBus after a favorite is added or removed; as an inner class it
     * needs a ServiceManager instance to construct.
     */
    public class FavoriteChange {
        private Favorite favorite;
        private ChangeType changeType;

        public FavoriteChange(Favorite favorite, ChangeType changeType) {
            this.favorite = favorite;
            this.changeType = changeType;
        }

        public Favorite getFavorite() {
            return favorite;
        }

        public ChangeType getChangeType() {
            return changeType;
        }
    }

    /**
     * Path of the service database file, named qamus.jpg, in the preferred base directory.
     */
    public static String getQamusImagePath(Context context) {
        return FileUtils.getPreferredDirectory(context, null).getAbsolutePath() + File.separator + "qamus.jpg";
    }

    private ServiceDbHelper helper;
    /**
     * Opened dictionaries keyed by file path; touched only from the synchronized openDictionary.
     */
    private Map<String, Dictionary> dictionaries;
    private Context context;


    /**
     * Each product has an id and a store sku; activation flags are keyed by the enum name, not by
     * either string.
     */
    public enum Product {
        App("almonjed_app", "alomnjed_app");

        Product(String id, String sku) {
            this.id = id;
            this.sku = sku;
        }

        private String id;
        private String sku;

        public String getId() {
            return id;
        }

        public String getSku() {
            return sku;
        }

        /**
         * Returns the product whose sku matches, or null; sku must not be null since equals is
         * called on it.
         */
        public static Product fromCatalog(String sku) {
            for (Product product : values())
                if (sku.equals(product.getSku()))
                    return product;
            return null;
        }

        public static List<String> idList() {
            List<String> list = new ArrayList<>();
            for (Product product : values())
                list.add(product.getId());
            return list;
        }

    }
}
