/*
 * Gives each simulated device its own stored state by prefixing every SharedPreferences and
 * database name with the device name and a dash: device "bob-tablet" asking for preferences "x"
 * gets "bob-tablet-x", while all other Context calls go straight to the wrapped context.
 */
package support;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The host app's storage on one simulated device: two clients in one process are two devices, so
 * each gets its own preferences and databases (names prefixed with the device name).
 */
public final class DeviceContext extends ContextWrapper {

    private final String prefix;

    public DeviceContext(Context base, String device) {
        super(base);
        this.prefix = device + "-";
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(prefix + name, mode);
    }

    @Override
    public File getDatabasePath(String name) {
        return super.getDatabasePath(prefix + name);
    }
}
