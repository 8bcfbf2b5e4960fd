/*
 * Describes a trial addon and matches it by exact, case-sensitive name against addon info or
 * component descriptors.
 */
package com.telsaria.studio.intellij.account.data.entity

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.AddonInfo
import java.time.LocalDateTime

data class TrialAddonInfo(val name: String, val daysLeft: Int?, val downloadLink: String?, val used: Boolean) {
    /**
     * Recomputed from the clock on every read: daysLeft 3 gives three days after now, and a null
     * daysLeft gives null.
     */
    val expiryDate: LocalDateTime? get() = daysLeft?.let { LocalDateTime.now().plusDays(it.toLong()) }
    fun match(addonInfo: AddonInfo) = addonInfo.addonName == name
    fun match(descriptor: AppComponentDescriptor) = name == descriptor.name
}
