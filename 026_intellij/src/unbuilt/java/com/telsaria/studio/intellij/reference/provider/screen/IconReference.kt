/*
 * Resolves an icon attribute value to a navigable element and offers known icon paths as
 * completion variants. Resolution goes through a navigable element chosen once, on first use, per
 * reference. Variants are gathered from the three injected loaders plus an icon set for the
 * module.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.telsaria.studio.ui.util.icon.loader.AppIconsLoader
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.loader.FontAwesomeIconsLoader
import com.telsaria.studio.ui.util.icon.loader.IconSetLoader
import com.telsaria.studio.ui.util.icon.model.CubaIconNavigablePsiElement
import com.telsaria.studio.ui.util.icon.model.EmptyCubaIconNavigablePsiElement
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase

/**
 * The true flag passed to PsiReferenceBase makes the reference soft, so a value that fails to
 * resolve is not reported as an error.
 */
class IconReference(attributeValue: PsiElement,
                    val project: Project,
                    val module: Module?,
                    private val cubaIcons: CubaIconsLoader,
                    private val fontAwesomeIcons: FontAwesomeIconsLoader,
                    private val appIcons: AppIconsLoader) : PsiReferenceBase<PsiElement>(attributeValue, true) {

    private val cubaIconNavigablePsiElement: CubaIconNavigablePsiElement by lazy {
        if (StudioProject.isCubaProjectParsed(project) && !value.startsWith("resource://")) {
            if (module != null) CubaIconNavigablePsiElement(value, project, module) else
                EmptyCubaIconNavigablePsiElement(value, project, module)
        } else EmptyCubaIconNavigablePsiElement(value, project, module)
    }

    override fun resolve(): PsiElement? {
        // Returns null when find yields nothing.
        return cubaIconNavigablePsiElement.find()?.element
    }

    override fun getVariants(): Array<Any?> {
        // Loading runs inside a read action, in the order cubaIcons, FontAwesome, module icon set
        // (skipped when module is null), then app icons; duplicate paths are kept.
        return ReadAction.compute<MutableList<IconInfo>, RuntimeException> {
            val icons = mutableListOf<IconInfo>()
            icons.addAll(cubaIcons.loadIcons())
            icons.addAll(fontAwesomeIcons.loadIcons())
            module?.let { icons.addAll(IconSetLoader(project, module).loadIcons()) }
            icons.addAll(appIcons.loadIcons())
            icons
        }.stream().map { it.iconPath }.toArray()
    }

}
