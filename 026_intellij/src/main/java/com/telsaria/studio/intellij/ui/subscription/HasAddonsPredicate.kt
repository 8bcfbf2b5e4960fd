/*
 * Function object that answers true for a license-items response only when its addons collection
 * is non-empty.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.ls.api.repo.LicenseItemsResponse

internal object HasAddonsPredicate : (LicenseItemsResponse) -> Boolean {

    override fun invoke(it: LicenseItemsResponse) = hasAddons(it)

    private fun hasAddons(it: LicenseItemsResponse) = it.addons.isNotEmpty()
}
