/*
 * Links the value of a cuba.web.mainScreenId or cuba.web.loginScreenId properties-file entry to a
 * screen alias. An element whose parent is such a Property gets one ScreenAliasReference, and any
 * other element gets none.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.reference.SPsiReferenceProvider
import com.telsaria.studio.intellij.reference.provider.screen.ScreenAliasReference
import com.intellij.lang.properties.psi.Property
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext

class ScreenPropertyReferenceProvider: SPsiReferenceProvider() {
    override fun doGetReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
        val parent = element.parent
        if (parent is Property) {
            if(parent.name == "cuba.web.mainScreenId" ||
                    parent.name == "cuba.web.loginScreenId"){
                // The reference is built from the whole property value rather than from the
                // element's own text.
                return arrayOf(ScreenAliasReference(parent.value, element, false))
            }
        }
        return PsiReference.EMPTY_ARRAY
    }
}
