/*
 * Builds a middleware integration test through the parent generator and, when the result is a Java
 * class in a Java file, converts it to Kotlin inside a named write command. It then patches the
 * first converted class and its first companion object. Properties named after declared beans
 * become lateinit, non-null and uninitialized. The test container property gets @JvmField, and the
 * companion's functions get @JvmStatic. The PsiClass from the parent generator is returned either
 * way, not the converted Kotlin class.
 */
package com.telsaria.studio.intellij.test.integrationTest.middleware.generator

import com.telsaria.studio.intellij.test.util.J2KHelper
import com.telsaria.studio.intellij.test.util.extension.makeNonNullable
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiJavaFile
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.idea.util.application.executeCommand
import org.jetbrains.kotlin.idea.util.application.runWriteAction
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory

class KtMiddlewareIntegrationTestGenerator(project: Project) : MiddlewareIntegrationTestGenerator(project) {

    /**
     * Shared by the fix methods to build the annotation entries they add.
     */
    private val psiFactory = KtPsiFactory(project, true)

    override fun generate(params: Params): PsiClass {
        val psi = super.generate(params)
        val containingFile = psi.containingFile
        if (containingFile is PsiJavaFile && psi.language == JavaLanguage.INSTANCE) {
            // Convert the generated Java test class to Kotlin, then adapt its declarations
            executeCommand(project, "Convert class '${psi.name}' to Kotlin", this) {
                runWriteAction {
                    // A converted class maps back to Kotlin PSI only if it is a KtLightClass whose
                    // kotlinOrigin is a class or object. Otherwise the chain yields null and
                    // nothing is patched.
                    fun PsiClass.asKtClassOrObject(): KtClassOrObject? = (this as? KtLightClass)?.kotlinOrigin as? KtClassOrObject

                    // Only the first class of the converted file is patched, and its companion is
                    // fixed before the class itself.
                    J2KHelper.convertJavaClassToKotlin(psi, containingFile, project, params.targetModule)
                        ?.classes
                        ?.get(0)
                        ?.asKtClassOrObject()
                        ?.let { clazz ->
                            clazz.companionObjects.firstOrNull()
                                ?.let { fixDeclarations(params, it) }
                            // This class-level pass is the one that adds @JvmStatic to the
                            // companion's functions.
                            fixDeclarations(params, clazz)
                        }
                }
            }
        }
        return psi
    }

    private fun fixDeclarations(params: Params, ktClass: KtClassOrObject) {
        with(params) {
            fixBeansDeclarations(beans, ktClass)
            fixTestContainerDeclaration(testContainerName, ktClass)
            addJvmStaticForCompanionObjectMethods(ktClass)
        }
    }

    /**
     * Only the first property with a matching name is annotated. If none matches, the class is
     * left unchanged.
     */
    private fun fixTestContainerDeclaration(testContainerName: String, ktClass: KtClassOrObject) {
        ktClass
            .declarations
            .asSequence()
            .filterIsInstance<KtProperty>()
            .firstOrNull { it.name == testContainerName }
            ?.let { it.addAnnotationEntry(psiFactory.createAnnotationEntry("@JvmField")) }
    }

    private fun fixBeansDeclarations(declaredBeans: List<Params.Bean>, inKtClass: KtClassOrObject) {
        inKtClass
            .declarations
            .asSequence()
            .filterIsInstance<KtProperty>()
            .filter { property -> declaredBeans.any { it.name == property.name } }
            .forEach { property ->
                property.addModifier(KtTokens.LATEINIT_KEYWORD)
                // Kotlin forbids an initializer or a nullable type on a lateinit property, so both
                // are stripped after adding the modifier.
                property.initializer = null
                property.makeNonNullable()
            }
    }

    private fun addJvmStaticForCompanionObjectMethods(ktClass: KtClassOrObject) {
        ktClass.companionObjects.firstOrNull()
            ?.let { companionObject ->
                companionObject.declarations.filterIsInstance<KtFunction>().forEach { function ->
                    function.addAnnotationEntry(psiFactory.createAnnotationEntry("@JvmStatic"))
                }
            }
    }
}
