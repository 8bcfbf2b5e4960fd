/*
 * Wraps raw license content so it can be decoded into subscription info through the studio
 * manager.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.backend.sm.SubscriptionInfo

data class LicenseInfoResponse(
    val content: String
) {

    /**
     * Decoded once on first read and then cached; it may be null.
     */
    val decoded: SubscriptionInfo? by lazy {
        StudioManager.getInstance().decodeSubscriptionInfo(content)
    }

}
