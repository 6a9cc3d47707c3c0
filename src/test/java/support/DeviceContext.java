package support;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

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
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(prefix + name, mode);
    }

    @Override
    public File getDatabasePath(String name) {
        return super.getDatabasePath(prefix + name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(prefix + name, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) {
        return super.openOrCreateDatabase(prefix + name, mode, factory, handler);
    }

    @Override
    public boolean deleteDatabase(String name) {
        return super.deleteDatabase(prefix + name);
    }
}
