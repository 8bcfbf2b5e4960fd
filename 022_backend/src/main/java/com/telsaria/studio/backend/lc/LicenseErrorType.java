/*
 * Lists the license error states and offers lookup helpers. getAll hands back a fresh array copy,
 * so callers may modify it freely. byName needs the exact constant name and throws
 * IllegalArgumentException otherwise.
 */
package com.telsaria.studio.backend.lc;

public enum LicenseErrorType {
    NO_ERROR,
    FILE_NOT_FOUND,
    INVALID_FILE,
    SUBSCRIPTION_EXPIRED,
    SUBSCRIPTION_BANNED;

    public static LicenseErrorType[] getAll() {
        return LicenseErrorType.values().clone();
    }

    public static LicenseErrorType byName(String name) {
        return Enum.valueOf(LicenseErrorType.class, name);
    }

}
