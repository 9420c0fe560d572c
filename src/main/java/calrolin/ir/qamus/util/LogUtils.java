/*
 * Three logging calls, debug, error and info, each ignore their tag and message and always return
 * 0.
 */
package calrolin.ir.qamus.util;

public class LogUtils {

    public static int debug(String tag, String message) {
        return 0;
    }

    public static int error(String tag, String message) {
        return 0;
    }

    public static int info(String tag, String message) {
        return 0;
    }
}
