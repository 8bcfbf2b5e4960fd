/*
 * Two states, where only Limited turns studio features off and Default leaves them on.
 */
package com.telsaria.studio.backend.util.license.newImpl

enum class StudioLicenseState {
    Limited,
    Default;

    val isStudioFeaturesAvailable: Boolean
        get() {
            return this != Limited
        }
}
