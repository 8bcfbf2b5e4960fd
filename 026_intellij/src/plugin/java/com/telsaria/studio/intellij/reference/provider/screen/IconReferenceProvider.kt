/*
 * Supplies icon references for PSI elements. When StudioProject reports the project parsed and the
 * file lies outside the project's studio-templates/screen folder, it builds one IconReference
 * backed by three icon loaders; otherwise it returns no references.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider
import com.telsaria.studio.ui.util.icon.loader.AppIconsLoader
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.loader.FontAwesomeIconsLoader
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import java.nio.file.Paths

class IconReferenceProvider : SPsiReferenceProvider() {

    override fun doGetReferencesByElement(element: PsiElement, context: ProcessingContext): Array<out PsiReference> {
        val project = element.project
        // originalFile maps a non-physical copy back to the file it came from, so the path check
        // sees the real location.
        val elementPath = Paths.get(element.containingFile.originalFile.virtualFile.path)
        val templatesPath = Paths.get(StudioProject.getInstance(project).path, "studio-templates", "screen")
        // Example: with project path /p, a file under /p/studio-templates/screen gets no
        // reference; Path.startsWith compares whole name elements, so /p/studio-templates/screenX
        // still gets one.
        if (StudioProject.isCubaProjectParsed(project) && !elementPath.startsWith(templatesPath)) {
            // Without a module the reference cannot be built, so the element gets none.
            val module = ModuleUtilCore.findModuleForPsiElement(element) ?: run {
                return PsiReference.EMPTY_ARRAY
            }
            // New loaders are created on each call and handed to the reference, which reads them
            // only when asked for completion variants.
            val cubaIcons = CubaIconsLoader(project)
            val fontAwesomeIcons = FontAwesomeIconsLoader(project)
            val appIcons = AppIconsLoader(project)
            return arrayOf(IconReference(element, project, module, cubaIcons, fontAwesomeIcons, appIcons))
        }
        return PsiReference.EMPTY_ARRAY
    }
}
