/*
 * Inserts an annotated, empty lifecycle callback function into the Kotlin class or object behind a
 * light class, all inside one named write command. The annotation's package and the function name
 * come from the companion helpers of LifecycleCallbackGenerator. The function goes just before the
 * closing brace of the class body, and then the editor navigates to it.
 */
package com.telsaria.studio.intellij.action.entity

import com.intellij.lang.jvm.JvmClass
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody
import com.intellij.codeInspection.ex.GlobalInspectionContextBase

class KtLifecycleCallbackGenerator(val project: Project) : LifecycleCallbackGenerator {

  override fun generate(aClass: JvmClass, callbackName: String) {
    // Returns without changes unless the class is backed by a Kotlin class or object in source.
    val klc = aClass.sourceElement as? KtLightClass ?: return
    val kotlinOrigin = klc.kotlinOrigin as? KtClassOrObject ?: return
    val factory = KtPsiFactory(kotlinOrigin, false)
    WriteCommandAction.writeCommandAction(project)
        .withName("Add lifecycle callback '$callbackName'")
        .run<RuntimeException> {
          // For "PrePersist" this builds "@javax.persistence.PrePersist", then "open fun
          // prePersist() {}" with a blank line in the body.
          val s = "@${LifecycleCallbackGenerator.getAnnPackage(callbackName)}.$callbackName\n" +
              "open fun ${LifecycleCallbackGenerator.generateMethodNameByAnnotation(callbackName)}() {\n\n}"
          val function = factory.createFunction(s)
          val body = kotlinOrigin.getOrCreateBody()
          val element = body.addBefore(function, body.rBrace) as KtFunction
          // The annotation is written fully qualified, so shortening turns it into an import and a
          // simple name.
          ShortenReferences.DEFAULT.process(element)
          GlobalInspectionContextBase.cleanupElements(project, null, element)
          element.navigate(true)
        }
  }
}
