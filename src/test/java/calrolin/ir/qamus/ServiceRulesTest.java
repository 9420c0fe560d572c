/*
 * Calls ServiceManager directly once the first start has reached the intro screen, so its
 * databases exist. Favorite rules are checked both through the service and against the raw
 * Favorite table. storedFavorites reads that table by opening the copied database read-only beside
 * the service. The other tests check which terms a search returns per glossary, their order and
 * limit, and that dictionaries reopen and unknown values still get a name.
 */
package calrolin.ir.qamus;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import calrolin.ir.qamus.app.introduction.IntroActivity;
import calrolin.ir.qamus.service.ChangeType;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.Term;
import calrolin.ir.qamus.service.dictionary.CreatorRole;
import calrolin.ir.qamus.service.dictionary.Language;
import calrolin.ir.qamus.service.dictionary.sqliteimpl.DictionaryImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ServiceManager's rules under the Home, Favorites and Translate tabs, on the databases the first start copies. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    private ServiceManager service;

    @Before
    public void start() throws Exception {
        AppRunner.startUntil(IntroActivity.class);
        service = ServiceManager.getInstance();
    }

    /** Rows of the stored Favorite table: "termId:change ordinal" each. */
    private List<String> storedFavorites() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceManager.getQamusImagePath(RuntimeEnvironment.getApplication()),
                null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        // Each row becomes Id, TermUniqueId and Change joined by colons; ordering by Id keeps
        // positions stable across calls.
        try (Cursor cursor = db.rawQuery("SELECT Id, TermUniqueId, Change FROM Favorite ORDER BY Id", null)) {
            while (cursor.moveToNext())
                rows.add(cursor.getInt(0) + ":" + cursor.getInt(1) + ":" + cursor.getInt(2));
        } finally {
            // Closed in finally even when the query throws.
            db.close();
        }
        return rows;
    }

    @Test
    public void favoriteRemovalIsSoftAndReAddReusesTheRow() {
        service.addFavorite(1, 1);
        service.addFavorite(1, 3);
        assertTrue(service.isFavorite(1, 1));
        // The row ids are kept so the later checks prove rows are updated in place, not deleted or
        // added.
        String first = storedFavorites().get(0).split(":")[0], second = storedFavorites().get(1).split(":")[0];

        // Removal keeps the row and sets Change to REMOVED's ordinal; isFavorite and getFavorites
        // then skip it, leaving one favorite.
        assertEquals(ChangeType.REMOVED, service.removeFavorite(1, 1).getChange());
        assertFalse(service.isFavorite(1, 1));
        assertEquals(1, service.getFavorites().size());
        assertEquals(Arrays.asList(first + ":1:" + ChangeType.REMOVED.ordinal(), second + ":3:0"), storedFavorites());

        // Re-adding 1,1 resets the same first row to Change 0 instead of inserting a third.
        assertEquals(ChangeType.ADD, service.addFavorite(1, 1).getChange());
        assertTrue(service.isFavorite(1, 1));
        assertEquals(Arrays.asList(first + ":1:0", second + ":3:0"), storedFavorites());

        // the same term id in the other glossary is no favorite, and has nothing to remove
        assertFalse(service.isFavorite(2, 1));
        assertNull(service.removeFavorite(2, 1));

        // Removing all favorites at once returns true, and both rows still stay in the table.
        assertTrue(service.removeFavorites(service.getFavorites()));
        assertEquals(0, service.getFavorites().size());
        assertEquals(2, storedFavorites().size());
    }

    /**
     * Keeps the returned order, so the assertions check ordering as well as membership.
     */
    private static List<Integer> ids(List<Term> terms) {
        List<Integer> ids = new ArrayList<>();
        for (Term term : terms)
            ids.add(term.getId());
        return ids;
    }

    @Test
    public void searchesMatchTheGlossaryBitsOfDictionariesColumn() {
        List<Glossary> arabic = Collections.singletonList(service.getGlossary(1));
        List<Glossary> persian = Collections.singletonList(service.getGlossary(2));
        // Dictionaries: 1 for glossary 1 only, 2 for glossary 2 only, 3 for both (انسان, 4)
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(service.searchTerms("ا%", arabic, -1)));
        // Term 4 matches both glossaries, so searching all glossaries gives 4 + 4 − 1 = 7 terms;
        // an empty glossary list gives none.
        assertEquals(Arrays.asList(18, 19, 4, 20), ids(service.searchTerms("ا%", persian, -1)));
        assertEquals(7, service.searchTerms("ا%", service.getAllGlossaries(), -1).size());
        assertEquals(0, service.searchTerms("ا%", Collections.<Glossary>emptyList(), -1).size());
        // A pattern with no % gives just term 4 in the Persian glossary.
        assertEquals(Arrays.asList(4), ids(service.searchTerms("انسان", persian, -1)));
        // shorter titles first, then by title, and the limit
        assertEquals(Arrays.asList(1, 3, 2), ids(service.searchTermsByLength("ا%", arabic, 3)));
    }

    @Test
    public void dictionariesOpenAgainAndUnknownsStayHarmless() {
        // Opening the same path twice gives a dictionary with id 1 both times; id 99 has no
        // dictionary, so getDictionary returns null.
        String path = service.getDictionaryPath(1);
        assertNotNull(DictionaryImpl.open(RuntimeEnvironment.getApplication(), path));
        assertEquals(1, DictionaryImpl.open(RuntimeEnvironment.getApplication(), path).getId());
        assertNull(service.getDictionary(99));
        // The UNKNOWN creator role and language both resolve to the same name string.
        assertEquals("نامشخص", CreatorRole.UNKNOWN.getName(RuntimeEnvironment.getApplication()));
        assertEquals("نامشخص", Language.UNKNOWN.getName(RuntimeEnvironment.getApplication()));
    }
}
