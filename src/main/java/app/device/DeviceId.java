/*
 * Reads the ANDROID_ID secure setting through the context's content resolver on every call.
 */
package app.device;

import android.content.Context;
import android.provider.Settings;

public class DeviceId {

    /** the device's Settings.Secure.ANDROID_ID. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
