/*
 * Provides a Java quick fix that replaces a flagged constructor call with a create call on an
 * injected factory field, where the factory is named by its fully qualified class. applyFix finds
 * the enclosing class and an element factory for its language, then makes sure an @Inject field of
 * the factory type exists. It asks getComponentToCreate for the class text, swaps in the new
 * expression and shortens its qualified names. Subclasses override getComponentToCreate to choose
 * which class is passed to create.
 */
package com.telsaria.studio.intellij.inspection

import com.intellij.codeInsight.generation.PsiGenerationInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.JVMElementFactories
import com.intellij.psi.JVMElementFactory
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifier
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.impl.source.tree.java.PsiNewExpressionImpl
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.TypeConversionUtil

@Suppress("UnstableApiUsage")
open class JavaReplaceCreationByConstructorFix(
    private val factoryClassFqn: String,
    private val factoryFieldName: String,
    private val familyName: String
) : LocalQuickFix {
    override fun getFamilyName() = familyName

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // If the enclosing class or the element factory cannot be found, the fix returns without
        // touching the code.
        val containingClass = PsiTreeUtil.getParentOfType(descriptor.psiElement, PsiClass::class.java)
            ?: return
        val elementFactory = JVMElementFactories.getFactory(containingClass.language, project)
            ?: return
        // An existing injected field's own name is reused, so the generated call matches whatever
        // the user named that field.
        val factoryFieldName = injectFactoryIfNotExist(elementFactory, containingClass)
        val componentToCreate = getComponentToCreate(descriptor.psiElement, project)
            ?: return
        // For example, with field uiComponents and component com.example.Button the text is
        // uiComponents.create(com.example.Button.class). The shortening step then reduces that
        // qualified name to Button.
        val newDesc = elementFactory.createExpressionFromText("$factoryFieldName.create($componentToCreate.class)", containingClass)
        val elementWithExpression = descriptor.psiElement.replace(newDesc)
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(elementWithExpression)
    }

    private fun injectFactoryIfNotExist(elementFactory: JVMElementFactory, containingClass: PsiClass): String? {
        // A field matches only if it carries javax.inject.Inject and its declared class type
        // resolves to exactly factoryClassFqn. The first such field is used.
        var factoryField = containingClass.fields.find {
            it.hasAnnotation("javax.inject.Inject") && (it.type as? PsiClassType)?.resolve()?.qualifiedName == factoryClassFqn
        }
        factoryField?.name?.apply {
            return this
        }
        val type = elementFactory.createTypeByFQClassName(factoryClassFqn)
        factoryField = elementFactory.createField(factoryFieldName, type)
        val modifierList = factoryField.modifierList ?: return null
        // The generated field is protected, and @javax.inject.Inject is placed in front of its
        // existing modifiers.
        modifierList.setModifierProperty(PsiModifier.PROTECTED, true)
        val injectAnnotation = elementFactory.createAnnotationFromText("@javax.inject.Inject", modifierList)
        modifierList.addBefore(injectAnnotation, modifierList.firstChild)
        val fieldInfo = PsiGenerationInfo(factoryField)
        fieldInfo.insert(containingClass, null, false)
        return factoryFieldName
    }

    /**
     * The default component is the erased canonical type of the new expression. For example,
     * java.util.List<String> yields java.util.List.
     */
    protected open fun getComponentToCreate(psiElement: PsiElement, project: Project) =
        (psiElement as PsiNewExpressionImpl).type?.let { TypeConversionUtil.erasure(it) }?.canonicalText
}
