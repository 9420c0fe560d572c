/*
 * Builds the asset path of each UI font role from the font family stored in AppSettings and loads
 * its typeface through TypefaceCache. With DROID, BOLD resolves to fonts/DroidSerif_Medium.ttf,
 * TITLE and MEDIUM resolve to fonts/DroidSerif.ttf, and every other role uses the _Light file.
 */
package calrolin.ir.qamus.app;

import android.graphics.Typeface;

import com.jaldevio.commons.text.TypefaceCache;

public enum AppFont {
  REGUlAR, MEDIUM, BOLD,
  TITLE, TOAST, COACH_MARK,
  BUTTON;

  public Typeface getTypeface() {
    return TypefaceCache.getInstance().getTypeface(ProjApp.getAppContext(), getPath());
  }

  public String getPath() {
    final String font = AppSettings.getInstance().getTextFont().getName();
    String fileName;
    switch (this) {
      case BOLD:
        fileName = font + "_Medium.ttf";
        break;
      case TITLE:
      case MEDIUM:
        fileName = font + ".ttf";
        break;
      default:
        fileName = font + "_Light.ttf";
    }

    return "fonts/" + fileName;
  }
}
