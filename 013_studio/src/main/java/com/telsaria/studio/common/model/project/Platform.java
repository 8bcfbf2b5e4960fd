/*
 * The four application tiers for which BaseProject keeps separate property maps.
 */
package com.telsaria.studio.common.model.project;

public enum Platform {
    CORE,
    WEB,
    PORTAL,
    DESKTOP,
}
