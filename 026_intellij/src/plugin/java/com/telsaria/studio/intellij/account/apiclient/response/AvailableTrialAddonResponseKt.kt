/*
 * Converts a trial add-on response into the TrialAddonInfo entity by passing its four fields
 * positionally, in declaration order.
 */
@file:JvmName("AvailableTrialAddonResponseKt")

package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo

fun AvailableTrialAddonResponse.toTrialAddonInfo(): TrialAddonInfo {
    return TrialAddonInfo(name, daysLeft, downloadLink, used)
}
