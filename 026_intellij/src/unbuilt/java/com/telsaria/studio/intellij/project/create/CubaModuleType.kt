/*
 * Registers the module type "CUBA" under the ID CUBA_MODULE, with its icon and a localized
 * description. Each call to createModuleBuilder returns a new CubaModuleBuilder.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.CubaIcons
import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.module.ModuleTypeManager
import javax.swing.Icon

class CubaModuleType : ModuleType<CubaModuleBuilder>(ID) {
    override fun createModuleBuilder(): CubaModuleBuilder {
        return CubaModuleBuilder()
    }

    override fun getName(): String {
        return "CUBA"
    }

    override fun getDescription(): String {
        return PmResourceBundle.message("CubaModuleBuilder.description")
    }

    override fun getNodeIcon(isOpened: Boolean): Icon {
        return CubaIcons.Menu.Cuba
    }

    companion object {
        const val ID = "CUBA_MODULE"

        /**
         * Looks up the registered instance by ID on each access; it throws if no type is
         * registered under that ID or if the registered type is of another class.
         */
        val instance: CubaModuleType
            get() = ModuleTypeManager.getInstance().findByID(ID)!! as CubaModuleType
    }
}
