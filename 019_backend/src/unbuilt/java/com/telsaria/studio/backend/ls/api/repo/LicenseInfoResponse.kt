/*
 * Wraps raw license text and decodes it through StudioManager.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.telsaria.studio.backend.sm.DecodedLicense
import com.telsaria.studio.backend.sm.StudioManager

data class LicenseInfoResponse(val content : String) {
    /**
     * The decode runs on first access, and lazy keeps the result, null included, for later reads.
     */
    val decoded: DecodedLicense?  by lazy { StudioManager.getInstance().decodeLicense(content) }
}
