/*
 * Links each string in the modify or view parameter of an EntityAttributeAccess annotation to the
 * entity property path it names. The companion pattern selects those strings. For each one, the
 * provider evaluates the string, finds the enclosing annotation and resolves the target entity,
 * first from entityClass and then from entityName. When the string cannot be evaluated or no
 * entity is found, no reference is offered.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.telsaria.studio.intellij.reference.provider.EntityPropertyReference
import com.intellij.openapi.project.Project
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UClassLiteralExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUAnnotationEntry
import org.jetbrains.uast.toUElementOfType

/**
 * [UAnnotation] [com.telsaria.cuba.security.app.role.annotation.EntityAttributeAccess] <br>
 * &nbsp;&nbsp;&nbsp; String "a.b.c" (String literal, host) <br>
 */
class URoleEntityAttributeAccessReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        val path = uExpression.evaluateString() ?: return noReference()
        val annotationItem = getContainingUAnnotationEntry(uExpression) ?: return noReference()
        val annotation = annotationItem.first

        // The class literal wins. entityName is consulted only when entityClass is absent,
        // unresolvable or not an entity.
        val entityClass = findEntityClass(annotation)
                ?: findEntityClassByName(annotation, host.project)
                ?: return noReference()

        // A single reference covers the whole path string, such as "a.b.c".
        return arrayOf(EntityPropertyReference(entityClass, path, host))
    }

    private fun findEntityClassByName(annotation: UAnnotation, project: Project): PsiClass? {
        val entityName = annotation.findAttributeValue("entityName")?.evaluateString() ?: return null
        // The name is looked up in the project's metadata model, and EntitySearch then maps that
        // meta class to its PSI class.
        val metaClass = StudioProject.getInstance(project).getEntityByName(entityName) ?: return null
        return EntitySearch.getInstance(project).findEntityPsiClass(metaClass)
    }

    private fun findEntityClass(annotation: UAnnotation): PsiClass? {
        val classLiteral = annotation.findAttributeValue("entityClass") as? UClassLiteralExpression ?: return null
        val classType = classLiteral.type as? PsiClassType ?: return null
        val clazz = classType.resolve() ?: return null
        val uClass = clazz.toUElementOfType<UClass>() ?: return null
        // Yields null when the resolved class is not an entity, which lets the caller fall back to
        // entityName.
        return uClass.javaPsi.takeIf { MetadataUtil.isEntity(it) }
    }

    companion object {
        /**
         * Matches injection-host expressions given as values of the modify or view parameter.
         */
        val pattern: UExpressionPattern<*, *> = injectionHostUExpression()
                .annotationParams("com.telsaria.cuba.security.app.role.annotation.EntityAttributeAccess",
                        StandardPatterns.string().oneOf("modify", "view"))
    }
}
