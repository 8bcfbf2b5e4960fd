/*
 * Writes roles into PSI classes and builds an annotation model from a screen component permission,
 * using the ScreenComponentPermissions annotation name. commitRoleToPsi must be supplied by an
 * implementation obtained through the companion provider. The default builder adds screenId first,
 * then deny, view and modify in that order.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.ed.annotation.AnnotationModel
import com.telsaria.studio.backend.ed.annotation.AnnotationModelBuilder
import com.telsaria.studio.backend.ed.annotation.ArrayParameter
import com.telsaria.studio.backend.ed.annotation.StringParameter
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClass

interface RoleWriter : CubaLanguageService {

    companion object : CubaLanguageService.Provider<RoleWriter>(RoleWriter::class.java)

    fun commitRoleToPsi(role: Role, psiClass: PsiClass)

    fun buildComponentPermissionAnnotationModel(permission: ScreenComponentPermission): AnnotationModel {
        val annotationModelBuilder =
            AnnotationModelBuilder(RoleAccessType.ScreenComponentPermissions.annotationFqn)
        annotationModelBuilder.add("screenId", permission.screenId)

        /**
         * An attribute is added as an array of string parameters only when its set is non-empty,
         * so a permission with empty deny and view sets yields only screenId and modify.
         */
        fun fillModel(attribute: String, collection: Collection<String>) {
            if (collection.isNotEmpty()) {
                val valueList = collection.map(::StringParameter)
                annotationModelBuilder.add(attribute, ArrayParameter(valueList))
            }
        }

        fillModel("deny", permission.deny)
        fillModel("view", permission.view)
        fillModel("modify", permission.modify)

        return annotationModelBuilder.build()
    }
}
