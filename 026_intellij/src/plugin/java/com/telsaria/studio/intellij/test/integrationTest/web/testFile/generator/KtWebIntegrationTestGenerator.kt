/*
 * Generates a web integration test in Kotlin by first letting the Java-based parent build the
 * class, then converting that Java file to Kotlin inside a single named command and write action.
 * After the conversion it finds the test environment property and adjusts it so it works as a
 * Kotlin field: it is annotated @JvmField, given an explicit type and made non-nullable.
 */
package com.telsaria.studio.intellij.test.integrationTest.web.testFile.generator

import com.telsaria.studio.intellij.test.util.J2KHelper
import com.telsaria.studio.intellij.test.util.extension.makeNonNullable
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiJavaFile
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.idea.intentions.SpecifyTypeExplicitlyIntention
import org.jetbrains.kotlin.idea.util.application.executeCommand
import org.jetbrains.kotlin.idea.util.application.runWriteAction
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory

class KtWebIntegrationTestGenerator(project: Project) : WebIntegrationTestGenerator(project) {
    private val ktPsiFactory = KtPsiFactory(project, true)

    override fun generate(params: Params): PsiClass {
        val javaAnnotationClass = super.generate(params)

        val tempJavaFile = javaAnnotationClass.containingFile
        // If the parent produced a class that is not in a Java file or not in Java, nothing is
        // converted or fixed.
        if (tempJavaFile is PsiJavaFile && javaAnnotationClass.language == JavaLanguage.INSTANCE) {
            executeCommand(
                project,
                "Convert class '${javaAnnotationClass.name}' to Kotlin",
                this
            ) {
                runWriteAction {
                    val tempKotlinFile = J2KHelper.convertJavaClassToKotlin(
                        javaAnnotationClass,
                        tempJavaFile,
                        project,
                        params.targetModule
                    )

                    // Only the first class of the converted file is inspected. If the conversion
                    // yields nothing, the property fix is skipped.
                    if (tempKotlinFile != null && tempKotlinFile.classes.size != 0) {
                        (tempKotlinFile.classes[0]!! as KtLightClass).kotlinOrigin?.let { kotlinClass ->
                            // finish pending PSI operations so the converted file can be edited further
                            PsiDocumentManager.getInstance(project).let {
                                it.getDocument(tempKotlinFile)?.apply(it::doPostponedOperationsAndUnblockDocument)
                            }

                            fixTestUiEnvDeclaration(params.testEnvironmentName, kotlinClass)
                        }
                    }
                }
            }
        }
        // The reference returned is the one produced by the parent generation, not the converted
        // Kotlin class.
        return javaAnnotationClass
    }

    /**
     * Matches on the configured environment name and changes only the first such property. If
     * there is none, nothing changes.
     */
    private fun fixTestUiEnvDeclaration(testUiEnvName: String, ktClass: KtClassOrObject) {
        ktClass
            .declarations
            .asSequence()
            .filterIsInstance<KtProperty>()
            .firstOrNull { it.name == testUiEnvName }
            ?.run {
                // @JvmField makes the property compile to a plain field with no getter or setter.
                addAnnotationEntry(
                    ktPsiFactory.createAnnotationEntry(
                        "@JvmField"
                    )
                )
                SpecifyTypeExplicitlyIntention().applyTo(this, null)
                makeNonNullable()
            }
    }
}
