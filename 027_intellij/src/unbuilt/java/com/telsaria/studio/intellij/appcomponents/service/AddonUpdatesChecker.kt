/*
 * Project-level contract for finding addons that can be updated; getInstance fetches the
 * implementation that ServiceManager has registered for the project.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

interface AddonUpdatesChecker {

    companion object {
        @JvmStatic
        fun getInstance(project: Project): AddonUpdatesChecker =
                ServiceManager.getService(project, AddonUpdatesChecker::class.java)
    }

    /**
     * Returns the marketplace descriptors of the updatable addons, not the addons themselves.
     */
    fun findUpdatableAddons(): Set<AppComponentDescriptor>
}
