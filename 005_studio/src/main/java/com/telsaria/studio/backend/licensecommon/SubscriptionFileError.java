package com.telsaria.studio.backend.licensecommon;

/**
 * Result of checking the subscription info file. Only NO_ERROR lets subscription-only features
 * through; InvalidLicenseWindow shows a message for each of the others.
 */
public enum SubscriptionFileError {
    NO_ERROR,
    FILE_NOT_FOUND,
    INVALID_SUBSCRIPTION,
    SUBSCRIPTION_EXPIRED,
    SUBSCRIPTION_BANNED
}
