package calrolin.ir.qamus.app;

import android.content.Context;

import java.io.File;

public class FileUtils {

  public static File getFilesDirectory(Context context, String name) {
    File dir = context.getFilesDir();
    // A name that is not blank gives a subdirectory of that name; otherwise the files dir itself
    // is used.
    if (!org.apache.commons.lang3.StringUtils.isBlank(name)) {
      dir = new File(dir.getAbsolutePath() + File.separator + name);
    }

    if (dir != null && !dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  public static File getExternalFilesDirectory(Context context, String name) {
    File dir = context.getExternalFilesDir(name);

    if (dir != null && !dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Prefers external storage and falls back to internal when the external dir is null or could not
   * be created.
   */
  public static File getPreferredDirectory(Context context, String name) {
    File dir = getExternalFilesDirectory(context, name);
    if (dir == null || !dir.exists()) {
      dir = getFilesDirectory(context, name);
    }
    return dir;
  }

}
