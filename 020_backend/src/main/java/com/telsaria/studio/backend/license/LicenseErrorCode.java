/*
 * Lists the outcomes of a license check; valuesCopy returns a cloned array, and fromName uses
 * valueOf, so an unknown or null name throws.
 */
package com.telsaria.studio.backend.license;

public enum LicenseErrorCode {

    NO_ERROR,
    FILE_NOT_FOUND,
    INVALID_FILE,
    SUBSCRIPTION_EXPIRED,
    SUBSCRIPTION_BANNED,
    TRIAL_SUBSCRIPTION_EXPIRED;

    public static LicenseErrorCode[] valuesCopy() {
        return values().clone();
    }

    public static LicenseErrorCode fromName(String name) {
        return LicenseErrorCode.valueOf(name);
    }

}
