/*
 * Constants naming a license check's result, from no error to specific failures.
 */
package com.telsaria.studio.backend.licensing;

public enum LicenseErrorCode {

    NO_ERROR,
    FILE_NOT_FOUND,
    INVALID_FILE,
    SUBSCRIPTION_EXPIRED,
    SUBSCRIPTION_BANNED,
    TRIAL_SUBSCRIPTION_EXPIRED

}
