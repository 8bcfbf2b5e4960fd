/*
 * Maps a parsed trial add-on response onto the TrialAddonInfo entity, copying all four fields in
 * declaration order.
 */
@file:JvmName("AvailableTrialAddonResponseKt")

package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo

fun AvailableTrialAddonResponse.toTrialAddonInfo(): TrialAddonInfo {
    return TrialAddonInfo(
        name,
        daysLeft,
        downloadLink,
        used,
    )
}
