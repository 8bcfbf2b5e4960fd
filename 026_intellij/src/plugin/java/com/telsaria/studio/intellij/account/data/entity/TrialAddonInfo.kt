/*
 * Describes one trial addon and matches it by exact name against addon info or component
 * descriptors. Its expiry is derived from the days left.
 */
package com.telsaria.studio.intellij.account.data.entity

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import java.time.LocalDateTime

data class TrialAddonInfo(
    val name: String,
    val daysLeft: Int?,
    val downloadLink: String?,
    val used: Boolean,
) {
    /**
     * Computed from the current clock on each read, so two reads can differ. It is null when
     * daysLeft is null; for example, daysLeft 3 gives now plus three days.
     */
    val expiryDate: LocalDateTime?
        get() = daysLeft?.let {
            LocalDateTime.now().plusDays(it.toLong())
        }

    /**
     * Compares the two names as exact, case-sensitive strings.
     */
    fun match(addonInfo: AddonInfo) = addonInfo.addonName == name
    
    fun match(descriptor: AppComponentDescriptor) = name == descriptor.name
}
