/*
 * Contract for writing a Role back into a PsiClass. It also gives a default builder for the screen
 * component permission annotation, which adds screenId plus any non-empty deny, view and modify
 * arrays.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.ed.annotation.AnnotationModel
import com.telsaria.studio.backend.ed.annotation.AnnotationModelBuilder
import com.telsaria.studio.backend.ed.annotation.ArrayParameter
import com.telsaria.studio.backend.ed.annotation.StringParameter
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClass

interface RoleWriter: CubaLanguageService {
    fun commitRoleToPsi(role: Role, psiClass: PsiClass)

    fun buildComponentPermissionAnnotationModel(permission: ScreenComponentPermission): AnnotationModel {
        val builder = AnnotationModelBuilder(RoleAccessType.ScreenComponentPermissions.annotationFqn)
        builder.add("screenId", permission.screenId)
        // Empty collections are skipped, so a permission with only view entries produces an
        // annotation with just screenId and view.
        fun addComponents(attr : String, components: Collection<String>) {
            if (components.isNotEmpty()) {
                builder.add(attr, ArrayParameter(components.map { StringParameter(it) }))
            }
        }
        addComponents("deny", permission.deny)
        addComponents("view", permission.view)
        addComponents("modify", permission.modify)
        // The model holds the annotation FQN taken from RoleAccessType.ScreenComponentPermissions
        // plus the attributes added above, in that order.
        return builder.build()
    }

    companion object {
    }



}
