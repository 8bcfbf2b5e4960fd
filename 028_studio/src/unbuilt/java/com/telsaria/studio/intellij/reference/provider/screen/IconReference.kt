/*
 * Gives an icon attribute value a reference that resolves to an icon element and offers icon paths
 * for completion. When the reference is built, it creates a navigable element for the value and
 * calls find on it once. It uses the full variant when a module is known and the empty variant
 * when it is not. resolve only dereferences the pointer stored at that moment. getVariants gathers
 * icons from the injected loaders, plus an icon set loader for the module when there is one, and
 * returns their paths.
 */
package com.telsaria.studio.intellij.reference.provider.screen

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

class IconReference(
        attributeValue: PsiElement,
        val project: Project,
        val module: Module?,
        private val cubaIcons: CubaIconsLoader,
        private val fontAwesomeIcons: FontAwesomeIconsLoader,
        private val appIcons: AppIconsLoader
) : PsiReferenceBase<PsiElement>(attributeValue) {

    /**
     * Although declared lazy, this is forced during construction because the property below reads
     * it in its initializer.
     */
    private val cubaIconNavigablePsiElement: CubaIconNavigablePsiElement by lazy {
        if (module != null)
            CubaIconNavigablePsiElement(value, project, module)
        else
            EmptyCubaIconNavigablePsiElement(value, project, module)
    }

    /**
     * Captured once per reference; resolve yields null if find returned null or the pointer no
     * longer finds an element.
     */
    private val smartPsiElementPointer = cubaIconNavigablePsiElement.find()

    override fun resolve(): PsiElement? = smartPsiElementPointer?.element

    override fun getVariants(): Array<Any?> =
            ReadAction.compute<List<IconInfo>, Throwable> {
                        arrayListOf<IconInfo>().also {
                            it.addAll(cubaIcons.loadIcons())
                            it.addAll(fontAwesomeIcons.loadIcons())
                            // The module icon set is added only when a module is present.
                            module?.let { module -> it.addAll(IconSetLoader(project, module).loadIcons()) }
                            it.addAll(appIcons.loadIcons())
                        }
                    }
                    .map { it.iconPath }
                    .toTypedArray()
}
