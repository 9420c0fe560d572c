// Regenerate the bundled databases, from /work/main:
//   java -cp $HOME/.m2/repository/org/xerial/sqlite-jdbc/3.45.3.0/sqlite-jdbc-3.45.3.0.jar:$HOME/.m2/repository/com/github/luben/zstd-jni/1.5.5-11/zstd-jni-1.5.5-11.jar:$HOME/.m2/repository/com/ibm/icu/icu4j/79.1/icu4j-79.1.jar:$HOME/.m2/repository/org/slf4j/slf4j-api/1.7.36/slf4j-api-1.7.36.jar tools/MakeData.java
// Writes src/main/assets/data/qamus.jpg (ServiceManager's database, user_version 2) and dictionary1.db,
// dictionary2.db (sqliteimpl, user_version 1), tables as ORMLite's Android database type creates them.
// Page and description text is zstd-compressed with the dictionary's Key (raw-content zstd dictionary),
// stored AES/CBC/PKCS5-encrypted with key SHA-256 and IV MD5 of the package name (see com.github.luben.zstd).

import com.github.luben.zstd.Zstd;
import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;
import java.io.File;
import java.security.MessageDigest;
import java.sql.*;
import java.text.Normalizer;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the bundled SQLite files from the DICS literals, one per dictionary, then the service
 * database that indexes every distinct simplified title across them. Each dictionary runs through
 * the same steps: parse and sort its terms, lay out its pages, write every table, then close. The
 * shared maps built up during those steps feed the service database, so it must be written last.
 */
public class MakeData {
    /**
     * PKG is hashed into both the AES key and the IV in encrypt. OUT is relative, so the tool has
     * to run from the directory holding src/main/assets.
     */
    static final String PKG = "calrolin.ir.almonjed", OUT = "src/main/assets/data/";
    /**
     * This collator both orders the terms for LiteralOrder and backs the LOCALIZED SQL collation
     * registered in open, so the stored order matches how the database itself sorts.
     */
    static final Collator FA = Collator.getInstance(new ULocale("fa_IR"));
    // Stored enum ordinals: Language FA=1 AR=2; AttributeType NOUN=1 VERB=2 ADJECTIVE=3 ADVERB=4;
    // CreatorRole AUTHOR=1 TRANSLATOR=2; TermKind UNKNOWN=0 ROOT=1 DERIVATIVE=2; RelationState INNER=1.
    static final int FA_ = 1, AR = 2;
    /**
     * Indexed by the part-of-speech number of a term line, so slot 0 is only a placeholder; a
     * number above 4 throws ArrayIndexOutOfBoundsException when the page or attribute is built.
     */
    static final String[] POS = {"", "اسم", "فعل", "صفت", "قید"};

    /**
     * Term.Dictionaries holds a bit mask of the dictionaries containing a title, and
     * Term.SimpleTitle is declared with LOCALIZED. That collation is registered in open before
     * this DDL runs.
     */
    static final String[] SERVICE_DDL = {
        "CREATE TABLE `Glossary` (`Id` INTEGER , `Title` VARCHAR , `FirstLanguage` INTEGER , `SecondLanguage` INTEGER , `Author` VARCHAR , `Order` INTEGER , `LocalOrder` INTEGER , `Version` INTEGER , `LocalVersion` INTEGER , PRIMARY KEY (`Id`) ) ",
        "CREATE INDEX `Glossary_Order_idx` ON `Glossary` ( `Order` )",
        "CREATE INDEX `Glossary_LocalOrder_idx` ON `Glossary` ( `LocalOrder` )",
        "CREATE TABLE `Term` (`Id` INTEGER , `Title` VARCHAR , `SimpleTitle` COLLATE LOCALIZED , `Dictionaries` BIGINT , PRIMARY KEY (`Id`) ) ",
        "CREATE INDEX `Term_SimpleTitle_idx` ON `Term` ( `SimpleTitle` )",
        "CREATE TABLE `Favorite` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT , `DicId` INTEGER , `TermUniqueId` INTEGER , `ModifiedTime` BIGINT , `Change` INTEGER ) "};
    /**
     * Key stores the encrypted zstd dictionary. PageContent and Description store zstd output,
     * with ContentLen and DescriptionLen holding the uncompressed UTF-8 byte length.
     */
    static final String[] DICTIONARY_DDL = {
        "CREATE TABLE `Dictionary` (`Id` INTEGER , `Title` VARCHAR , `PublishNo` INTEGER , `FirstSideLanguage` INTEGER , `LastSideLanguage` INTEGER , `Abstract` VARCHAR , `About` VARCHAR , `Photo` BLOB , `Key` BLOB , PRIMARY KEY (`Id`) ) ",
        "CREATE TABLE `Publisher` (`Id` INTEGER , `Title` VARCHAR , `Location` VARCHAR , `Tel` VARCHAR , `Fax` VARCHAR , `Website` VARCHAR , `About` VARCHAR , `Photo` VARCHAR , `Abstract` VARCHAR , PRIMARY KEY (`Id`) ) ",
        "CREATE TABLE `Creators` (`Id` INTEGER , `Name` VARCHAR , `Abstract` VARCHAR , `About` VARCHAR , `Photo` BLOB , PRIMARY KEY (`Id`) ) ",
        "CREATE TABLE `CreatorRoles` (`Id` INTEGER , `CreatorId` INTEGER , `Role` INTEGER , PRIMARY KEY (`Id`) ) ",
        "CREATE TABLE `Contents` (`Id` INTEGER , `VolumeNumber` INTEGER , `PageNumber` INTEGER , `PageContent` BLOB , `ContentLen` INTEGER , PRIMARY KEY (`Id`) ) ",
        "CREATE INDEX `Contents_PageNumber_idx` ON `Contents` ( `PageNumber` )",
        "CREATE TABLE `ContentIndexes` (`Id` INTEGER , `VolumeNumber` INTEGER , `PageNumber` INTEGER , `Title` VARCHAR , `ParentId` INTEGER , PRIMARY KEY (`Id`) ) ",
        "CREATE TABLE `Entries` (`Id` INTEGER , `CommonEntryId` INTEGER , `Title` VARCHAR , `SimpleTitle` VARCHAR , `VolumeNumber` INTEGER , `PageNumber` INTEGER , `StartLetter` VARCHAR , `LiteralOrder` INTEGER , PRIMARY KEY (`Id`) ) ",
        "CREATE INDEX `Entries_SimpleTitle_idx` ON `Entries` ( `SimpleTitle` )",
        "CREATE INDEX `Entries_LiteralOrder_idx` ON `Entries` ( `LiteralOrder` )",
        "CREATE INDEX `Entries_StartLetter_idx` ON `Entries` ( `StartLetter` )",
        "CREATE TABLE `EntryAttributes` (`Id` INTEGER , `EntryId` INTEGER , `Type` INTEGER , `Value` VARCHAR , PRIMARY KEY (`Id`) ) ",
        "CREATE TABLE `Descriptions` (`Id` INTEGER , `EntryId` INTEGER , `DescriptionLen` INTEGER , `Description` BLOB , PRIMARY KEY (`Id`) ) ",
        "CREATE INDEX `Descriptions_EntryId_idx` ON `Descriptions` ( `EntryId` )",
        "CREATE TABLE `EntryRelations` (`Id` INTEGER , `EntryId1` INTEGER , `EntryId2` INTEGER , `RelationType` INTEGER , `RelationState` INTEGER , PRIMARY KEY (`Id`) ) "};

    /**
     * first and second are language ordinals. The id names the file dictionary<id>.db and selects
     * bit id-1 of Term.Dictionaries.
     */
    record Dic(int id, String title, int first, int second, String summary, String about, String intro,
               String[] terms, String[] relations, String[] creators) {}
    /**
     * simple is simplify(title) and letter is its first char. The sort order, the letter headings
     * and the search columns all use these two fields rather than the title.
     */
    record Term(String title, String simple, String letter, int pos, String meaning, String example, String note) {}

    // Terms: title|part of speech|meaning|example|footnote. Relations: from>to>TermKind. Creators: name|roles|summary|about.
    static final Dic[] DICS = {
        new Dic(1, "فرهنگ نمونه عربی به فارسی", AR, FA_,
            "فرهنگی کوچک از واژه‌های پرکاربرد عربی با معنای فارسی، در دو جلد.",
            "این فرهنگ برای آشنایی با برنامه فراهم شده است.<br/>مدخل‌ها به ترتیب الفبا آمده‌اند و هر مدخل نوع کلمه، معنا و گاهی مثالی کوتاه دارد.",
            "این فرهنگ کوچک چند واژهٔ پرکاربرد عربی را با معنای فارسی آن‌ها می‌آورد. هر مدخل با واژهٔ عربی آغاز می‌شود و پس از آن نوع کلمه و معنا می‌آید.",
            new String[] {
                "أَب|1|پدر. جمع آن «آباء» است.|هذا أَبي. ـ این پدر من است.|«أبو» در آغاز نام‌ها به معنای «پدرِ» است.",
                "آخِر|3|پایان، واپسین.|هذا آخِرُ الدَّرسِ. ـ این پایان درس است.|",
                "أُمّ|1|مادر. جمع آن «أُمَّهات» است.|أُمّي في البَيتِ. ـ مادرم در خانه است.|",
                "إِنسان|1|انسان، آدمی.|الإنسانُ يَتَعَلَّمُ. ـ انسان یاد می‌گیرد.|«ناس» و «بَشَر» نیز به همین معنا به کار می‌روند.",
                "بَيت|1|خانه. جمع آن «بُيوت» است.|ذَهَبتُ إلى البَيتِ. ـ به خانه رفتم.|",
                "تَعَلَّمَ|2|یاد گرفت، آموخت.|تَعَلَّمَ الوَلَدُ القِراءةَ. ـ پسر خواندن را یاد گرفت.|",
                "جَميل|3|زیبا.||",
                "دَرَسَ|2|درس خواند، آموخت.|دَرَسَ الطّالِبُ في المَدرَسةِ. ـ دانش‌آموز در مدرسه درس خواند.|",
                "رَجُل|1|مرد. جمع آن «رِجال» است.||",
                "سَريع|3|تند، شتابان.||",
                "عِلم|1|دانش. جمع آن «عُلوم» است.|العِلمُ نورٌ. ـ دانش روشنایی است.|",
                "غَداً|4|فردا.|أُسافِرُ غَداً. ـ فردا سفر می‌کنم.|",
                "قَرَأَ|2|خواند.|<span class=\"ClassQuran\">اقْرَأْ بِاسْمِ رَبِّكَ</span> ـ بخوان به نام پروردگارت.|این مثال آغاز سورهٔ علق است.",
                "قَلَم|1|قلم، خامه. جمع آن «أَقلام» است.||",
                "مَدرَسة|1|مدرسه، آموزشگاه. جمع آن «مَدارِس» است.||",
                "نور|1|روشنایی.||",
                "وَلَد|1|پسر، فرزند. جمع آن «أَولاد» است.||"},
            new String[] {"تَعَلَّمَ>عِلم>1", "عِلم>تَعَلَّمَ>2", "دَرَسَ>مَدرَسة>2", "مَدرَسة>دَرَسَ>1", "أَب>أُمّ>0", "أُمّ>أَب>0"},
            new String[] {"علی راد|1|نویسندهٔ فرهنگ‌های آموزشی.|علی راد سال‌ها زبان عربی درس داده و این فرهنگ را برای نوآموزان نوشته است.",
                "مریم کاوه|2|مترجم متن‌های عربی.|مریم کاوه معناهای فارسی این فرهنگ را ترجمه و ویرایش کرده است.",
                "حسن ناصری|1,2|نویسنده و مترجم.|حسن ناصری مثال‌ها را نوشته و به فارسی برگردانده است."}),
        new Dic(2, "فرهنگ نمونه فارسی به عربی", FA_, AR,
            "فرهنگی کوچک از واژه‌های پرکاربرد فارسی با برابر عربی، در دو جلد.",
            "این فرهنگ برای آشنایی با برنامه فراهم شده است.<br/>برای هر واژهٔ فارسی یک یا چند برابر عربی و گاهی مثالی کوتاه آمده است.",
            "این فرهنگ کوچک برای چند واژهٔ پرکاربرد فارسی برابر عربی آن‌ها را می‌آورد. هر مدخل با واژهٔ فارسی آغاز می‌شود و پس از آن نوع کلمه و برابر عربی می‌آید.",
            new String[] {
                "آسمان|1|السَّماء.|آسمان آبی است. ـ السَّماءُ زَرقاءُ.|",
                "امید|1|الأَمَل، الرَّجاء.||",
                "انسان|1|الإِنسان، البَشَر.||",
                "ایستادن|2|وَقَفَ، قامَ.|او ایستاد. ـ هُوَ وَقَفَ.|",
                "باران|1|المَطَر.|باران آمد. ـ نَزَلَ المَطَرُ.|",
                "بزرگ|3|كَبير، عَظيم.||",
                "خانه|1|البَيت، الدّار.|به خانه رفتم. ـ ذَهَبتُ إلى البَيتِ.|",
                "دانستن|2|عَلِمَ، عَرَفَ.||",
                "دانش|1|العِلم، المَعرِفة.|دانش روشنایی است. ـ العِلمُ نورٌ.|",
                "دوست|1|الصَّديق. جمع آن «الأَصدِقاء» است.||",
                "روز|1|اليَوم، النَّهار.||",
                "زیبا|3|جَميل.||",
                "سخن|1|الكَلام، القَول.||«گفتار» نیز به همین معناست.",
                "علم|1|العِلم.||",
                "فردا|4|غَداً.|فردا می‌آیم. ـ آتي غَداً.|",
                "قلم|1|القَلَم.||",
                "نوشتن|2|كَتَبَ.|نامه را نوشتم. ـ كَتَبتُ الرِّسالةَ.|"},
            new String[] {"دانستن>دانش>2", "دانش>دانستن>1", "دانش>علم>0", "علم>دانش>0"},
            new String[] {"زهرا امینی|1|نویسندهٔ کتاب‌های آموزش زبان.|زهرا امینی این فرهنگ را برای فارسی‌زبانانی که عربی می‌آموزند نوشته است.",
                "رضا فاضلی|2|مترجم.|رضا فاضلی برابرهای عربی را فراهم کرده است.",
                "سارا نیک‌نام|1,2|نویسنده و مترجم.|سارا نیک‌نام مثال‌ها را نوشته و به عربی برگردانده است."})};

    /** ArabicText.simplify: diacritics off (NFD, \p{Mn}), Arabic letter forms to Persian ones. */
    static String simplify(String s) {
        // NFD splits each letter from its combining marks and \p{Mn} then removes the marks, so
        // the result can be shorter than the input.
        char[] c = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{Mn}", "").toLowerCase().toCharArray();
        for (int i = 0; i < c.length; i++) {
            // A char found at index k of the first string becomes the char at index k of the
            // second, so the two strings must stay the same length and aligned; chars not listed
            // are kept.
            int k = "\u0622\u0623\u0625\u0626\u0649\u064A\u0624\u0643\u0629".indexOf(c[i]);
            if (k >= 0) c[i] = "\u0627\u0627\u0627\u06CC\u06CC\u06CC\u0648\u06A9\u0647".charAt(k);
        }
        return new String(c);
    }

    /**
     * Deletes any earlier file so every run starts empty, then prepares the header, the metadata
     * and the schema. It ends with autocommit off, so every insert up to close forms one
     * transaction.
     */
    static Connection open(String name, String[] ddl, int version) throws Exception {
        new File(OUT + name).delete();
        Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + OUT + name, new Properties());
        // Android registers LOCALIZED itself; here it sorts the same way (Persian, ICU).
        org.sqlite.Collation.create(c, "LOCALIZED", new org.sqlite.Collation() {
            protected int xCompare(String a, String b) { return FA.compare(a, b); }
        });
        try (Statement s = c.createStatement()) {
            s.execute("PRAGMA user_version = " + version);
            // Android's SQLiteDatabase creates and reads this one-row locale table itself, so the
            // file looks as if Android had made it.
            s.execute("CREATE TABLE android_metadata (locale TEXT)");
            for (String d : ddl) s.execute(d);
        }
        // Runs before autocommit is switched off, so this row is committed at once.
        sql(c, "INSERT INTO android_metadata (locale) VALUES (?)", "fa_IR");
        c.setAutoCommit(false);
        return c;
    }

    /**
     * Binds the values to placeholders 1..n in order. A null binds SQL NULL, and the value count
     * must match the placeholder count.
     */
    static void sql(Connection c, String s, Object... v) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(s)) {
            for (int i = 0; i < v.length; i++) p.setObject(i + 1, v[i]);
            p.executeUpdate();
        }
    }

    static void close(Connection c) throws SQLException {
        // VACUUM cannot run inside a transaction, so the batch is committed and autocommit
        // restored before the file is compacted.
        c.commit();
        c.setAutoCommit(true);
        try (Statement s = c.createStatement()) { s.execute("VACUUM"); }
        c.close();
    }

    /**
     * The key is SHA-256 of the package bytes, 32 bytes, so AES-256. The IV is their MD5, 16
     * bytes, one AES block. PKCS5 pads to the next multiple of 16, e.g. 100 bytes become 112.
     */
    static byte[] encrypt(byte[] data) throws Exception {
        byte[] pkg = PKG.getBytes();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pkg), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(pkg)));
        return cipher.doFinal(data);
    }

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        // common is a LinkedHashMap so Term rows are later written in order of first appearance.
        // Its value holds {id, dictionary mask}.
        Map<String, long[]> common = new LinkedHashMap<>();   // simple title -> {service term id, Dictionaries mask}
        // Keeps the diacritised title from the first dictionary that produced each simplified
        // title.
        Map<String, String> commonTitles = new HashMap<>();
        for (Dic d : DICS) {
            List<Term> terms = new ArrayList<>();
            for (String t : d.terms()) {
                // The limit of -1 keeps trailing empty fields, so a line ending in "||" still
                // yields five fields and f[4] exists.
                String[] f = t.split("\\|", -1);
                String simple = simplify(f[0]);
                terms.add(new Term(f[0], simple, simple.substring(0, 1), Integer.parseInt(f[1]), f[2], f[3], f[4]));
            }
            // LiteralOrder: by start letter, then title, both in LOCALIZED (Persian) order, as countTermsByLetter groups them.
            terms.sort(Comparator.comparing(Term::letter, FA).thenComparing(Term::simple, FA));
            // A raw-content zstd dictionary made of markup fragments that recur in pages and
            // descriptions, plus the title. Every Contents and Descriptions row of this file is
            // compressed against exactly these bytes, which are stored only in encrypted form in
            // Dictionary.Key.
            byte[] key = ("<span class=\"ClassLogat\"></span> <strong></strong> <span class=\"ClassMani\"></span><p></p>"
                    + "<p>مثال: </p><p class=\"footnote\">۱. </p><span class=\"noteref\">۱</span><h2>حرف </h2> جمع آن «» است. " + d.title()).getBytes("UTF-8");
            Connection c = open("dictionary" + d.id() + ".db", DICTIONARY_DDL, 1);
            // No column list is given, so the values must follow DICTIONARY_DDL's column order;
            // PublishNo is 1 and Photo is NULL.
            sql(c, "INSERT INTO `Dictionary` VALUES (?,?,?,?,?,?,?,?,?)", d.id(), d.title(), 1, d.first(), d.second(),
                    d.summary(), d.about(), null, encrypt(key));
            // Only the named columns are set; Tel, Fax, Website and Photo stay NULL.
            sql(c, "INSERT INTO `Publisher` (`Id`, `Title`, `Location`, `About`, `Abstract`) VALUES (?,?,?,?,?)", 1,
                    "نشر نمونه", "تهران", "ناشر کتاب‌های آموزشی.", "ناشر این فرهنگ.");
            // roleId runs across all creators so CreatorRoles ids stay unique; role fields "1",
            // "2", "1,2" give rows 1 to 4.
            int roleId = 0;
            for (int i = 0; i < d.creators().length; i++) {
                String[] f = d.creators()[i].split("\\|");
                // A creator's id is its list position plus one, which CreatorRoles.CreatorId
                // repeats. The split has no limit, so all four fields must be non-empty.
                sql(c, "INSERT INTO `Creators` VALUES (?,?,?,?,?)", i + 1, f[0], f[2], f[3], null);
                for (String r : f[1].split(","))
                    sql(c, "INSERT INTO `CreatorRoles` VALUES (?,?,?)", ++roleId, i + 1, Integer.parseInt(r));
            }
            // Pages: volume 1 = introduction + 9 entries; volume 2 = title page + the rest + sources.
            List<Object[]> pages = new ArrayList<>();   // {volume, page, html, toc root title or null, term or null}
            pages.add(new Object[] {1, 1, "<h1>" + d.title() + "</h1><p>" + d.intro() + "</p><p><span class=\"highlight\">"
                    + "مدخل‌های حرف الف بی‌خرید نسخهٔ کامل خوانده می‌شوند.</span></p>", "مقدمه", null});
            // Holds the previous entry's start letter, so a heading is emitted only when the
            // letter changes.
            String letter = "";
            for (int i = 0; i < terms.size(); i++) {
                Term t = terms.get(i);
                // Entries 0 to 8 fill volume 1. Before entry 9 the volume 2 title page takes page
                // 1, and the letter is reset so that entry opens with a heading and a new
                // table-of-contents root. With fewer than 10 terms this page is never added.
                if (i == 9) {   // a letter that runs on into volume 2 gets its heading again
                    pages.add(new Object[] {2, 1, "<h1>" + d.title() + "</h1><p>جلد دوم</p>", "جلد دوم", null});
                    letter = "";
                }
                boolean first = !t.letter().equals(letter);
                letter = t.letter();
                // One letter is shown by a spelled-out name; every other letter is used as it is.
                String head = "حرف " + (letter.equals("ا") ? "الف" : letter);
                String html = (first ? "<h2>" + head + "</h2>" : "") + "<p><span class=\"ClassLogat\">" + t.title()
                        + "</span> <strong>(" + POS[t.pos()] + ")</strong> <span class=\"ClassMani\">" + t.meaning() + "</span>"
                        + (t.note().isEmpty() ? "" : "<span class=\"noteref\">۱</span>") + "</p>"
                        + (t.example().isEmpty() ? "" : "<p>مثال: " + t.example() + "</p>")
                        + (t.note().isEmpty() ? "" : "<p class=\"footnote\">۱. " + t.note() + "</p>");
                // Volume 1 entries sit on pages i+2, after the introduction on page 1. Volume 2
                // entries sit on pages i-7, so i=9 lands on page 2 right after its title page.
                pages.add(new Object[] {i < 9 ? 1 : 2, i < 9 ? i + 2 : i - 7, html, first ? head : null, t});
            }
            // The sources page follows the last page. With the 17 terms of each dictionary, entry
            // i=16 is on page 9 of volume 2, so sources goes on page 10.
            pages.add(new Object[] {2, (int) pages.get(pages.size() - 1)[1] + 1, "<h2>منابع</h2><p>این فرهنگ از این منابع فراهم آمده است:</p>"
                    + "<ol><li>فرهنگ‌های رایج عربی و فارسی</li><li>یادداشت‌های کلاس‌های آموزش زبان</li></ol>", "منابع", null});
            // tocId numbers ContentIndexes rows, rootId is the latest root and serves as ParentId
            // for the entries after it, and descId numbers Descriptions rows across all entries.
            int tocId = 0, rootId = 0, descId = 0;
            for (int p = 0; p < pages.size(); p++) {
                Object[] pg = pages.get(p);
                byte[] text = ((String) pg[2]).getBytes("UTF-8");
                // Content ids follow list order. Each page is compressed at level 19 against key,
                // and ContentLen keeps the uncompressed length.
                sql(c, "INSERT INTO `Contents` VALUES (?,?,?,?,?)", p + 1, pg[0], pg[1], Zstd.compressUsingDict(text, key, 19), text.length);
                if (pg[3] != null)
                    sql(c, "INSERT INTO `ContentIndexes` VALUES (?,?,?,?,?)", rootId = ++tocId, pg[0], pg[1], pg[3], null);
                // Pages with no term (introduction, volume 2 title page, sources) stop here.
                if (!(pg[4] instanceof Term t))
                    continue;
                // An entry's id is its position in the sorted list plus one, so Id and
                // LiteralOrder are equal. indexOf relies on record equality, so two identical term
                // lines would share the first one's id.
                int id = terms.indexOf(t) + 1;
                sql(c, "INSERT INTO `ContentIndexes` VALUES (?,?,?,?,?)", ++tocId, pg[0], pg[1], t.title(), rootId);
                // The lambda runs before the key is added, so common.size()+1 numbers new titles
                // 1, 2, 3 in order of first appearance across all dictionaries.
                long[] ct = common.computeIfAbsent(t.simple(), k -> new long[] {common.size() + 1, 0});
                // Dictionary 1 sets bit value 1 and dictionary 2 sets bit value 2, so a simplified
                // title found in both ends with mask 3.
                ct[1] |= 1L << (d.id() - 1);
                commonTitles.putIfAbsent(t.simple(), t.title());
                // CommonEntryId is the id of the matching service Term row, which links the entry
                // to its title in the service database.
                sql(c, "INSERT INTO `Entries` VALUES (?,?,?,?,?,?,?,?)", id, (int) ct[0], t.title(), t.simple(), pg[0], pg[1], t.letter(), id);
                // One attribute per entry, sharing the entry's id: Type is the part-of-speech
                // number and Value its label.
                sql(c, "INSERT INTO `EntryAttributes` VALUES (?,?,?,?)", id, id, t.pos(), POS[t.pos()]);
                // Each description opens with the headword (TermDescriptionView adds the star after it on the first
                // and drops it on later ones).
                List<String> descs = new ArrayList<>(List.of("<span class=\"ClassLogat\">" + t.title() + "</span><strong>"
                        + POS[t.pos()] + ":</strong> <span class=\"ClassMani\">" + t.meaning() + "</span>"));
                // A second description is added only when there is an example or a note. The <br/>
                // appears only when both are present.
                if (!t.example().isEmpty() || !t.note().isEmpty())
                    descs.add("<span class=\"ClassLogat\">" + t.title() + "</span>" + (t.example().isEmpty() ? "" : "مثال: "
                            + t.example()) + (t.example().isEmpty() || t.note().isEmpty() ? "" : "<br/>") + t.note());
                for (String s : descs) {
                    byte[] b = s.getBytes("UTF-8");
                    sql(c, "INSERT INTO `Descriptions` VALUES (?,?,?,?)", ++descId, id, b.length, Zstd.compressUsingDict(b, key, 19));
                }
            }
            for (int i = 0; i < d.relations().length; i++) {
                // Both titles must match a term title exactly, diacritics included, because the
                // lookup compares title() and not the simplified form.
                String[] f = d.relations()[i].split(">");
                int from = -1, to = -1;
                for (int k = 0; k < terms.size(); k++) {
                    if (terms.get(k).title().equals(f[0])) from = k + 1;
                    if (terms.get(k).title().equals(f[1])) to = k + 1;
                }
                // A relation's id is its position in the list plus one, and the third field
                // becomes RelationType.
                sql(c, "INSERT INTO `EntryRelations` VALUES (?,?,?,?,?)", i + 1, from, to, Integer.parseInt(f[2]), 1);
            }
            close(c);
        }
        // Written after the loop because common and commonTitles are only complete once every
        // dictionary has been processed.
        Connection c = open("qamus.jpg", SERVICE_DDL, 2);
        // Author is the first creator's name. Order and LocalOrder both take the dictionary id,
        // and both versions are 1.
        for (Dic d : DICS)
            sql(c, "INSERT INTO `Glossary` VALUES (?,?,?,?,?,?,?,?,?)", d.id(), d.title(), d.first(), d.second(),
                    d.creators()[0].split("\\|")[0], d.id(), d.id(), 1, 1);
        // Rows follow first appearance. Title is the first diacritised form seen, SimpleTitle the
        // map key, and Dictionaries the mask.
        for (Map.Entry<String, long[]> e : common.entrySet())
            sql(c, "INSERT INTO `Term` VALUES (?,?,?,?)", (int) e.getValue()[0], commonTitles.get(e.getKey()), e.getKey(), e.getValue()[1]);
        close(c);
    }
}
