/*
 * Adds a lifecycle callback to a Java class by building the text of an annotated, empty public
 * void method from the callback name. It inserts the method into the PSI class inside a named
 * write command, shortens the qualified annotation and then navigates to the new method.
 */
package com.telsaria.studio.intellij.action.entity

import com.intellij.lang.jvm.JvmClass
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.JavaCodeStyleManager

class JavaLifecycleCallbackGenerator(private val project: Project) : LifecycleCallbackGenerator {

    private val elementFactory = PsiElementFactory.getInstance(project)
    private val javaCodeStyleManager = JavaCodeStyleManager.getInstance(project)

    override fun generate(aClass: JvmClass, callbackName: String) {
        // If the class's source element is not a PsiClass, the method returns without changing
        // anything.
        val pc = aClass.sourceElement as? PsiClass ?: return
        WriteCommandAction.writeCommandAction(project)
                .withName("Add lifecycle callback '$callbackName'")
                .run<Throwable> {
                    // For "PrePersist" the text is "@javax.persistence.PrePersist" followed by
                    // "public void prePersist() {}", and the fully qualified name lets the method
                    // parse without an import.
                    val methodText = "@${getAnnPackage(callbackName)}.$callbackName\n" +
                            "public void ${generateMethodNameByAnnotation(callbackName)}() {\n\n}"
                    val method = pc.add(elementFactory.createMethodFromText(methodText, pc.context)) as PsiMethod

                    // Replaces the qualified annotation reference with a short name plus an import
                    // where that is possible.
                    javaCodeStyleManager.shortenClassReferences(method)
                    method.navigate(true)
                }
    }
}
