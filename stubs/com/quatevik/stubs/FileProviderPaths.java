package com.quatevik.stubs;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Host stand-in: on a device the app's process has one data directory for its whole life, and
 * FileProvider keeps the paths it resolved from it for that life. Robolectric gives every test a
 * new data directory in the same process, so a test that shares files first drops those paths.
 */
public final class FileProviderPaths {
    private FileProviderPaths() {}

    public static void forget() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }
}
