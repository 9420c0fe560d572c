/*
 * Returns the device's Settings.Secure ANDROID_ID, read through the given context's content
 * resolver, as the payload string for a purchase.
 */
package calrolin.ir.qamus.app;

import android.content.Context;
import android.provider.Settings;

/**
 * The developer payload a purchase carries: the id of the device that asks for it.
 */
public class PurchasePayload {

    public static String create(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
