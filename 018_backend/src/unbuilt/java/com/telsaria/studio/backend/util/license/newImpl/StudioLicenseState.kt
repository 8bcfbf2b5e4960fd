/*
 * Defines three license levels, with features unavailable only at Limited.
 */
package com.telsaria.studio.backend.util.license.newImpl

enum class StudioLicenseState {
    Limited,
    Default,
    Priority;

    fun isStudioFeaturesAvailable(): Boolean = this != Limited
}
