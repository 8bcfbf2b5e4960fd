package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.md.CaptionLoadingFacade
import com.telsaria.studio.backend.md.KeyMessage
import com.telsaria.studio.backend.md.MainMessagePack
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionConfig
import com.telsaria.studio.backend.util.CacheHolder
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager

private const val PLACEHOLDER = "PLACEHOLDER"
private const val PERMISSION = "PERMISSION"

/**
 * The cache key joins the id with the config path, so the same permission id in two configs gets
 * separate captions.
 */
fun CacheHolder.getCaption(id: String, config: SpecificPermissionConfig): String? {
    return getValue("${id}_${config.realPath}") {
        val project = config.document.project
        val captionLoadingFacade = CaptionLoadingFacade.getInstance(project)

        // Captions are loaded from the main web module's messages; without one, the caption is
        // null.
        val webModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB)
                ?: return@getValue null

        captionLoadingFacade.loadCaption(KeyMessage("permission-config.$id", MainMessagePack), webModule)
    }
}
