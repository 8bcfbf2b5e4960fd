/*
 * Resolves an icon attribute value to a navigable element and completes it with icon paths.
 * Resolution goes through a lazily built helper element chosen from the project and module state.
 * Completion gathers icons from several loaders inside a read action and returns only their paths.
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
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase

class IconReference(attributeValue: PsiElement,
                    val project: Project,
                    val module: Module?,
                    private val cubaIcons: CubaIconsLoader,
                    private val fontAwesomeIcons: FontAwesomeIconsLoader,
                    private val appIcons: AppIconsLoader) :
        PsiReferenceBase<PsiElement>(attributeValue) {

    /**
     * The helper is built once, on first use. The empty variant is used when the project model is
     * not parsed yet or no module is known, so only a parsed project with a module gets the real
     * lookup.
     */
    private val cubaIconNavigablePsiElement by lazy {
        when {
            !StudioProject.isCubaProjectParsed(project) -> EmptyCubaIconNavigablePsiElement(value, project, module)
            module != null -> CubaIconNavigablePsiElement(value, project, module)
            else -> EmptyCubaIconNavigablePsiElement(value, project, module)
        }
    }

    override fun resolve(): PsiElement? {
        // A missing pointer, or one whose target is gone, yields null and leaves the reference
        // unresolved.
        val smartPsiElementPointer = cubaIconNavigablePsiElement.find()
        return smartPsiElementPointer?.element
    }

    override fun getVariants(): Array<Any> =
            ReadAction.compute(ThrowableComputable<List<IconInfo>, Throwable> {
                // The order is kept: Cuba icons, then Font Awesome, then the module's icon set
                // when there is a module, then app icons. Duplicates are not removed.
                val iconInfoList = ArrayList<IconInfo>()
                iconInfoList.addAll(cubaIcons.loadIcons())
                iconInfoList.addAll(fontAwesomeIcons.loadIcons())
                if (module != null)
                    iconInfoList.addAll(IconSetLoader(project, module).loadIcons())
                iconInfoList.addAll(appIcons.loadIcons())
                return@ThrowableComputable iconInfoList
            })
                    .stream()
                    .map { it.iconPath }.toArray()
}
