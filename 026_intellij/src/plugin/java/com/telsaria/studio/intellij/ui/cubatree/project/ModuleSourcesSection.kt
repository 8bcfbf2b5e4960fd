/*
 * Tree section that shows one CubaModule under ModuleBasedSection, passing that module in a
 * one-element array together with ModuleType.ROOT. The name, view settings, weight and icon are
 * forwarded unchanged.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.ModuleType
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileSystemItem
import javax.swing.Icon

class ModuleSourcesSection(project: Project,
                           name: String, viewSettings: ViewSettings,
                           weight: Int,
                           icon: Icon?,
                           val cubaModule: CubaModule
):
        ModuleBasedSection(
                project, name, viewSettings, weight,
                object : PsiFileSystemItemFilter {
                    /**
                     * Accepts every file system item, so this section's filter hides nothing.
                     */
                    override fun shouldShow(item: PsiFileSystemItem) = true
                },
                icon, arrayOf(cubaModule), ModuleType.ROOT
        )
