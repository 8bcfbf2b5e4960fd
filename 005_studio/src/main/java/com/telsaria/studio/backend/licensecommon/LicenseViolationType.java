package com.telsaria.studio.backend.licensecommon;

/**
 * What a project does beyond the free use: too many entities, or premium add-ons among its base
 * projects.
 */
public enum LicenseViolationType {
    ENTITIES_NUMBER_EXCEEDED,
    BASE_PROJECTS_FOUND
}
