/*
 * Holds a shared Locale constant for Persian with the country code IR.
 */
package calrolin.ir.qamus.util;

import java.util.Locale;

public class PersianLocale {

    public static final Locale PERSIAN = new Locale("fa", "IR");
}
