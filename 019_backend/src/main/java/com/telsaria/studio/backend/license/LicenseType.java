/*
 * Enumerates three license kinds; all() returns a fresh array copy, and parse accepts only exact
 * constant names.
 */
package com.telsaria.studio.backend.license;

public enum LicenseType {
    COMMERCIAL,
    TRIAL,
    FREE;

    public static LicenseType[] all() {
        return LicenseType.values().clone();
    }

    public static LicenseType parse(String s) {
        return Enum.valueOf(LicenseType.class, s);
    }
}
