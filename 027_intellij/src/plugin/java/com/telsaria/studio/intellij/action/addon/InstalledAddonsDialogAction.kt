/*
 * Action that opens the add-ons dialog on the installed tab by default, with a CubaTreeBundle
 * title followed by an ellipsis and the add-ons tree icon.
 */
package com.telsaria.studio.intellij.action.addon

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import kotlin.jvm.JvmOverloads

class InstalledAddonsDialogAction @JvmOverloads constructor(
        override val dialogTab: AddonsDialogTab = AddonsDialogTab.INSTALLED
) : AddonsDialogAction(
        CubaTreeBundle.message("Project.addons.name") + "...",
        icon = CubaIcons.Tree.AddOns
    ) {

    companion object {
        @JvmStatic
        val ID = "installedAddonsAction"
    }

}
