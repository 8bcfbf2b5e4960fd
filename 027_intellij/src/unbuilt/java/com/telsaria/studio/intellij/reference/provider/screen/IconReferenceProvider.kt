/*
 * Supplies icon references for a PSI element. It only does so once the project has been parsed and
 * the element belongs to a module; in every other case it returns an empty array. When both checks
 * pass, it returns a single IconReference carrying the element, the project, the module and three
 * icon loaders.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.ui.util.icon.loader.AppIconsLoader
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.loader.FontAwesomeIconsLoader
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

class IconReferenceProvider: PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
        val project = element.project
        // No references are offered before StudioProject reports the project as parsed.
        if (!StudioProject.isCubaProjectParsed(project))
            return PsiReference.EMPTY_ARRAY

        val module = ModuleUtilCore.findModuleForPsiElement(element)
        // Elements not attached to any module also get an empty array rather than a reference.
        module ?: return PsiReference.EMPTY_ARRAY

        // The loaders are created afresh on each call; none is cached on the provider.
        val cubaIcons = CubaIconsLoader(element.project)
        val fontAwesomeIcons = FontAwesomeIconsLoader(element.project)
        val resolveNameConflict = AppIconsLoader(element.project)
        return arrayOf(IconReference(
                element,
                element.project,
                module,
                cubaIcons,
                fontAwesomeIcons,
                resolveNameConflict))
    }
}
