/*
 * Lists license kinds; fromName delegates to valueOf, so an unknown name throws.
 */
package com.telsaria.studio.backend.license;

public enum LicenseType {
    COMMERCIAL,
    TRIAL,
    FREE;

    public static LicenseType[] valuesCopy() {
        return values().clone();
    }

    public static LicenseType fromName(String name) {
        return LicenseType.valueOf(name);
    }

}
