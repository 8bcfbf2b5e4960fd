package com.telsaria.studio.common.model.base;

/**
 * Selects the per-tier property map that getProperty reads.
 */
public enum BaseProject$PropertyScope {
    CORE,
    WEB,
    PORTAL,
    DESKTOP
}
