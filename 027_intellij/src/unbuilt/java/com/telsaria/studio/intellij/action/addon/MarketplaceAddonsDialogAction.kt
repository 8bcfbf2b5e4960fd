/*
 * Action labelled "Marketplace..." that opens the add-ons dialog on the marketplace tab unless
 * another tab is passed to its constructor.
 */
package com.telsaria.studio.intellij.action.addon

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import kotlin.jvm.JvmOverloads

class MarketplaceAddonsDialogAction @JvmOverloads constructor(
        override val dialogTab: AddonsDialogTab = AddonsDialogTab.MARKETPLACE
) : AddonsDialogAction(
        "Marketplace...",
        icon = CubaIcons.Menu.Marketplace
)
