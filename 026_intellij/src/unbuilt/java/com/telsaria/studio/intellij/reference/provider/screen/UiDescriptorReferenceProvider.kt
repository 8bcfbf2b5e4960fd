/*
 * Links the string given as the path or value parameter of a UiDescriptor annotation to the screen
 * descriptor of the annotated controller class. The provider creates one hard reference per
 * annotation string, bound to the enclosing class. That reference resolves through the window
 * descriptor service. When resolution fails, it offers a quick fix that creates a descriptor named
 * by the string. For completion, it lists descriptors found by the screen index, with paths made
 * relative to the controller's folder or the module source root.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenDescriptorActionHandler
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.util.ProcessingContext
import org.jetbrains.kotlin.idea.util.getSourceRoots
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getParentOfType
import java.nio.file.Paths

class UiDescriptorReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<out PsiReference> {
        // Only a string that evaluates to blank is skipped, so an empty value is not flagged; a
        // string that cannot be evaluated (null) still gets a reference.
        if (uExpression.evaluateString()?.isBlank() == true) {
            return noReference()
        }
        // The strict search starts above the expression and finds the class that carries the
        // annotation; with no such class there is no controller to resolve against.
        val controllerClass = uExpression.getParentOfType<UClass>(true)?.javaPsi ?: return noReference()
        return arrayOf(UiDescriptorReference(host.originalElement, controllerClass, uExpression))
    }

    companion object {

        val uiDescriptorPattern: UExpressionPattern<UExpression, *> = injectionHostUExpression()
                .annotationParams("com.telsaria.cuba.gui.screen.UiDescriptor",
                        StandardPatterns.string().oneOf("path", "value"))
    }

    internal class UiDescriptorReference(element: PsiElement,
                                         private val controllerClass: PsiClass,
                                         uExpression: UExpression)
        : PsiReferenceBase<PsiElement>(element), JavaStringLiteralHardReference {

        /**
         * The fix reads the annotation string again when applied and creates a descriptor with
         * that value for the controller; a blank or unevaluable string makes it do nothing.
         */
        private val SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX = object : LocalQuickFix {
            override fun getFamilyName(): String = CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor.title")
            override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
                uExpression.evaluateString()?.takeIf { it.isNotBlank() }?.also {
                    CreateScreenDescriptorActionHandler.createScreenDescriptor(controllerClass, it)
                }
            }
        }

        /**
         * Not soft, so a descriptor that cannot be found counts as an error and gets the message
         * and quick fix below.
         */
        override fun isSoft(): Boolean = false

        override fun resolve(): PsiElement? {
            // Resolution is driven by the controller class, not by the string text, so the target
            // is whatever descriptor the service finds for that class.
            return WindowDescriptorService.getInstance(element.project).findDescriptor(controllerClass)
        }

        override fun getUnresolvedMessagePattern(): String {
            return CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor.cannotFind")
        }

        override fun getQuickFixes(): Array<LocalQuickFix> {
            return arrayOf(SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX)
        }

        override fun getVariants(): Array<Any> {
            val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return emptyArray()
            // Only the first source root serves as the base for module-relative paths.
            val moduleDir = module.getSourceRoots().firstOrNull()?.path ?: return emptyArray()
            val controllerFile = controllerClass.containingFile.originalFile.virtualFile ?: return emptyArray()
            val screens = ScreenSearch.getInstance(controllerClass.project)
                    .findNewDescriptors(controllerClass.project, module.getModuleWithDependenciesAndLibrariesScope(false))
            // Files whose path cannot be expressed give null and are dropped; sorting on a leading
            // slash puts false before true, so relative paths come first and jar-internal paths
            // last.
            return screens.mapNotNull {
                val file = it.virtualFile
                getFileRelativePath(file, moduleDir, controllerFile.path)
            }.sortedBy { it.startsWith("/") }.toTypedArray()
        }

        private fun getFileRelativePath(file: VirtualFile, moduleDir: String, controllerPath: String): String? {
            val path = Paths.get(file.path)
            val current = Paths.get(moduleDir)
            val controllerParent = Paths.get(controllerPath).parent
            if (!path.startsWith(current)) {
                // descriptors from libraries: take the path inside the jar
                val jarIndex = file.path.indexOf(".jar!")
                return if (jarIndex != -1) {
                    // Adding 5 skips the ".jar!" marker, so ".../lib.jar!/com/app/screen.xml"
                    // becomes "/com/app/screen.xml".
                    file.path.substring(jarIndex + 5)
                } else {
                    null
                }
            }
            // For a controller at src/app/screens/FooScreen.java and a descriptor at
            // src/app/screens/foo/foo.xml this gives "foo/foo.xml"; descriptors elsewhere in the
            // module are made relative to the source root instead.
            return if (path.startsWith(controllerParent)) controllerParent.relativize(path).toString()
            else current.relativize(path).toString()
        }
    }
}
