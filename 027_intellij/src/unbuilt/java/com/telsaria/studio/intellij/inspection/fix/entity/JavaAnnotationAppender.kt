/*
 * Adds annotations to a Java field, then makes sure the field has a getter and a setter. Each
 * AnnotationInfo is rendered to text and parsed only so its attributes can be read. The annotation
 * itself is added to the modifier list by qualified name, and the attributes are copied onto it.
 * Missing accessors go after the class's last field, and qualified names in the field are
 * shortened at the end.
 */
package com.telsaria.studio.intellij.inspection.fix.entity

import com.intellij.codeInsight.generation.GenerateMembersUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.util.PropertyUtil
import com.intellij.util.ArrayUtil
import org.jetbrains.uast.UField

class JavaAnnotationAppender(val project: Project) : AnnotationAppender() {
    override fun append(uField: UField, infos: Array<AnnotationInfo>) {
        val factory = JavaPsiFacade.getElementFactory(project)
        val field = uField.sourcePsi as? PsiField ?: return
        val modifierList = field.modifierList ?: return

        // annotations are added at the top of the list, so go backwards to keep their order
        // reversedArray for ArrayUtil.reverseArray, which kotlin-compiler's ArrayUtil lacks
        infos.reversedArray().forEach {
            // This parsed annotation is a free-standing copy, used only as the source of attribute
            // names and values.
            val annotation = factory.createAnnotationFromText(it.toString(), field)
            val addedAnnotation = modifierList.addAnnotation(it.annotationFqn)

            annotation.parameterList.attributes.forEach { attribute ->
                addedAnnotation.setDeclaredAttributeValue(attribute.name, attribute.value)
            }
        }
        // The cast expects the field to sit directly in a class. Each addAfter inserts right after
        // the same last field, so when both accessors are new the setter ends up above the getter.
        val pc = field.parent as PsiClass
        val fields: Array<PsiField> = pc.fields
        val lastField: PsiField = fields.last()
        generateMethods(pc, field).forEach {
            pc.addAfter(it, lastField)
        }

        JavaCodeStyleManager.getInstance(project).shortenClassReferences(field)
    }

    private fun generateMethods(psiClass: PsiClass, field: PsiField): List<PsiMethod> {
        val methods = ArrayList<PsiMethod>(2)

        // Accessors are generated only when absent, so running the fix again on the same field
        // adds no duplicates.
        if (PropertyUtil.findGetterForField(field) == null) {
            methods.add(GenerateMembersUtil.generateGetterPrototype(field))
        }

        if (PropertyUtil.findSetterForField(field) == null) {
            methods.add(GenerateMembersUtil.generateSetterPrototype(field, psiClass))
        }

        return methods
    }
}
