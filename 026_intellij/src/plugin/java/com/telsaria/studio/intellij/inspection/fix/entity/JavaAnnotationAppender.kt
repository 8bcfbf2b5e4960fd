/*
 * Adds annotations to a Java field and gives it any missing accessors. Each AnnotationInfo's text
 * is parsed into a throwaway annotation, and its attributes are copied onto a real annotation
 * added by qualified name. Missing accessor prototypes then go after the class's last field.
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

/**
 * Appender for Java
 */
class JavaAnnotationAppender(val project: Project) : AnnotationAppender() {

    override fun append(uField: UField, infos: Array<AnnotationInfo>) {
        val elementFactory = JavaPsiFacade.getElementFactory(project)
        // Fields that are not Java PsiFields, or have no modifier list, are left unchanged.
        val field = uField.sourcePsi as? PsiField ?: return
        val list = field.modifierList ?: return
        // Reversed so that, with each annotation inserted at the front of the list, the final
        // order follows the array.
        // reversedArray for ArrayUtil.reverseArray, which kotlin-compiler's ArrayUtil lacks
        val reverseArray = infos.reversedArray()

        reverseArray.forEach {
            // it.toString() must be valid annotation source, parsed with the field as context.
            val dummyAnnotation = elementFactory.createAnnotationFromText(it.toString(), field)
            val annotation = list.addAnnotation(it.annotationFqn)

            dummyAnnotation.parameterList.attributes.forEach {
                annotation.setDeclaredAttributeValue(it.name, it.value)
            }
        }

        // Requires the field's direct parent to be a class; the cast throws otherwise.
        val pc = field.parent as PsiClass
        val fields = pc.fields
        val lastField = fields.last()

        // Each method goes right after the same last field, so a getter then setter end up as
        // lastField, setter, getter.
        generateMethods(pc, field).forEach {
            pc.addAfter(it, lastField)
        }

        JavaCodeStyleManager.getInstance(project).shortenClassReferences(field)
    }

    /**
     * Returns zero to two prototypes, getter first, only for accessors PropertyUtil does not find.
     */
    private fun generateMethods(psiClass: PsiClass, field: PsiField) : List<PsiMethod> {
        val result = ArrayList<PsiMethod>(2)

        val getterForField = PropertyUtil.findGetterForField(field)
        if (getterForField == null) {
            result.add(GenerateMembersUtil.generateGetterPrototype(field))
        }

        val setterForField = PropertyUtil.findSetterForField(field)
        if (setterForField == null) {
            result.add(GenerateMembersUtil.generateSetterPrototype(field, psiClass))
        }

        return result
    }
}
