/*
 * Adds an annotated, no-argument fun to the Kotlin class behind a light class, then navigates to
 * it. The light class gives the KtClassOrObject source to edit. Every edit runs in one named write
 * command, so all of them undo together. The annotation and the function name come from the shared
 * LifecycleCallbackGenerator helpers.
 */
package com.telsaria.studio.intellij.action.entity

import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.lang.jvm.JvmClass
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody

class KtLifecycleCallbackGenerator(val project: Project) : LifecycleCallbackGenerator {
    override fun generate(aClass: JvmClass, callbackName: String) {
        // The method returns without changes when the class is not a Kotlin light class or has no
        // Kotlin origin.
        val klc = aClass.sourceElement as? KtLightClass ?: return
        val entityClass: KtClassOrObject = klc.kotlinOrigin ?: return

        val factory = KtPsiFactory(entityClass, false)
        WriteCommandAction.writeCommandAction(project).withName("Add lifecycle callback '$callbackName'").run(ThrowableRunnable<RuntimeException> {
            // For "PostConstruct", this gives @javax.annotation.PostConstruct on one line,
            // followed by fun postConstruct() with an empty body.
            val psiElementBuilder = StringBuilder().append("@").append(LifecycleCallbackGenerator.getAnnPackage(callbackName)).append(".")
                    .append(callbackName).append("\n").append("fun ")
                    .append(LifecycleCallbackGenerator.generateMethodNameByAnnotation(callbackName)).append("() {\n\n}").toString()
            val psiMethod = factory.createFunction(psiElementBuilder)
            // getOrCreateBody also covers a class that was declared without braces.
            val body = entityClass.getOrCreateBody()
            // Inserting before the closing brace makes the new function the last member of the
            // class.
            val created = body.addBefore(psiMethod, body.rBrace) as KtFunction
            // This replaces the fully qualified annotation with its short name and adds the
            // import.
            ShortenReferences.DEFAULT.process(created)
            // The IDE's code cleanup runs only on the new function, not on the whole file.
            GlobalInspectionContextBase.cleanupElements(project, null, created)
            created.navigate(true)
        })
    }
}
