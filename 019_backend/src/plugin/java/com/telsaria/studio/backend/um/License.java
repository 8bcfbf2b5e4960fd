package com.telsaria.studio.backend.um;

/**
 * The licence whose concurrent use a ConcurrentLicenseUsage reports.
 */
public class License {
}
