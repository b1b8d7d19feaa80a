/*
 * Answers whether the offline cache may be used: external storage must report mounted, and caching
 * itself is never switched off.
 */
package clar.tanzania.luna;

import android.os.Environment;

/**
 * Whether the offline cache can be used now.
 */
final class CacheAvailability {

    private CacheAvailability() {
    }

    /**
     * The cache folder is on external storage, which must be mounted writable.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * No setting turns caching off, so it is always on.
     */
    static boolean isEnabled() {
        return true;
    }
}
