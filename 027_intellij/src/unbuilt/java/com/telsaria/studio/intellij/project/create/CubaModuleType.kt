/*
 * Registers the CUBA module type under the ID CUBA_MODULE and supplies its builder, display name,
 * the same description text as the wizard entry, and a menu icon. getInstance looks the type up
 * through ModuleTypeManager and casts the result, so it throws if that ID is registered to another
 * class or missing.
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
        fun getInstance(): CubaModuleType {
            return ModuleTypeManager.getInstance().findByID(ID) as CubaModuleType
        }
    }
}
