/*
 * Supplies IDE references for the string in the UiDescriptor annotation's path or value parameter,
 * so that the literal points at the screen's XML descriptor. The provider checks that the string
 * is not blank and sits inside a class, then builds a hard reference tied to that controller
 * class. Resolution asks WindowDescriptorService for the controller's descriptor rather than
 * reading the literal text. Completion lists descriptors found by ScreenSearch as shortened paths.
 * For Java controllers, an unresolved reference offers a quick fix that creates the descriptor.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenDescriptorActionHandler
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import org.jetbrains.kotlin.idea.util.module
import org.jetbrains.kotlin.idea.util.sourceRoots
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getParentOfType
import java.nio.file.Paths

class UiDescriptorReferenceProvider : SUastReferenceProvider() {
    override fun doGetReferencesForInjectionHost(
            uExpression: UExpression,
            host: PsiLanguageInjectionHost,
            context: ProcessingContext
    ): Array<out PsiReference> {
        // Only a string that evaluates to blank is rejected here; an expression whose value cannot
        // be evaluated gives null and still gets a reference.
        if (uExpression.evaluateString()?.isBlank() == true)
            noReference()

        // The enclosing class is the controller that the reference resolves through, so a literal
        // outside any class gets no reference.
        val parentClass = uExpression.getParentOfType<UClass>() ?: noReference()

        return arrayOf<PsiReference>(UiDescriptorReference(host.originalElement, parentClass.javaPsi ?: noReference()))
    }

    companion object {
        /**
         * Matches string expressions passed as the path or value parameter of the UiDescriptor
         * annotation.
         */
        val uiDescriptorPattern = injectionHostUExpression()
                .annotationParams("com.telsaria.cuba.gui.screen.UiDescriptor", StandardPatterns.string().oneOf("path", "value"))
    }

    class UiDescriptorReference(element: PsiElement, private val controllerClass: PsiElement) : PsiReferenceBase<PsiElement>(element),
            JavaStringLiteralHardReference {
        /**
         * Because the reference is hard, a failed resolve is reported using the message pattern
         * below.
         */
        override fun isSoft() = false

        /**
         * The target comes from the controller class alone, so the literal's text does not affect
         * resolution; a controller that is not a PsiClass is passed as null.
         */
        override fun resolve(): PsiElement? =
            WindowDescriptorService.getInstance(element.project).findDescriptor(controllerClass as? PsiClass)

        override fun getUnresolvedMessagePattern(): String
                = CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor.cannotFind")

        override fun getQuickFixes(): Array<LocalQuickFix> {
            // Restricted to Java because applyFix casts the problem element to a Java
            // PsiLiteralExpression.
            return when(controllerClass.language) {
                is JavaLanguage -> arrayOf(SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX)
                else -> LocalQuickFix.EMPTY_ARRAY
            }
        }

        private val SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX = object : LocalQuickFix {
            override fun getFamilyName() = "Create screen xml descriptor"
            override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
                // If the literal's value is not a String, such as null, the fix does nothing.
                val screenId = (descriptor.psiElement as PsiLiteralExpression).value
                if (screenId !is String) return
                val packInfo = PsiTreeUtil.getParentOfType(
                        descriptor.psiElement,
                        PsiClass::class.java
                ) ?: return
                CreateScreenDescriptorActionHandler.createScreenDescriptor(packInfo, screenId)
            }

        }

        override fun getVariants(): Array<Any> {
            // Throws if the controller file belongs to no module.
            val controllerModule = controllerClass.module!!
            val scope = controllerModule.getModuleWithDependenciesAndLibrariesScope(false)
            // Only the module's first source root is used as the base for module-relative paths.
            val controllerModulePath = controllerClass.module!!.sourceRoots.first().path
            // A controller file without a backing virtual file yields no completion variants.
            val dependencyRoot = controllerClass.containingFile.originalFile.virtualFile?: return emptyArray()
            // Paths found inside jars start with "/" and are sorted last
            val variants = ScreenSearch.getInstance(controllerClass.project)
                    .findNewDescriptors(controllerClass.project, scope)
                    .mapNotNull { getFileRelativePath(it.virtualFile, controllerModulePath, dependencyRoot.path) }
                    .sortedWith(compareBy{it.startsWith("/")})
                    .toTypedArray<Any>()

            return variants
        }

        // Relative to the controller's directory, else to the module source root, else the path inside a jar
        fun getFileRelativePath(file: VirtualFile, moduleDir: String, controllerPath: String): String? {
            val nioPath = Paths.get(file.path)
            val nioModulePath = Paths.get(moduleDir)
            val nioControllerPath = Paths.get(controllerPath)
            val nioControllerDir = nioControllerPath.parent
            return when {
                // A file outside the module keeps only its part after ".jar!", e.g.
                // /lib/a.jar!/com/x/s.xml gives /com/x/s.xml; a non-jar path gives null and
                // mapNotNull drops it.
                !nioPath.startsWith(nioModulePath) -> {
                    val index = file.path.indexOf(".jar!")
                    if(index == -1) return null
                    file.path.substring(index + ".jar!".length)
                }
                // With controller /m/src/com/x/Ctrl.java, the file /m/src/com/x/s.xml gives s.xml,
                // while /m/src/com/y/s.xml falls to the module root /m/src and gives com/y/s.xml.
                nioPath.startsWith(nioControllerDir) -> nioControllerDir.relativize(nioPath).toString()
                else -> nioModulePath.relativize(nioPath).toString()
            }

        }
    }
}
