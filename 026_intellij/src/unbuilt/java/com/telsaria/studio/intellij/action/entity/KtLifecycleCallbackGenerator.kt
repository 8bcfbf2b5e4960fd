/*
 * Kotlin version of the lifecycle callback generator. It resolves the light class back to its
 * Kotlin class or object and creates an annotated, empty open function. It inserts the function
 * before the closing brace of the body inside a named write command, shortens references, runs
 * cleanup and navigates to the function.
 */
package com.telsaria.studio.intellij.action.entity

import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.lang.jvm.JvmClass
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody

class KtLifecycleCallbackGenerator(val project: Project) : LifecycleCallbackGenerator {

    override fun generate(aClass: JvmClass, callbackName: String) {
        // Only Kotlin light classes whose origin is a class or object declaration are handled, and
        // any other class returns without changes.
        val kolc = aClass.sourceElement as? KtLightClass ?: return
        val ktClassOrObject = kolc.kotlinOrigin as? KtClassOrObject ?: return
        val factory = KtPsiFactory(ktClassOrObject, false)
        WriteCommandAction.writeCommandAction(project)
                .withName("Add lifecycle callback '$callbackName'")
                .run<Throwable> {
                    // For "PostLoad" this gives "@javax.persistence.PostLoad" followed by "open
                    // fun postLoad() {}".
                    val function = factory.createFunction("@${getAnnPackage(callbackName)}.$callbackName\n" +
                            "open fun ${generateMethodNameByAnnotation(callbackName)}() {\n\n}")
                    // getOrCreateBody supplies braces when the class has no body, and addBefore
                    // rBrace places the function after the existing members.
                    val addedFunction = ktClassOrObject.getOrCreateBody().run {
                        addBefore(function, rBrace)
                    } as KtFunction
                    // Shortening comes first and turns the qualified annotation into a short name
                    // with an import, and then cleanupElements runs code cleanup on the new
                    // function only.
                    ShortenReferences.DEFAULT.process(addedFunction)
                    GlobalInspectionContextBase.cleanupElements(project, null, addedFunction)
                    addedFunction.navigate(true)
                }
    }
}
