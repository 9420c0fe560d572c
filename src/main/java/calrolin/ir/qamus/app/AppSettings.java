/*
 * Keeps the app's settings in the default SharedPreferences and holds a registry of text spans
 * keyed by markup tag name. One lazily created instance reads a setting on each call and never
 * caches it. Enum settings are stored by constant name, and a default is used when the key is
 * absent. The font and text-size setters commit the value and then post an EventBus event.
 * TextSize scales by the current font's normalize factor, so text size depends on both settings.
 * The span registry is built once, in the constructor, from color resources.
 */
package calrolin.ir.qamus.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.annotation.DimenRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;

import java.util.Date;

import com.jaldevio.commons.text2.CompositeCharacterStyle;
import com.jaldevio.commons.text2.StyleSpanRegistry;

import calrolin.ir.almonjed.R;

import org.greenrobot.eventbus.EventBus;

public class AppSettings {

  private static AppSettings instance;

  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized AppSettings getInstance() {
    if (instance == null) {
      instance = new AppSettings();
    }
    return instance;
  }

  /**
   * Field initializers run before the constructor body, so context is set by the time
   * initSpanStyles resolves colors with it.
   */
  private Context context = ProjApp.getAppContext();
  private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
  private StyleSpanRegistry spanStyles;

  private AppSettings() {
    initSpanStyles();
  }

  public StyleSpanRegistry getSpanStyles() {
    return spanStyles;
  }

  /**
   * String, Integer and Boolean are stored as they are, and a Date is stored as its epoch
   * milliseconds. Any other type throws IllegalArgumentException. A null value fails every
   * instanceof test and then throws NullPointerException at value.getClass(). commit() writes
   * synchronously before returning.
   */
  private void putPreference(String key, Object value) {
    SharedPreferences.Editor editor = preferences.edit();
    if (value instanceof String) {
      editor.putString(key, (String) value);
    } else if (value instanceof Integer) {
      editor.putInt(key, (Integer) value);
    } else if (value instanceof Boolean) {
      editor.putBoolean(key, (Boolean) value);
    } else if (value instanceof Date) {
      editor.putLong(key, ((Date) value).getTime());
    } else {
      throw new IllegalArgumentException("Unsupported type: " + value.getClass().getSimpleName());
    }
    editor.commit();
  }

  public int getLastInstalledVersion() {
    // Returns 0 when no version has ever been stored.
    return preferences.getInt(PreferenceKey.LAST_INSTALLED_VERSION.name(), 0);
  }

  public void setLastInstalledVersion(int lastInstalledVersion) {
    putPreference(PreferenceKey.LAST_INSTALLED_VERSION.name(), lastInstalledVersion);
  }

  public TextTheme getTextTheme() {
    // valueOf throws IllegalArgumentException if the stored string matches no TextTheme constant.
    // WHITE is used only when the key is absent.
    return TextTheme.valueOf(preferences.getString(PreferenceKey.TEXT_THEME.name(), TextTheme.WHITE.name()));
  }


  public FontFamily getTextFont() {
    return FontFamily.valueOf(preferences.getString(PreferenceKey.TEXT_FONT.name(), FontFamily.DROID.name()));
  }

  public void setTextFont(FontFamily font) {
    putPreference(PreferenceKey.TEXT_FONT.name(), font.name());
    // The event is posted after commit, so a subscriber that calls getTextFont already sees the
    // new family.
    EventBus.getDefault().post(new FontChangedEvent(font));
  }

  public TextSize getTextSize() {
    return TextSize.valueOf(preferences.getString(PreferenceKey.TEXT_SIZE.name(), TextSize.MEDIUM.name()));
  }

  public void setTextSize(TextSize textSize) {
    putPreference(PreferenceKey.TEXT_SIZE.name(), textSize.name());
    // Subscribers that call getFactor after this event get the factor of the new size.
    EventBus.getDefault().post(new TextSizeChangedEvent(textSize));
  }

  public boolean isIntroVisited() {
    return preferences.getBoolean(PreferenceKey.INTRO_VISITED.name(), false);
  }

  public void setIntroVisited() {
    putPreference(PreferenceKey.INTRO_VISITED.name(), true);
  }

  private void initSpanStyles() {
    spanStyles = new StyleSpanRegistry();

    // Keys are tag names: strong is bold, a takes the link color, and noteref is drawn as
    // subscript.
    spanStyles.putCharacterStyle("strong", new StyleSpan(Typeface.BOLD));
    spanStyles.putCharacterStyle("a", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_link)));
    spanStyles.putCharacterStyle("noteref", new SubscriptSpan());

    // A composite style puts several spans under one key. h1 to h3 differ only in color.
    CompositeCharacterStyle h1 = new CompositeCharacterStyle();
    h1.put(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_h1)));
    h1.put(new StyleSpan(Typeface.BOLD));
    spanStyles.putCharacterStyle("h1", h1);

    CompositeCharacterStyle h2 = new CompositeCharacterStyle();
    h2.put(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_h2)));
    h2.put(new StyleSpan(Typeface.BOLD));
    spanStyles.putCharacterStyle("h2", h2);

    CompositeCharacterStyle h3 = new CompositeCharacterStyle();
    h3.put(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_h3)));
    h3.put(new StyleSpan(Typeface.BOLD));
    spanStyles.putCharacterStyle("h3", h3);

    CompositeCharacterStyle classLogat = new CompositeCharacterStyle();
    classLogat.put(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_term)));
    classLogat.put(new StyleSpan(Typeface.BOLD));
    // Term entries are bold and colored, and they are drawn 1.3 times the surrounding text size.
    classLogat.put(new RelativeSizeSpan(1.3f));
    spanStyles.putCharacterStyle("ClassLogat", classLogat);

    CompositeCharacterStyle classMoshtagh = new CompositeCharacterStyle();
    classMoshtagh.put(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_moshtagh)));
    classMoshtagh.put(new StyleSpan(Typeface.BOLD));
    classMoshtagh.put(new RelativeSizeSpan(1.2f));
    spanStyles.putCharacterStyle("ClassMoshtag", classMoshtagh);

    spanStyles.putCharacterStyle("ClassMani", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_definition)));
    spanStyles.putCharacterStyle("ClassQuran", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_quran)));

    // Unlike the other entries this sets a background color, so it can overlay text that already
    // has a foreground style.
    spanStyles.putCharacterStyle("highlight", new BackgroundColorSpan(ContextCompat.getColor(context, R.color.text_highlight)));
  }

  // region preference keys
  public enum PreferenceKey {
    /**
     * Each constant's name() is the literal SharedPreferences key, so renaming a constant orphans
     * the values stored under the old name.
     */
    LAST_INSTALLED_VERSION(PreferenceCategory.APPLICATION),
    UI_LANG(PreferenceCategory.APPLICATION),
    TEXT_SIZE(PreferenceCategory.APPLICATION),
    TEXT_FONT(PreferenceCategory.APPLICATION),
    TEXT_THEME(PreferenceCategory.APPLICATION),
    INTRO_VISITED(PreferenceCategory.APPLICATION),
    FAVORITE_SYNC_TIME(PreferenceCategory.USER);

    PreferenceKey(PreferenceCategory category) {
      this.category = category;
    }

    // region category
    enum PreferenceCategory {
      APPLICATION,//preferences that are not related to a user
      USER//preferences that are related to a user
    }

    private PreferenceCategory category;
  }

  public enum TextTheme {
    BEIGE,
    BLACK,
    WHITE;

    /**
     * Starts at Color.WHITE, so the WHITE case needs no assignment. BEIGE is read from a resource
     * through the app context.
     */
    public int getBaseColor() {
      int color = Color.WHITE;
      switch (this) {
        case BEIGE:
          color = ContextCompat.getColor(ProjApp.getAppContext(), R.color.beige);
          break;
        case BLACK:
          color = Color.BLACK;
          break;
        case WHITE:
          break;
      }
      return color;
    }
  }


  public enum FontFamily {
    /**
     * fileName is the asset prefix that AppFont adds suffixes to. normalizeFactor scales text so
     * that the families render at comparable sizes.
     */
    DROID("DroidSerif", R.string.font_droid, 1.15f),
    SAMIM("Samim", R.string.font_samim, 1.0f),
    SAHEL("Sahel", R.string.font_sahel, 1.0f);

    private String fileName;
    @StringRes
    private int fontName;
    private float normalizeFactor;

    FontFamily(String fileName, @StringRes int fontName, float normalizeFactor) {
      this.fileName = fileName;
      this.fontName = fontName;
      this.normalizeFactor = normalizeFactor;
    }

    public String getName() {
      return fileName;
    }

    public float getNormalizeFactor() {
      return normalizeFactor;
    }

    @Override
    public String toString() {
      // Resolves the localized display name on each call, so it needs the application context to
      // be available.
      return ProjApp.getAppContext().getString(fontName);
    }
  }

  public enum TextSize {
    SMALL(R.string.text_size_small, 0.9f),
    MEDIUM(R.string.text_size_medium, 1.0f),
    LARGE(R.string.text_size_large, 1.18f);

    @StringRes
    private int title;
    private float factor;

    TextSize(@StringRes int title, float factor) {
      this.title = title;
      this.factor = factor;
    }

    /**
     * The size factor is multiplied by the font factor. For example, LARGE with DROID gives 1.18 ×
     * 1.15 ≈ 1.357, and SMALL with SAMIM gives 0.9.
     */
    public float getFactor() {
      return factor * AppSettings.getInstance().getTextFont().getNormalizeFactor();
    }

    public float getRelativeSize(Context context, @DimenRes int dimenRes) {
      // The pixel size of the dimension is multiplied by getFactor(). For example, a 20 px
      // dimension at MEDIUM with DROID gives 20 × 1.15 = 23.0.
      return context.getResources().getDimensionPixelSize(dimenRes) * getFactor();
    }

    @Override
    public String toString() {
      return ProjApp.getAppContext().getString(title);
    }
  }

  /**
   * Carries the size that setTextSize has just committed.
   */
  public static class TextSizeChangedEvent {

    private TextSize size;

    public TextSizeChangedEvent(TextSize size) {
      this.size = size;
    }

    public TextSize getSize() {
      return size;
    }
  }

  /**
   * Carries the family that setTextFont has just committed.
   */
  public static class FontChangedEvent {

    private FontFamily font;

    public FontChangedEvent(FontFamily font) {
      this.font = font;
    }

    public FontFamily getFont() {
      return font;
    }
  }

}
