/*
 * Caches the caption of the menu item behind a screen node and loads it through the caption
 * loading facade from the main web module. Each caption is stored as a cached value on this
 * object, under a key looked up by the caption's cache key. Every entry depends on one
 * modification tracker, so a call to reset drops all of them at once and the next lookup loads
 * again.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.backend.md.CaptionLoadingFacade
import com.telsaria.studio.backend.md.captionInfo
import com.telsaria.studio.backend.util.CacheKeyStore
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.intellij.ModuleType
import com.telsaria.studio.intellij.ui.role.screen.ScreenPermissionsTreeModel.ScreenNode
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

class CaptionCache(private val project: Project) : UserDataHolderBase() {
    /**
     * Each cached caption depends on this tracker; bumping it invalidates every entry together.
     */
    private val cacheReset = SimpleModificationTracker()
    private val captionLoadingFacade = project.service<CaptionLoadingFacade>()

    fun getScreenCaption(screenNode: ScreenNode): String? {
        // Screen nodes without a menu item have no caption and are never cached.
        val menuItem = screenNode.menuItem ?: return null
        val captionInfo = menuItem.captionInfo
        // The key store is indexed by the caption's cache key, and the double bang throws if no
        // key comes back for it.
        val key = CacheKeyStore.getKeys<String?>(project, this)[captionInfo.cacheKey]!!
        // This object is the user data holder that stores the values, and the final false turns
        // off tracking of the cached value itself.
        return CachedValuesManager.getManager(project).getCachedValue(this, key, {
            val moduleWeb = CubaModuleManager.getInstance(project).getModule(CubaModule.WEB, ModuleType.MAIN)
            // When there is no main web module, null is cached and stays until reset is called.
            val screenCaption = moduleWeb?.let {
                captionLoadingFacade.loadCaption(captionInfo, moduleWeb)
            }
            CachedValueProvider.Result.create(screenCaption, cacheReset)
        }, false)
    }

    fun reset() {
        cacheReset.incModificationCount()
    }
}
