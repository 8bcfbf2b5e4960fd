/*
 * Inserts an empty, annotated lifecycle callback method into a Java class and moves the caret to
 * it. generate finds the PsiClass behind the JvmClass. Then, inside one named write command, it
 * builds the method source with the LifecycleCallbackGenerator helpers, adds the method to the
 * class, shortens the qualified annotation and navigates to the new method.
 */
package com.telsaria.studio.intellij.action.entity

import com.intellij.lang.jvm.JvmClass
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.util.ThrowableRunnable

class JavaLifecycleCallbackGenerator(
        private val project: Project,
        private val elementFactory: PsiElementFactory,
        private val javaCodeStyleManager: JavaCodeStyleManager
) : LifecycleCallbackGenerator {
    override fun generate(aClass: JvmClass, callbackName: String) {
        // If the class has no Java PsiClass as its source element, the method returns without any
        // edit.
        val pc = aClass.sourceElement as? PsiClass ?: return

        WriteCommandAction.writeCommandAction(project).withName("Add lifecycle callback '$callbackName'").run(ThrowableRunnable<RuntimeException> {
            // For "PostLoad", the text is @javax.persistence.PostLoad on one line, followed by
            // public void postLoad() with an empty body. The annotation is written fully
            // qualified, so no import has to exist beforehand.
            val annotationWithMethod = StringBuilder().append("@").append(LifecycleCallbackGenerator.getAnnPackage(callbackName)).append(".")
                    .append(callbackName).append("\n").append("public void ")
                    .append(LifecycleCallbackGenerator.generateMethodNameByAnnotation(callbackName)).append("() {\n\n}").toString()
            // Passing the class's context makes names in the text resolve as they would inside the
            // class's file.
            val psiMethod = elementFactory.createMethodFromText(annotationWithMethod, pc.context)
            val createdMethod = pc.add(psiMethod) as PsiMethod
            // This step comes after the add, so that the qualified annotation can be turned into a
            // short name and an import in the real file.
            javaCodeStyleManager.shortenClassReferences(createdMethod)
            createdMethod.navigate(true)
        })
    }
}
