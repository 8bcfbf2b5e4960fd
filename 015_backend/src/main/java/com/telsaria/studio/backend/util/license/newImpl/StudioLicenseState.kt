/*
 * Holds the two license states; every state except Limited makes studio features available.
 */
package com.telsaria.studio.backend.util.license.newImpl

enum class StudioLicenseState {
    Limited,
    Default;

    fun isStudioFeaturesAvailable(): Boolean {
        return this != Limited
    }
}
