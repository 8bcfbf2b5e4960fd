/*
 * Supplies icon references for PSI elements. It returns a single IconReference only when the
 * project is a CUBA project and the element belongs to a module, and an empty array otherwise.
 * Each call creates new loaders for the element's project.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.util.CubaConstants
import com.telsaria.studio.ui.util.icon.loader.AppIconsLoader
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.loader.FontAwesomeIconsLoader
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

class IconReferenceProvider : PsiReferenceProvider() {

    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
        val project = element.project

        // This early return skips the module lookup and loader creation for projects that are not
        // CUBA projects.
        if (!CubaConstants.isCubaProject(project))
            return PsiReference.EMPTY_ARRAY

        val module = ModuleUtilCore.findModuleForPsiElement(element)

        // Because only a non-null module gets here, references built by this provider always use
        // the full navigable-element branch.
        return if (module != null) {
            arrayOf(IconReference(element,
                    project,
                    module,
                    CubaIconsLoader(project),
                    FontAwesomeIconsLoader(project),
                    AppIconsLoader(project)))
        } else
            PsiReference.EMPTY_ARRAY
    }
}
